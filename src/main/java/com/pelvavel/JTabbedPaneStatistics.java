/*
 * Holds the license usage chart and the network statistics chart as two tabs. refresh makes both
 * charts reload their data. clean stops the network fetch, removes both tabs and replaces each
 * chart with a new instance in the same tab order, so the saved tab indexes still point at the
 * right tabs.
 */
package com.pelvavel;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class JTabbedPaneStatistics extends JPanel {

    private JLicUsageChart licUsageChart;
    private JNetworkStatisticsChart networkStatisticsChart;
    private javax.swing.JTabbedPane tabbedPaneStatistics;
    /**
     * Static, so every instance shares these indexes; each run of initComponents overwrites them.
     */
    private static int networkStatisticsChartTabIndex = 0;
    private static int licUsageChartTabIndex = 0;

    public JTabbedPaneStatistics() {
        initComponents();
    }

    public void refresh() {
        licUsageChart.reload();
        networkStatisticsChart.reload();
    }

    public void clean() {
        networkStatisticsChart.stop();
        try {
            // The network tab (index 1) is removed before the usage tab (index 0); in the reverse
            // order the network tab would shift to 0 and removing index 1 would fail.
            tabbedPaneStatistics.removeTabAt(networkStatisticsChartTabIndex);
            tabbedPaneStatistics.removeTabAt(licUsageChartTabIndex);
        } catch (IndexOutOfBoundsException e) {
        }

        licUsageChart.removeAll();
        // New charts start with no data; they fill only on the next refresh, and the new network
        // chart starts fetching from timestamp 0.
        licUsageChart = new JLicUsageChart();
        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.usageStatistics"), licUsageChart);
        licUsageChart.revalidate();

        networkStatisticsChart.removeAll();
        networkStatisticsChart = new JNetworkStatisticsChart();
        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.networkStatistics"), networkStatisticsChart);
        networkStatisticsChart.revalidate();
    }

    private void initComponents() {
        tabbedPaneStatistics = new javax.swing.JTabbedPane();
        licUsageChart = new JLicUsageChart();
        networkStatisticsChart = new JNetworkStatisticsChart();

        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.usageStatistics"), licUsageChart);
        // The index is read right after addTab, so count - 1 is the tab just added.
        licUsageChartTabIndex = tabbedPaneStatistics.getTabCount() - 1;
        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.networkStatistics"), networkStatisticsChart);
        networkStatisticsChartTabIndex = tabbedPaneStatistics.getTabCount() - 1;

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }
}
