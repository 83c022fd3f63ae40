/*
 * The License management tab: the server's license files, each removable, and a license key field
 * whose Activate button activates the key through the activation service, off the event thread,
 * and shows whether it succeeded or why not.
 */
package com.pelvavel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

/**
 * Only the license file table is reloaded from the server; the key field keeps whatever was typed.
 */
public class JLicenseManagement extends JPanel implements LicserverGUITab {

    private JLabel descriptionLabel;
    private JButton refreshButton;
    private JScrollPane licenseFilesScrollPane;
    private JLicenseFilesTable licenseFilesTable;
    private JLabel activationKeyLabel;
    private JTextField activationKeyTextField;
    private JButton activateButton;

    public JLicenseManagement() {
        initComponents();
    }

    /**
     * The table request is asynchronous, so this returns before the rows change.
     */
    public void refresh() {
        licenseFilesTable.updateTable();
    }

    /**
     * Notifications from any other Observable are ignored.
     */
    public void update(Observable argObservable, Object arg) {
        if (argObservable instanceof UpdateScheduler) {
            refresh();
        }
    }

    /**
     * Given to the login pane, which runs it after a login attempt; if the login did not succeed,
     * no key is sent.
     */
    class ActivateKey implements Runnable {
        public void run() {
            if (!JLoginPane.getInstance().isLogIn()) {
                return;
            }
            final LicenseManagementUtils.ActivationKey activationKey = new LicenseManagementUtils.ActivationKey();
            // Spaces around the key are removed; an empty field is still sent.
            activationKey.activationKey = activationKeyTextField.getText().trim();
            // The activation call runs in doInBackground on a worker thread, so the window stays
            // responsive; done runs on the event thread, where the dialogs and refresh belong.
            new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() {
                    return LicenseManagementUtils.activateKey(activationKey);
                }

                @Override
                protected void done() {
                    try {
                        // get does not wait here, because done runs only after doInBackground has
                        // finished; an exception from the activation call comes back as
                        // ExecutionException.
                        if (get()) {
                            JOptionPane.showMessageDialog(JLicenseManagement.this,
                                    ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.success"));
                            // After a success the file table is reloaded, so it matches the server
                            // again.
                            refresh();
                        } else {
                            // On failure, the reason shown is the status text held by the same
                            // ActivationKey object that was passed to activateKey.
                            JOptionPane.showMessageDialog(JLicenseManagement.this, activationKey.activationStatus,
                                    ApplicationResourcesBundle.getText("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // An interrupted or failed activation is only logged; the user sees no
                        // dialog.
                        Logger.getLogger(JLicenseManagement.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }.execute();
        }
    }

    private void initComponents() {
        descriptionLabel = new JLabel(ApplicationResourcesBundle.getText("tab.licenseManagement.desc"));
        refreshButton = new JButton(ApplicationResourcesBundle.getText("button.refresh"));
        licenseFilesScrollPane = new JScrollPane();
        licenseFilesTable = new JLicenseFilesTable();
        activationKeyLabel = new JLabel(ApplicationResourcesBundle.getText("tab.licenseManagement.label.activationKey"));
        activationKeyTextField = new JTextField();
        activateButton = new JButton(ApplicationResourcesBundle.getText("button.activate"));

        licenseFilesScrollPane.setViewportView(licenseFilesTable);
        // A mouse listener reacts only to a full press and release on the button; activating the
        // button from the keyboard does not fire it.
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                refresh();
            }
        });
        activateButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Each click creates a new ActivateKey, which reads the key field when it runs,
                // not when the button is clicked.
                JLoginPane.getInstance().login(new ActivateKey());
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The table fills the width (preferred 880, growing without limit). The description
        // stretches and pushes Refresh to the right, while the key field and Activate keep fixed
        // widths of 300 and 120.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(licenseFilesScrollPane, GroupLayout.DEFAULT_SIZE, 880, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(activationKeyLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(activationKeyTextField, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(activateButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Only the table grows in height (preferred 300); the key row sits below it after a wider,
        // unrelated gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(refreshButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(licenseFilesScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(activationKeyLabel)
                    .addComponent(activationKeyTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(activateButton))
                .addContainerGap())
        );
    }
}
