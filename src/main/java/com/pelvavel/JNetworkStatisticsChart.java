/*
 * Shows network statistics as a line chart and fills it from the server on a background thread.
 * The chart is built once over the shared networkStatisticsData list, so later changes to that
 * list reach the chart. Each reload (or an update from UpdateScheduler) cancels the running fetch
 * and submits a new one to the single-thread executor. The fetch asks for records newer than
 * lastDataTimestamp in a loop until a pass brings no newer timestamp, holding the list's lock the
 * whole time.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.TimeSeries;

public class JNetworkStatisticsChart extends JPanel implements Observer {

    private JPanel chartPanel;
    /**
     * Timestamp of the newest record received, sent as lastUpdateTime so that each request asks
     * only for newer records; it is kept across reloads, so a reload continues where the last
     * fetch stopped.
     */
    private long lastDataTimestamp;
    /**
     * Value of lastDataTimestamp after the previous loop pass; the fetch loop ends when a pass
     * leaves the two equal.
     */
    private long previousDataTimestamp;
    /**
     * Handle to the most recently submitted fetch; null until the first reload, which is why
     * stop() checks it.
     */
    private Future<?> future = null;
    /**
     * One worker thread, so at most one fetch runs at a time and a new one queues behind a running
     * one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Series shared by the chart and the fetch task; the task locks it while it adds data.
     */
    private final List<TimeSeries> networkStatisticsData = new ArrayList<TimeSeries>();
    private static final ChartInfo chartInfo = new ChartInfo(
            ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.title"),
            ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.time"),
            ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.usersNo"),
            ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.data"));

    public JNetworkStatisticsChart() {
        initComponents();
        // The chart keeps this list, so JChart.updateData on the same list later changes what is
        // drawn.
        JFreeChart networkStatisticsChart = JChart.createChart(chartInfo,
                NetworkStatistics.class, networkStatisticsData);
        networkStatisticsChart.setBackgroundPaint(chartPanel.getBackground());
        ((ChartPanel) chartPanel).setChart(networkStatisticsChart);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (observable instanceof UpdateScheduler) {
            reload();
        }
    }

    public void stop() {
        if (future != null) {
            // Passing true interrupts the worker, and the loop checks the interrupt flag before
            // each request.
            future.cancel(true);
        }
    }

    public void reload() {
        stop();
        getNetworkStatistics();
    }

    private void getNetworkStatistics() {
        // One week in seconds: 7 * 24 * 60 * 60 = 604800.
        final int oneWeekTimestamp = 1 * 7 * 24 * 60 * 60;

        future = executor.submit(() -> {
            synchronized (networkStatisticsData) {
                // Example: both timestamps start at 0; a pass returning records ending at 200 sets
                // last to 200, which differs from 0, so previous becomes 200 and another pass
                // runs; if that pass returns nothing, last stays 200, equals previous, and the
                // loop breaks.
                while (!Thread.currentThread().isInterrupted()) {
                    NetworkStatistics[] networkStatistics = JsonRequest.get(NetworkStatistics[].class,
                            "GetNetworkStatistics"
                                    + "&lastUpdateTime=" + lastDataTimestamp
                                    + "&timeInterval=" + oneWeekTimestamp);
                    if (networkStatistics != null && networkStatistics.length > 0) {
                        // Assumes the server returns records in time order, so the last element
                        // carries the newest timestamp.
                        lastDataTimestamp = networkStatistics[networkStatistics.length - 1].timestamp;
                        JChart.updateData(networkStatisticsData, NetworkStatistics.class, networkStatistics);
                    }
                    // Also ends the very first pass when nothing new has arrived since the last
                    // fetch.
                    if (lastDataTimestamp == previousDataTimestamp) {
                        break;
                    }
                    previousDataTimestamp = lastDataTimestamp;
                }
            }
        });
    }

    private void initComponents() {
        chartPanel = new ChartPanel(ChartFactory.createLineChart("", "", "", null, PlotOrientation.HORIZONTAL, true, true, true), true, true, true, true, true);

        GroupLayout chartPanelLayout = new GroupLayout(chartPanel);
        chartPanel.setLayout(chartPanelLayout);
        chartPanelLayout.setHorizontalGroup(
                chartPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 400, Short.MAX_VALUE)
        );
        chartPanelLayout.setVerticalGroup(
                chartPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 300, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

}
