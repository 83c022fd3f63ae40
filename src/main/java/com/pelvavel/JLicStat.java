/*
 * Holds three license-status tables, for features, users and reservations, and shows one at a time
 * in a scroll pane selected by a combo box. Each table is keyed by its localized tab title, and
 * those titles are also the combo box entries. A refresh reloads all three tables, whether called
 * directly, from the refresh button, or on an UpdateScheduler notification, so switching views
 * shows data that is already loaded.
 */
package com.pelvavel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.LayoutStyle;

public class JLicStat extends JPanel implements LicserverGUITab {
    /**
     * Keys are the localized titles. The same strings fill the combo box, and switchView looks
     * tables up by them, so the two must stay identical.
     */
    private Map<String, JTableExt> licStatTables;
    private JLabel descriptionLabel;
    private JScrollPane licStatScrollPane;
    private JButton refreshButton;
    private JComboBox viewTypeComboBox;
    private JLabel viewTypeLabel;

    public JLicStat() {
        licStatTables = new HashMap<String, JTableExt>();
        licStatTables.put(ApplicationResourcesBundle.getText("tab.licstatFeatures"), new JLicStatFeatures());
        licStatTables.put(ApplicationResourcesBundle.getText("tab.licstatUsers"), new JLicStatUsers());
        licStatTables.put(ApplicationResourcesBundle.getText("tab.licstatReservations"), new JLicStatReservations());
        // Must run after the map is filled, because the combo box model is built from the map's
        // keys.
        initComponents();
        // The initial view is whichever title the combo box selects first. A DefaultComboBoxModel
        // built from a non-empty array preselects its first element, which follows HashMap key
        // order.
        switchView(viewTypeComboBox);
    }
    
    /**
     * Non-UpdateScheduler notifications are ignored.
     */
    public void update(Observable argObservable, Object arg) {
        if (argObservable instanceof UpdateScheduler) {
            refresh();
        }
    }

    public void refresh() {
        // Every table reloads, not just the one on screen. Each reload is an asynchronous request,
        // so the tables may finish in any order.
        for (String licStatTableName : licStatTables.keySet()) {
            licStatTables.get(licStatTableName).updateTable();
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        viewTypeComboBox = new JComboBox();
        viewTypeLabel = new JLabel();
        licStatScrollPane = new JScrollPane();

        setPreferredSize(new Dimension(800, 600));

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.licstat.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                refreshButtonMouseClicked(evt);
            }
        });

        // Item order comes from HashMap key iteration, so it can differ from the order of the put
        // calls.
        viewTypeComboBox.setModel(new DefaultComboBoxModel(licStatTables.keySet().toArray()));
        viewTypeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                viewTypeComboBoxActionPerformed(evt);
            }
        });

        viewTypeLabel.setText(ApplicationResourcesBundle.getText("tab.licstat.label.view"));
        
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(licStatScrollPane)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(viewTypeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(viewTypeComboBox, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                        .addGap(5,5,5)
                        .addComponent(refreshButton))) 
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(refreshButton)
                    .addComponent(viewTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(viewTypeLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(licStatScrollPane, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    private void refreshButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_refreshButtonMouseClicked
        refresh();
    }//GEN-LAST:event_refreshButtonMouseClicked

    /**
     * Builds a fresh viewport around the selected table and installs it in the scroll pane,
     * replacing the previous table's viewport. A title missing from the map would give the
     * viewport a null component.
     */
    private void switchView(JComboBox cb) {
        String viewName = (String)cb.getSelectedItem();
        JViewport viewport = new JViewport();
        viewport.add(licStatTables.get(viewName));
        licStatScrollPane.setViewport(viewport);
    }
    
    private void viewTypeComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_viewTypeComboBoxActionPerformed
        // The event source is the combo box itself, so the current selection is read from it.
        JComboBox cb = (JComboBox) evt.getSource();
        switchView(cb);
    }//GEN-LAST:event_viewTypeComboBoxActionPerformed
}
