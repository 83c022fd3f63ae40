/*
 * Shows the host identifiers that the license server reports in a table and saves them to a text
 * file the user picks. The table reloads itself through the "GetHostids" request when the panel is
 * refreshed, when the refresh button is clicked, or when an UpdateScheduler notifies it. Saving
 * sends the same request again and writes the asynchronous result to the chosen file, grouped by
 * hostid type. The selectedFile field persists between saves, so each save dialog opens on the
 * file last chosen.
 */
package com.pelvavel;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

public class JHostids extends JPanel implements LicserverGUITab {
    private JLabel descriptionLabel;
    /**
     * A single chooser is reused for every save, so it keeps its filter and current directory
     * between dialogs.
     */
    private JFileChooser hostidsFileChooser;
    private JScrollPane hostidsScrollPane;
    private JHostidsTable hostidsTable;
    private JButton refreshButton;
    private JButton saveButton;
    /**
     * Starts as the localized default file name and is replaced by each approved choice. This
     * pre-fills the next save dialog.
     */
    private File selectedFile;

    public JHostids() {
        initComponents();
        // Turning off the accept-all filter leaves the text filter as the only choice in the
        // dialog.
        hostidsFileChooser.setAcceptAllFileFilterUsed(false);
        hostidsFileChooser.addChoosableFileFilter(new JTextFileFilter());
        selectedFile = new File(ApplicationResourcesBundle.getText("dialog.hostid.default.filename"));
    }

    /**
     * Only notifications from an UpdateScheduler trigger a reload. Any other Observable is
     * ignored, and arg is never read.
     */
    public void update(Observable argObservable, Object arg) {
        if (argObservable instanceof UpdateScheduler) {
            refresh();
        }
    }

    public void refresh() {
        hostidsTable.updateTable();
    }
    
    /**
     * The file is written inside the request callback, not in this method, so the file changes
     * only after the server's answer arrives. If no answer comes, nothing is written.
     */
    private void saveHostidsToFile(final File selectedFile) {
        JsonRequest.get(new JsonRequester<LicenseManagementUtils.Hostid[]>() {
            @Override
            public void processResult(LicenseManagementUtils.Hostid[] result) {
                // Entries are bucketed by their type string. Inside a bucket they keep the
                // server's order, but buckets are written in HashMap iteration order, which is
                // unspecified.
                HashMap<String, ArrayList<LicenseManagementUtils.Hostid>> hostidsMap = new HashMap<String, ArrayList<LicenseManagementUtils.Hostid>>();
                
                for (LicenseManagementUtils.Hostid hostid : result) {
                    // The first entry of a type creates its list. Later entries of the same type
                    // append to it.
                    if (hostidsMap.get(hostid.type) == null) {
                        hostidsMap.put(hostid.type, new ArrayList<LicenseManagementUtils.Hostid>());
                    }
                    hostidsMap.get(hostid.type).add(hostid);
                }
                try {
                    // FileWriter without the append flag replaces any existing content. For
                    // example, two "A" entries and one "B" entry produce one two-line record per
                    // entry, with a blank line after the A group and after the B group.
                    BufferedWriter out = new BufferedWriter(new FileWriter(selectedFile));
                    for (ArrayList<LicenseManagementUtils.Hostid> val : hostidsMap.values()) {
                        for (LicenseManagementUtils.Hostid hostid : val) {
                            out.write(hostid.type + ": " + hostid.description);
                            out.newLine();
                            out.write("Hostid: " + hostid.value);
                            out.newLine();
                        }
                        // The blank line separates one type group from the next and also follows
                        // the final group.
                        out.newLine();
                    }
                    out.close();
                } catch (IOException ex) {
                    // A write failure is only logged. The user sees no dialog.
                    Logger.getLogger(JHostids.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, LicenseManagementUtils.Hostid[].class, "GetHostids");
    }
    
    
    private void initComponents() {//GEN-BEGIN:initComponents
        hostidsFileChooser = new JFileChooser();
        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        hostidsScrollPane = new JScrollPane();
        hostidsTable = new JHostidsTable();
        saveButton = new JButton();

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.hostids.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                refreshButtonMouseClicked(evt);
            }
        });

        hostidsScrollPane.setViewportView(hostidsTable);

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.setPreferredSize(new Dimension(80, 25));
        saveButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(hostidsScrollPane, GroupLayout.DEFAULT_SIZE, 1264, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(refreshButton)
                    .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hostidsScrollPane, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    private void refreshButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_refreshButtonMouseClicked
        refresh();
    }//GEN-LAST:event_refreshButtonMouseClicked

    private void saveButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_saveButtonMouseClicked
        // The frame is never shown. It serves only as the dialog's parent so the dialog carries
        // the application icon.
        JFrame saveFileFrame = new JFrame();
        saveFileFrame.setIconImage(ImageLoader.load(this.getClass(), "xficon.png"));
        hostidsFileChooser.setSelectedFile(selectedFile);
        if (hostidsFileChooser.showSaveDialog(saveFileFrame) == JFileChooser.APPROVE_OPTION) {
            // The chosen file is stored back into the field before saving. The chooser's name is
            // used as typed, and no extension is appended.
            saveHostidsToFile(selectedFile = hostidsFileChooser.getSelectedFile());
        }
    }//GEN-LAST:event_saveButtonMouseClicked

    private class JTextFileFilter extends FileFilter {
        public JTextFileFilter() {}
        
        @Override
        public boolean accept(File pathname) {
            // Matches ".txt" regardless of case. Directories are accepted too, so the user can
            // still browse into folders.
            return pathname.getName().toLowerCase().endsWith(".txt") || pathname.isDirectory();
        }

        @Override
        public String getDescription() {
            return ApplicationResourcesBundle.getText("filter.testfile.desc");
        }
    }
}
