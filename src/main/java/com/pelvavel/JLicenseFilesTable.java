/*
 * Lists the license files that the server's LICENSE_FILE settings name. A click on a row's remove
 * icon asks, logs in and runs RemoveLicenseFileThread on a thread of its own, which drops the row
 * through removeLicenseFileFromModel once the server has removed the file.
 */
package com.pelvavel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public class JLicenseFilesTable extends JTableExt {

    /**
     * Model column of LicenseFile.action, which shows the remove icon.
     */
    private static final int ACTION_COLUMN = 1;
    /**
     * The icon is loaded once per table and drawn in every action cell; a missing remove.png makes
     * the constructor fail.
     */
    private final ImageIcon removeIcon = new ImageIcon(ImageLoader.load(getClass(), "remove.png"));
    /**
     * Rows in model order, as last passed to updateModel; the click handler indexes this array by
     * model row, so both must change together, as showLicenseFiles does.
     */
    private LicenseFile[] licenseFiles = new LicenseFile[0];

    public JLicenseFilesTable() {
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // rowAtPoint and columnAtPoint return -1 outside any cell, which the check below
                // skips.
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                // The view column and row are converted to model indexes, so a click still finds
                // the right file after columns are moved or rows are sorted.
                if (row >= 0 && column >= 0 && convertColumnIndexToModel(column) == ACTION_COLUMN) {
                    removeLicenseFile(licenseFiles[convertRowIndexToModel(row)].licenseFile);
                }
            }
        });
    }

    public synchronized void updateTable() {
        JsonRequest.get(new JsonRequester<ConfigSettings>() {
            public void processResult(ConfigSettings result) {
                // A reply without LICENSE_FILE, or with an empty list for it, shows an empty
                // table; each listed name becomes one row with its action flag set.
                List<String> names = result.isKeyPresent("LICENSE_FILE") ? result.get("LICENSE_FILE") : ConfigSettings.getNoKeyElement();
                showLicenseFiles(names.stream().map(LicenseFile::new).toArray(LicenseFile[]::new));
            }
        }, ConfigSettings.class, "ReadSettings", "message=[\"LICENSE_FILE\"]");
    }

    /**
     * Called from the removing thread; the table changes on the event dispatch thread.
     */
    public void removeLicenseFileFromModel(final String licenseFilename) {
        // Every row whose name equals the removed file is dropped, so duplicate entries go
        // together; the array is read when the event thread runs this, not when it is queued.
        SwingUtilities.invokeLater(() -> showLicenseFiles(Arrays.stream(licenseFiles)
                .filter(file -> !file.licenseFile.equals(licenseFilename))
                .toArray(LicenseFile[]::new)));
    }

    private synchronized void showLicenseFiles(LicenseFile[] files) {
        licenseFiles = files;
        updateModel(LicenseFile.class, files);
        // The renderer is attached after each model update, at the action column's current view
        // index.
        setCellRenderer(convertColumnIndexToView(ACTION_COLUMN), new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                // The cell value is ignored, so every cell in this column shows the icon and no
                // text.
                setIcon(removeIcon);
            }
        });
    }

    private void removeLicenseFile(final String licenseFilename) {
        // Only Yes continues; No or closing the dialog leaves the file in place.
        if (JOptionPane.showConfirmDialog(null,
                ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.removeFile", licenseFilename),
                ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.removeFile.confirm"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            JLoginPane.getInstance().login(new Runnable() {
                public void run() {
                    // The login pane runs this after a login attempt, so the state is checked
                    // again; the removal then runs on a new thread, off the event thread.
                    if (JLoginPane.getInstance().isLogIn()) {
                        new Thread(new RemoveLicenseFileThread(JLicenseFilesTable.this, licenseFilename)).start();
                    }
                }
            });
        }
    }

    /**
     * One table row; action is the model column that ACTION_COLUMN names.
     */
    class LicenseFile {
        public String licenseFile;
        public Boolean action = Boolean.TRUE;

        LicenseFile(String licenseFile) {
            this.licenseFile = licenseFile;
        }
    }
}
