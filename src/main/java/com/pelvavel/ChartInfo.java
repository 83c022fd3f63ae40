/*
 * Titles of a chart made by JChart.createChart; an empty rightYAxisName gives no right axis.
 */
package com.pelvavel;

public class ChartInfo {

    final String chartName;
    final String axisName;
    final String leftYAxisName;
    final String rightYAxisName;

    public ChartInfo(String chartName, String axisName, String leftYAxisName, String rightYAxisName) {
        this.chartName = chartName;
        this.axisName = axisName;
        this.leftYAxisName = leftYAxisName;
        this.rightYAxisName = rightYAxisName;
    }
}
