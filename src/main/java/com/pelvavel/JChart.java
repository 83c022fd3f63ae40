/*
 * Builds JFreeChart time-series charts from a data class by reflection, where every public field
 * except timestamp becomes one series. createChart sets up the plot and calls prepareSeries, which
 * creates the series in getFields order, putting float fields on the right axis and all others on
 * the left. applyColoringRules then colours them. updateData later walks the same fields in the
 * same order to add one point per field for each instance, so seriesList must be the list filled
 * by createChart for the same class.
 */
package com.pelvavel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class JChart {
    
   /**
     * Public method
     * It transforms input string to label. It breaks input 
     * string using "camel case" standard.
     * 
     * E.g. "myString" will be transformed to "My String".
     * 
     * @param fieldName input string
     * 
     * @return output, transformed string to label
     */
    public static String getFieldNameAsLabel(String fieldName)
    {
        // Splitting on a lookahead before each capital keeps the capital in the next word, so
        // "usedLicenses" gives "used" and "Licenses", which become "Used Licenses ". fieldName
        // must be non-empty, or substring(0, 1) on the single empty word throws.
        StringBuilder nameBuilder = new StringBuilder();
        
        for(String word : fieldName.split("(?=[A-Z])"))
            nameBuilder.append(word.substring(0, 1).toUpperCase()).append(word.substring(1)).append(" ");
        
        String name = nameBuilder.toString();
        
        // The test runs on the whole lowercased label, so a field such as "metadataSize" also gets
        // the unit.
        if(name.toLowerCase().contains("data"))                 // If "data" in name - populate label with additional "[KBps]".
            name += " [KBps]";
        
        return name.trim();
    }
    
    /**
     * Private method
     * This method prepares empty series on chart.
     * 
     * @param seriesList - list to which all series (1 series per 1 class field) are put
     * @param plot - plot of chart
     * @param argClass - class that contains field values for all series
     */
    private static void prepareSeries(List<TimeSeries> seriesList, XYPlot plot, Class argClass) {
        // Only public fields become series. updateData relies on getFields giving the same order
        // again, because it matches values to series by position.
        for (Field field : argClass.getFields())                        // We necessary have to know besides field name also field type!
        {
            if(field.getName().equals("timestamp"))                     // For all constant names exception (here: "timestamp") - do not create and populate series object!
                
                continue;
            
            TimeSeries series = new TimeSeries(JChart.getFieldNameAsLabel(field.getName()));        // Create time series object labeled with field name in readable human way thanks to "camel case standard".
            // Age is counted in the series' time periods; since updateData adds Second periods,
            // 1209600 keeps 14 days (14 × 86400 s) of points.
            series.setMaximumItemAge(1209600L);                                  // Set max age for the collection.
            seriesList.add(series);                                                                 // Register this object in seriesList..
            
            String decimalFormat = "0";                                                             // Default decimal format for integer values; float values are rounded to 2 digits after comma.
            int datasetIndex = 0;                                                                   // By default math axis for the left is used. 
            
            // Only primitive float fields go to dataset 1 and the right axis; int, long and every
            // other type stay on the left.
            if(field.getType().equals(float.class)) {                                               // If field type is float use the right scaling axis.
                
                decimalFormat = "0.00";
                datasetIndex = 1;
            }
            
            /*
            * At first prepare collection (one series collection per vertical axis).
            */
            TimeSeriesCollection dataset =  (TimeSeriesCollection) plot.getDataset(datasetIndex);        // Get already existing time series collection.
            
            // The dataset index doubles as the range axis index, so dataset 1 maps to the right
            // axis that createChart adds only when rightYAxisName is non-empty.
            if(dataset == null)                                                                          // If current vertical axis does not exist create it and assign to plot.
            {
                dataset = new TimeSeriesCollection();
                plot.setDataset(datasetIndex, dataset);
                plot.mapDatasetToRangeAxis(datasetIndex, datasetIndex);
            }
            
            // Read before addSeries, so it is the index the new series gets within its dataset,
            // used below for its tooltip and stroke.
            int seriesIndex = dataset.getSeriesCount();                     // Get (actual) number of series in current time series collection. 
            
            dataset.addSeries(series);                                      // Add series to the collection.
            
            /*
            * Next step after prepared collections is correct stroke for the same collection.
            */
            XYItemRenderer renderer = plot.getRenderer(datasetIndex);

            // Dataset 0 already has the step renderer from createChart, so only the right-axis
            // dataset gets a plain line renderer here, with shapes hidden.
            if(renderer == null) {

                renderer = new XYLineAndShapeRenderer();
                ((XYLineAndShapeRenderer) renderer).setBaseShapesVisible(false);
                plot.setRenderer(datasetIndex, renderer);
            }

            // The tooltip shows the series name, the time as HH:mm:ss and the value with 0 or 0.00
            // decimals, e.g. "Users: (12:00:05, 3)".
            renderer.setSeriesToolTipGenerator(seriesIndex, new StandardXYToolTipGenerator("{0}: ({1}, {2})", new SimpleDateFormat("HH:mm:ss"), new DecimalFormat(decimalFormat)));

            Stroke stroke;

            // Fields named connections and users are drawn thicker (2 and 3) than the default
            // width of 1.5.
            if(field.getName().equals("connections"))
                stroke = new BasicStroke(2f);
            else if (field.getName().equals("users"))
                stroke = new BasicStroke(3f);
            else
                stroke = new BasicStroke(1.5f);
                
            renderer.setSeriesStroke(seriesIndex, stroke);            
        }
    }
    
    /**
     * Private method
     * This method applies coloring rules to established plot.
     * 
     * @param plot - plot of chart
     * @param argClass - class that contains field values for all series
     */
    @SuppressWarnings("serial")
    private static void applyColoringRules(XYPlot plot, Class argClass){
        
        // An anonymous HashMap subclass filled in an initializer block, which is why the serial
        // warning is suppressed; keys are localized label fragments.
        Map<String, Color> colorsMap = new HashMap<String, Color>()     // Predefined map linking importance of coloring for particular label to coloring rules (in other word it is rule matching between label and coloring).
        {
            {
                put(ApplicationResourcesBundle.getText("label.chart.denials"), new Color(235, 39 , 27)); 
                put(ApplicationResourcesBundle.getText("label.chart.used"), new Color(60, 54, 142));
                put(ApplicationResourcesBundle.getText("label.chart.borrowed"), new Color(7, 168, 65));
                put(ApplicationResourcesBundle.getText("label.chart.another"), new Color(252, 183, 30));
            }
        };
        
        // Datasets are walked in index order, so a left-axis series claims a matching colour
        // before a right-axis one does.
        for (int datasetIndex = 0; datasetIndex < plot.getDatasetCount(); ++datasetIndex) {
            
            TimeSeriesCollection seriesCollection = (TimeSeriesCollection) plot.getDataset(datasetIndex);    // Get whole collection having all series.
            XYItemRenderer renderer = plot.getRenderer(datasetIndex);                                        // Get rules rendering for all series.

            for (int seriesIndex = 0; seriesIndex < seriesCollection.getSeriesCount(); ++seriesIndex) {      // Iterate through all series in collection.
                
                // In this first pass each series takes the first rule whose key occurs in its
                // lowercased label, so only lowercase keys can match. That colour is then removed
                // so no other series reuses it, and removing during entrySet iteration works only
                // because the loop breaks right after.
                for (Map.Entry<String, Color> color : colorsMap.entrySet()) {

                    String label = (String) seriesCollection.getSeriesKey(seriesIndex);

                    if (label.toLowerCase().contains(color.getKey())) {

                        renderer.setSeriesPaint(seriesIndex, color.getValue());
                        colorsMap.remove(color.getKey());
                        
                        break;
                    }
                 }
            }
        }

        // In the second pass, colours that matched no series go in HashMap order to series still
        // without a paint. Once the colours run out, any remaining series keep the renderer's
        // default.
        Iterator<Color> itColor = colorsMap.values().iterator();                                        // Iterator for new colors if color was not chosen yet.

        for (int datasetIndex = 0; datasetIndex < plot.getDatasetCount(); ++datasetIndex) {

            TimeSeriesCollection seriesCollection = (TimeSeriesCollection) plot.getDataset(datasetIndex);
            XYItemRenderer renderer = plot.getRenderer(datasetIndex);

            for (int seriesIndex = 0; seriesIndex < seriesCollection.getSeriesCount() && itColor.hasNext(); ++seriesIndex) {
                
                // Null means no paint was set for this series in the first pass.
                Paint color = renderer.getSeriesPaint(seriesIndex);
                
                if(color == null)
                    renderer.setSeriesPaint(seriesIndex, itColor.next());
            }
        }
    }
    
    /**
     * Public method
     * It creates JFreeChart instance which contains chart 
     * identified by parameters passed by chartInfo parameter.
     * 
     * @param chartInfo - information about chart
     * @param argClass - entity class to introspect
     * @param seriesList - list to which all series are put
     * @return - chart
     */
    public static JFreeChart createChart(ChartInfo chartInfo, Class argClass, List<TimeSeries> seriesList)
    {        
        // The arguments after the null dataset enable the legend and tooltips and disable URLs;
        // prepareSeries supplies the datasets later.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart(    // Generate the chart.
                chartInfo.chartName,
                chartInfo.axisName,                   
                chartInfo.leftYAxisName, 
                null,  
                true,   
                true, 
                false);
            
        // Replaces the factory's title so it uses a 14 pt plain Helvetica font.
        chart.setTitle(new TextTitle(chartInfo.chartName, new Font("Helvetica", Font.PLAIN, 14)));
                
        XYPlot plot = chart.getXYPlot();                                // Get the plot.
        
        plot.setBackgroundPaint(Color.white);                           // Show background as white.
        plot.setDomainGridlinePaint(Color.lightGray);                   // Show vertical gridlines of light gray color.
        plot.setRangeGridlinePaint(Color.lightGray);                    // Show horizontal gridlines of light gray color.
            
        // Replaces the factory renderer for dataset 0, so left-axis series are drawn as steps
        // while right-axis series get the line renderer from prepareSeries.
        XYLineAndShapeRenderer renderer = new XYStepRenderer();         // Set rendering and draw all series on the plot as steps.
        renderer.setBaseShapesVisible(false);
        plot.setRenderer(renderer);
        
        NumberAxis leftRangeAxis = (NumberAxis) plot.getRangeAxis();    // Format the left vertical axis.
        // Integer tick units keep the left axis on whole numbers, matching its non-float series.
        leftRangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        leftRangeAxis.setLabelFont(new Font("Helvetica", Font.PLAIN, 14));
            
        ValueAxis domainAxis = plot.getDomainAxis();                    // Format the horizontal axis ("time").
        domainAxis.setLabelFont(new Font("Helvetica", Font.PLAIN, 14));
        
        // rightYAxisName must not be null; when it is empty, no right axis is added.
        if(!chartInfo.rightYAxisName.isEmpty()) {                       // Setup, set axis label for the right range of data. 
            
            NumberAxis axis1 = new NumberAxis(chartInfo.rightYAxisName);
            axis1.setLabelFont(new Font("Helvetica", Font.PLAIN, 14));
            plot.setRangeAxis(1, axis1);
        }
        
        // Series must exist before colouring, since applyColoringRules walks the datasets that
        // prepareSeries creates.
        prepareSeries(seriesList, plot, argClass);
        applyColoringRules(plot, argClass);
        
        return chart;
    } 
    
    /**
     * Public method
     * It updates chart's data.
     * 
     * @param seriesList - list to which all series are put
     * @param argClass - entity class to introspect
     * @param instances - instances of the same class holding values for all series
     */
    public static void updateData(List<TimeSeries> seriesList, Class argClass, Object[] instances){
                
        // Instances are added in array order, building up the rolling window set by the maximum
        // item age.
        for (Object item : instances){
            
            try {
                // timestamp must be a public integral field holding seconds; it is multiplied by
                // 1000 for Date's milliseconds, so 60 becomes 60000 ms.
                long timestamp = argClass.getField("timestamp").getLong(item);          // We necessary have to know besides field name also field type!                            
                // Reset for each instance so each field's value goes to the series at the position
                // prepareSeries gave it.
                int seriesIndex = 0;                                                    // Current series index.

                for (Field field : argClass.getFields()) {                   

                    if(field.getName().equals("timestamp"))                         // For all constant names exception (here: "timestamp") - do not populate series object!

                        continue;

                    // getFloat widens int and other numeric fields, and addOrUpdate replaces an
                    // existing value at the same second instead of adding a duplicate.
                    seriesList.get(seriesIndex++).addOrUpdate(new Second(new Date(timestamp * 1000)), field.getFloat(item)); // Populate series referring to seriesIndex.
                }                               
            } catch (NoSuchFieldException ex) {
                // A failure on one instance is logged and the loop moves on, so series filled
                // before the failing field keep that instance's values.
                Logger.getLogger(JChart.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(JChart.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(JChart.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(JChart.class.getName()).log(Level.SEVERE, null, ex);
            }                       
        }       
    }

}
