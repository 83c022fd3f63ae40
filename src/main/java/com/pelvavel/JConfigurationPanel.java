/*
 * Hosts the license server configuration tabs behind a login check. The tab pane starts hidden,
 * and a red login warning waits in the same spot. refresh runs a login and, in its callback, shows
 * either the tabs with the selected one refreshed or the warning. Each tab also refreshes itself
 * whenever it becomes visible, through switchTab, so changing tabs reloads that tab's data.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JConfigurationPanel extends JPanel implements LicserverGUITab
{

    /**
     * Both overlapping components start hidden, so nothing shows until refresh learns the login
     * state.
     */
    public JConfigurationPanel()
    {
        super();
        initComponents();
        tabbedPane.setVisible(false);
        warningLabel.setVisible(false);
        warningLabel.setFont(new Font("Courier New", Font.BOLD, 16));
        warningLabel.setForeground(Color.RED);
        warningLabel
                .setText(ApplicationResourcesBundle.getText("tab.licservergui.error.login"));
    }

    /**
     * The login callback decides visibility: the tabs are shown and the selected one refreshed
     * only when logged in; otherwise the warning label appears in their place.
     */
    public void refresh()
    {
        JLoginPane.getInstance().login(new Runnable()
        {

            public void run()
            {
                tabbedPane.setVisible(JLoginPane.getInstance().isLogIn());
                // The selected tab is cast to LicserverGUITab, so every component added to
                // tabbedPane must implement it.
                if (JLoginPane.getInstance().isLogIn())
                {
                    ((LicserverGUITab) tabbedPane.getSelectedComponent()).refresh();
                    warningLabel.setVisible(false);
                }
                else
                {
                    warningLabel.setVisible(true);
                }
            }
        });
    }

    /**
     * Login notifications are not handled here; visibility changes only through refresh.
     */
    public void update(Observable argObservable, Object argObject)
    {
    }

    /**
     * Builds six tabs in a fixed order, each with a componentShown listener routed to switchTab,
     * then lays the warning label over the tab pane.
     */
    private void initComponents()
    {
        tabbedPane = new javax.swing.JTabbedPane();
        licenseManagementTab = new JLicenseManagement();
        halTab = new JHalTab();
        payPerUseTab = new JPayPerUse();
        logConfigTab = new JLogConfig();
        // A JConfigFile, whose own refresh starts a login when the user is not logged in.
        configFileTab = new JConfigFile();
        miscTab = new JMiscTab();
        warningLabel = new JLabel();

        // ======== tabbedPane ========
        {

            // ---- licenseManagementTab ----
            licenseManagementTab.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    switchTab(e);
                }
            });
            // Titles come from resource keys, and the order of the addTab calls sets the order of
            // the tabs.
            tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.licenseManagement"),
                    licenseManagementTab);

            // ---- halTab ----
            halTab.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    switchTab(e);
                }
            });
            tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.hal"),
                    halTab);

            // ---- payPerUseTab ----
            payPerUseTab.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    switchTab(e);
                }
            });
            tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.payPerUse"),
                    payPerUseTab);

            // ---- logConfigTab ----
            logConfigTab.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    switchTab(e);
                }
            });
            tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.logging"), logConfigTab);

            // ---- configFileTab ----
            configFileTab.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    switchTab(e);
                }
            });
            tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.configFile"), configFileTab);

            // ---- miscTab ----
            miscTab.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    switchTab(e);
                }
            });
            tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.misc"), miscTab);
        }

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The warning label sits between two stretchable gaps in each direction, which centers it
        // over the area the tab pane fills; both are in one parallel group, so they overlap rather
        // than stack.
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 911, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup()
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 455, Short.MAX_VALUE)
                                        .addComponent(warningLabel)
                                        .addGap(0, 456, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup()
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup()
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 238, Short.MAX_VALUE)
                                        .addComponent(warningLabel)
                                        .addGap(0, 238, Short.MAX_VALUE)))
        );
        tabbedPane.getAccessibleContext().setAccessibleName("");
    }

    /**
     * Runs whenever a tab becomes visible, including on every tab switch; the instanceof check
     * skips components that have no refresh.
     */
    private void switchTab(ComponentEvent evt)
    {
        if (evt.getComponent() instanceof LicserverGUITab)
        {
            ((LicserverGUITab) evt.getComponent()).refresh();
        }
    }
    /**
     * The tab fields are created once in initComponents and never replaced.
     */
    private javax.swing.JTabbedPane tabbedPane;
    private JLicenseManagement licenseManagementTab;
    private JHalTab halTab;
    private JPayPerUse payPerUseTab;
    private JLogConfig logConfigTab;
    private JConfigFile configFileTab;
    private JMiscTab miscTab;
    private JLabel warningLabel;
}
