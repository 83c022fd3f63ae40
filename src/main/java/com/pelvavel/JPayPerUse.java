/*
 * Configures the server's usage database: whether it is on, its file name, detail level and write
 * interval. refresh reads the three USAGE_* settings with ReadSettings, fills the fields, then
 * enables or disables the config panel to match the checkbox. Save validates the fields only when
 * usage is enabled, then logs in and runs SaveConfiguration. That sends all three keys with
 * SaveSettings and offers a server restart when the server answers true. Download fetches the
 * database file and moves it to a path the user picks, starting from the last name read from the
 * server.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.components.PayPerUseFileFilter;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.CommonValidators;
import com.pelvavel.validation.ValidationManager;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class JPayPerUse extends javax.swing.JPanel implements LicserverGUITab {

    private JLabel descLabel1;
    private JLabel usageDetailsLabel;
    private JLabel usageDatabaseLabel;
    private JLabel usageWriteIntervalLabel;
    private JLabel databaseValidationLabel;
    private JLabel writeIntervalValidationLabel;
    private JPanel configPanel;
    private JButton downloadButton;
    private JButton refreshButton;
    private JButton saveButton;
    private JComboBox detailsComboBox;
    private JCheckBox enableCheckBox;
    private JTextField databaseTextField;
    private JTextField writeIntervalTextField;
    private JFileChooser downloadFileChooser;
    /**
     * Last database name read from the server; it is preselected in the download dialog and stays
     * empty until a refresh finds USAGE_DATABASE.
     */
    private String lastSavedFilename = "";
    /**
     * Holds the field validators; each addField returns the label that shows that field's
     * messages, and isValid checks every registered field.
     */
    private ValidationManager validationManager = new ValidationManager<>();

    public JPayPerUse() {
        initComponents();
    }

    @Override
    public void refresh() {
        JsonRequest.get(new JsonRequester<ConfigSettings>() {

            @Override
            public void processResult(ConfigSettings result) {
                // Usage counts as enabled exactly when the server has a USAGE_DATABASE setting.
                enableCheckBox.setSelected(result.isKeyPresent("USAGE_DATABASE"));
                // When usage is disabled the text fields and combo keep whatever they showed
                // before.
                if (enableCheckBox.isSelected()) {
                    databaseTextField.setText(result.getSingleResult("USAGE_DATABASE"));
                    lastSavedFilename = result.getSingleResult("USAGE_DATABASE");
                    // The saved level is converted to one of the combo's display strings; a
                    // missing level shows "Normal".
                    detailsComboBox.setSelectedItem(
                            result.isKeyPresent("USAGE_LEVEL") ?
                                    ConfigSettings.translateSavedValueToUsageFormat(result.getSingleResult("USAGE_LEVEL")) :
                                    "Normal");
                    writeIntervalTextField.setText(
                            result.isKeyPresent("USAGE_WRITE_INTERVAL") ?
                                    result.getSingleResult("USAGE_WRITE_INTERVAL") :
                                    // Default 1000
                                    String.valueOf(1000));
                }
                // Called directly because setSelected fires an item event only when the state
                // changes, and the panel must match the checkbox even if it did not change.
                enableCheckBoxStateChangedAction();
            }
        }, ConfigSettings.class, "ReadSettings", "message=[\"USAGE_DATABASE\", \"USAGE_LEVEL\", \"USAGE_WRITE_INTERVAL\"]");
    }

    @Override
    public void update(Observable argObservable, Object arg) {
        // Any observable that notifies this tab triggers a full reload from the server.
        refresh();
    }

    private void initComponents() {
        downloadFileChooser = new javax.swing.JFileChooser();
        configPanel = new javax.swing.JPanel();
        usageDatabaseLabel = new javax.swing.JLabel();
        usageDetailsLabel = new javax.swing.JLabel();
        usageWriteIntervalLabel = new JLabel();
        databaseTextField = new javax.swing.JTextField();
        // The returned label is placed in the layout beside the database field to show its errors.
        databaseValidationLabel = validationManager.addField(databaseTextField, CommonValidators.getEmptyFilenameValidator());
        detailsComboBox = new javax.swing.JComboBox();
        writeIntervalTextField = new javax.swing.JTextField();
        writeIntervalValidationLabel = validationManager.addField(writeIntervalTextField, getWriteIntervalFieldValidator());
        descLabel1 = new javax.swing.JLabel();
        enableCheckBox = new javax.swing.JCheckBox();
        downloadButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        refreshButton = new javax.swing.JButton();

        configPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        usageDatabaseLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDb"));

        usageDetailsLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDetails"));

        usageWriteIntervalLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageWriteInterval"));

        // These strings are the keys SaveConfiguration looks up in
        // USAGE_FORMAT_TYPE_SAVED_PARAM_MAP, so they must match that map.
        detailsComboBox.setModel(new DefaultComboBoxModel<>(
                new String[]{"Normal", "Extended"}
        ));

        GroupLayout configPanelLayout = new GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        configPanelLayout.setHorizontalGroup(
                configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(usageDetailsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(usageDatabaseLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(usageWriteIntervalLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(writeIntervalTextField)
                                        .addComponent(detailsComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(databaseTextField, GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(writeIntervalValidationLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(databaseValidationLabel, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE))
                                .addContainerGap(870, Short.MAX_VALUE))
        );
        configPanelLayout.setVerticalGroup(
                configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(usageDatabaseLabel)
                                                        .addComponent(databaseTextField, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(usageDetailsLabel)
                                                        .addComponent(detailsComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                                        .addComponent(databaseValidationLabel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addGap(5, 5, 5)
                                                .addComponent(usageWriteIntervalLabel))
                                        .addComponent(writeIntervalTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(writeIntervalValidationLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        descLabel1.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.desc.1"));

        enableCheckBox.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.enable"));
        // Fires for both user clicks and programmatic changes, so every state change re-enables or
        // disables the config panel.
        enableCheckBox.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                enableCheckBoxItemStateChanged(evt);
            }
        });
        enableCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableCheckBoxActionPerformed(evt);
            }
        });

        downloadButton.setText(ApplicationResourcesBundle.getText("button.download"));
        downloadButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                downloadButtonMouseClicked(evt);
            }
        });

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                refreshButtonMouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(descLabel1)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(downloadButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(refreshButton))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(enableCheckBox, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(descLabel1)
                                        .addComponent(refreshButton)
                                        .addComponent(saveButton)
                                        .addComponent(downloadButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(enableCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(328, Short.MAX_VALUE))
        );

        configPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    private void saveButtonMouseClicked(MouseEvent evt) {
        // Field errors block saving only while usage is enabled; when disabled, the fields are
        // ignored because all three keys are saved as absent.
        if (enableCheckBox.isSelected() && !validationManager.isValid()) {
            JOptionPane.showMessageDialog(
                    configPanel,
                    ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"),
                    JOptionPane.ERROR_MESSAGE
            );
        } else {
            // SaveConfiguration runs through the login pane and checks isLogIn itself, so nothing
            // is sent until a login succeeds.
            JLoginPane.getInstance().login(new SaveConfiguration());
        }
    }

    private void refreshButtonMouseClicked(MouseEvent evt) {
        refresh();
    }

    private void downloadButtonMouseClicked(MouseEvent evt) {
        // GetPPUDatabase returns the file wrapped in a JsonFile; the dialog opens only after that
        // answer arrives.
        JsonRequest.get(new JsonRequester<JsonFile>() {

            @Override
            public void processResult(JsonFile result) {
                try {
                    // A new frame is used only as the dialog's parent so the dialog shows the
                    // application icon.
                    JFrame saveFileFrame = new javax.swing.JFrame();
                    saveFileFrame.setIconImage(ImageLoader.load(this.getClass(), "xficon.png"));

                    // Hiding the accept-all filter leaves only the PayPerUseFileFilter choice.
                    downloadFileChooser.setAcceptAllFileFilterUsed(false);
                    downloadFileChooser.addChoosableFileFilter(new PayPerUseFileFilter());
                    // Starts from the name last read from the server; that name is empty if no
                    // refresh found a database.
                    downloadFileChooser.setSelectedFile(new File(lastSavedFilename));

                    int returnVal = downloadFileChooser.showSaveDialog(saveFileFrame);

                    if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
                        File databaseFile = downloadFileChooser.getSelectedFile();
                        // The download is first written to a temporary file, then moved to the
                        // chosen path.
                        File tempFile = result.createTempFile();
                        tempFile.renameTo(databaseFile);
                    }
                } catch (IOException ex) {
                    // Failures writing the temporary file or loading the icon are logged, and no
                    // dialog or error is shown.
                    Logger.getLogger(JPayPerUse.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, JsonFile.class, "GetPPUDatabase");
    }

    private void enableCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        enableCheckBoxStateChangedAction();
    }

    private void enableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Keeps the config panel and download button enabled only while usage is enabled.
     */
    private void enableCheckBoxStateChangedAction() {
        final boolean isEnabled = enableCheckBox.isSelected();
        if (isEnabled) {
            // The result is ignored; the call only makes the validation labels show current errors
            // when the fields become active.
            validationManager.isValid();
        }
        configPanel.setEnabled(isEnabled);
        downloadButton.setEnabled(isEnabled);
        // Only the panel's direct children are switched; the panel itself does not pass its
        // enabled state down.
        for (Component component : configPanel.getComponents()) {
            component.setEnabled(isEnabled);
        }
    }

    /**
     * Accepts whole numbers from 1 to Integer.MAX_VALUE and stops at the first failed check:
     * empty, then non-digit, then too long or above the limit by its leading digits, then the
     * parsed value.
     */
    private AbstractComponentValidator getWriteIntervalFieldValidator() {
        return new AbstractComponentValidator() {

            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<String>();
                Integer intValue = null;

                if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.empty"));
                } else if (!ValidationUtils.isNumeric(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.numeric"));
                } else if (!ValidationUtils.hasMaximumLength(fieldValue, 10)
                        || fieldValue.length() >= 10
                        && (fieldValue.charAt(0) > String.valueOf(Integer.MAX_VALUE).charAt(0)
                        || fieldValue.charAt(0) == String.valueOf(Integer.MAX_VALUE).charAt(0)
                        && fieldValue.charAt(1) > String.valueOf(Integer.MAX_VALUE).charAt(1))) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.range", 1, Integer.MAX_VALUE));
                } else {
                    try {
                        // Here the text has at most ten digits and passed the prefix check; for
                        // example "0" parses to 0, which is below 1 and gets the range message.
                        if ((intValue = Integer.valueOf(fieldValue)) < 1 || intValue > Integer.MAX_VALUE) {
                            messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.range", 1, Integer.MAX_VALUE));
                        }
                    } catch (NumberFormatException e) {
                        // ten-digit values just above Integer.MAX_VALUE pass the prefix check
                        messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.range", 1, Integer.MAX_VALUE));
                    }
                }
                return messages;
            }
        };
    }

    /**
     * Sends the three usage settings in one SaveSettings request; runs only after the login pane
     * has shown.
     */
    class SaveConfiguration implements Runnable {

        @Override
        public void run() {
            if (JLoginPane.getInstance().isLogIn()) {
                ConfigSettings settingsMap = new ConfigSettings();
                // When usage is disabled each key is sent as ConfigSettings.getNoKeyElement()
                // instead of the field value, whatever the fields contain.
                settingsMap.put("USAGE_DATABASE",
                        enableCheckBox.isSelected() ?
                                Arrays.asList(databaseTextField.getText()) :
                                ConfigSettings.getNoKeyElement());
                settingsMap.put("USAGE_LEVEL",
                        enableCheckBox.isSelected() ?
                                Arrays.asList(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.get(detailsComboBox.getSelectedItem().toString())) :
                                ConfigSettings.getNoKeyElement());
                settingsMap.put("USAGE_WRITE_INTERVAL",
                        enableCheckBox.isSelected() ?
                                Arrays.asList(writeIntervalTextField.getText()) :
                                ConfigSettings.getNoKeyElement());

                JsonRequest.get(new JsonRequester<Boolean>() {

                    @Override
                    public void processResult(Boolean result) {
                        // Only a true answer leads to the restart prompt; otherwise nothing is
                        // shown.
                        if (result) {
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                    }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap).toString());
            }
        }
    }
}
