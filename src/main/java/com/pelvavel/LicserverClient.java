/*
 * Main client panel. It picks the Windows look and feel when installed, installs an event queue
 * that records user activity, and builds a top banner, five tabs and a bottom banner. Exactly one
 * tab is active at a time, and it is the only one registered with UpdateScheduler, so scheduled
 * updates reach only that tab. Showing a tab makes it active through its componentShown listener.
 */
package com.pelvavel;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

public class LicserverClient extends JPanel {
    
    /**
     * Creates new form LicserverClient
     */
    public LicserverClient() {
        // Loading Windows Look And Feel
        try {
            // If no installed look and feel is named "Windows", the default stays. Failures are
            // logged at INFO only and do not stop construction.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(LicserverClient.class.getName()).log(Level.INFO, null, ex);
        }

        trackSystemEvents();
        
        // The activity-tracking event queue is already in place before any component is built.
        initComponents();
        
        UpdateScheduler.getInstance().run(60);
        // The first switch passes false, so the dashboard is refreshed but not cleaned.
        switchTab(dashboardTab, false); 
    }
    
    /**
     * Any logged-in session is ended before the active tab, the tab control's server addresses and
     * the bottom banner are refreshed.
     */
    public void refreshOnSwitch() {
        if (JLoginPane.getInstance().isLogIn()) {
            JLoginPane.getInstance().logOut();
        }
        
        activeTab.refresh();
        tabbedPaneControl.refreshAddresses();
        bottomBanner.refresh();
    }
    
    /**
     * Only the dashboard is cleaned; any other active tab is left alone.
     */
    public void clean() {
        if (activeTab.equals(dashboardTab)) {
            ((JDashboard)activeTab).clean();
            activeTab.refresh();
        }
    }

    /**
     * Decides in trackSystemEvents which thread pushes the event queue.
     */
    private static boolean isJava7() {
        return (Float.parseFloat(System.getProperty("java.specification.version")) > 1.6);
    }

    private void setQueue() {
        EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // After the push, every AWT event passes through LicserverGUIEventQueue.dispatchEvent.
        eventQueue.push(new LicserverGUIEventQueue());
    }

    /**
     * Exactly one of the two branches pushes the queue, and invokeAndWait blocks until the event
     * dispatch thread has run it.
     */
    private void trackSystemEvents() {
        if (!isJava7()) {
            setQueue();
        }

        try {
            // From Java 7 on the queue has to be pushed on the event dispatch thread
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if (isJava7()) {
                        setQueue();
                    }
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(JsonRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        tabbedPane = new javax.swing.JTabbedPane();
        dashboardTab = new JDashboard();
        hostidsTab = new JHostids();
        licStatTab = new JLicStat();
        logViewerTab = new JLogViewer();
        configurationPanelTab = new JConfigurationPanel();
        bottomBanner = new JBottomBanner();
        topBaner1 = new JTopBanner("lm-x.png", "logo.png", "gradient.png");

        // Each tab gets the same listener, so selecting it in the tabbed pane makes it the active
        // tab, with cleaning.
        dashboardTab.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                switchTab(evt);
            }
        });
        tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.dashboard"), dashboardTab);

        hostidsTab.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                switchTab(evt);
            }
        });
        tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.hostids"), hostidsTab);

        licStatTab.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                switchTab(evt);
            }
        });
        tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.licenseUsage"), licStatTab);

        logViewerTab.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                switchTab(evt);
            }
        });
        tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.logFile"), logViewerTab);

        configurationPanelTab.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                switchTab(evt);
            }
        });
        tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.configuration"), configurationPanelTab);

        // A preferred height of 55 overrides the 93 that the banner's own layout would ask for.
        topBaner1.setPreferredSize(new Dimension(0, 55));

        GroupLayout topBaner1Layout = new GroupLayout(topBaner1);
        topBaner1.setLayout(topBaner1Layout);
        topBaner1Layout.setHorizontalGroup(
            topBaner1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        topBaner1Layout.setVerticalGroup(
            topBaner1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 55, Short.MAX_VALUE)
        );

        // This is the package's own JTabbedPane class, wrapping the Swing tabbed pane built above.
        tabbedPaneControl = new JTabbedPane(tabbedPane);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPaneControl, GroupLayout.PREFERRED_SIZE, 1064, Short.MAX_VALUE)
            .addComponent(bottomBanner, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(topBaner1, GroupLayout.DEFAULT_SIZE, 1064, Short.MAX_VALUE)
        );
        // Vertically, the tab control takes all extra space, between the banner at its preferred
        // height and a fixed 20 pixel bottom banner.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(topBaner1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabbedPaneControl, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomBanner, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
            )
        );
    }
    
    /**
     * The old tab is removed from the scheduler before activeTab is replaced, so only one tab is
     * ever observed. The new tab is refreshed at once rather than on the next scheduled update.
     */
    private void switchTab(LicserverGUITab tab, boolean clean) {
        UpdateScheduler.getInstance().deleteObserver(activeTab);
        activeTab = tab;
        UpdateScheduler.getInstance().addObserver(activeTab);
        activeTab.refresh();
        
        if (clean) {
            clean();
        }
    }

    /**
     * Components that are not a LicserverGUITab are ignored.
     */
    private void switchTab(ComponentEvent evt) {
        if (evt.getComponent() instanceof LicserverGUITab) {
            switchTab((LicserverGUITab) evt.getComponent(), true);
        }
    }

    private javax.swing.JTabbedPane tabbedPane;
    private JHostids hostidsTab;
    private JLicStat licStatTab;
    private JTopBanner topBaner1;
    private JLogViewer logViewerTab;
    private JDashboard dashboardTab;
    private JBottomBanner bottomBanner;
    private JTabbedPane tabbedPaneControl;
    private JConfigurationPanel configurationPanelTab;

    /**
     * Null until the constructor's first switchTab.
     */
    LicserverGUITab activeTab;
    
    // Global GUI listener
    class LicserverGUIEventQueue extends EventQueue {

        @Override
        public void dispatchEvent(AWTEvent event) {
            int id = event.getID();

            // Only presses count as activity; moves, releases and typed keys do not.
            if (id == MouseEvent.MOUSE_PRESSED || id == KeyEvent.KEY_PRESSED) {
                JLoginPane.getInstance().updateLastActivityTime();
            }

            // Every event is still dispatched normally after the activity check.
            super.dispatchEvent(event);
        }

    }
}
