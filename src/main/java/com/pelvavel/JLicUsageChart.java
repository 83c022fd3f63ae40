/*
 * Shows the license usage statistics as a time-series chart. Each reload asks the server for the
 * samples newer than the newest one held, within the last week, and adds them to the chart.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimeSeries;

public class JLicUsageChart extends JPanel {

    private static final int ONE_WEEK_SECONDS = 7 * 24 * 60 * 60;
    private static final ChartInfo chartInfo = new ChartInfo(
            ApplicationResourcesBundle.getText("tab.licenseUsage.label.chart.title"),
            ApplicationResourcesBundle.getText("tab.licenseUsage.label.chart.time"),
            ApplicationResourcesBundle.getText("tab.licenseUsage.label.chart.licenses"),
            "");

    /**
     * Series shared with the chart, so the samples added to them are drawn.
     */
    private final List<TimeSeries> licenseUsageData = new ArrayList<TimeSeries>();
    /**
     * Timestamp of the newest sample received, sent as lastUpdateTime.
     */
    private long lastDataTimestamp;

    public JLicUsageChart() {
        JFreeChart licenseUsageChart = JChart.createChart(chartInfo, LicenseUsage.class, licenseUsageData);
        ChartPanel chartPanel = new ChartPanel(licenseUsageChart);
        licenseUsageChart.setBackgroundPaint(chartPanel.getBackground());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }

    public void reload() {
        JsonRequest.get(new JsonRequester<LicenseUsage[]>() {
            public void processResult(LicenseUsage[] result) {
                // The server sends the samples oldest first.
                if (result.length > 0) {
                    lastDataTimestamp = result[result.length - 1].timestamp;
                    JChart.updateData(licenseUsageData, LicenseUsage.class, result);
                }
            }
        }, LicenseUsage[].class, "GetLicenseUsage&lastUpdateTime=" + lastDataTimestamp + "&timeInterval=" + ONE_WEEK_SECONDS);
    }
}
