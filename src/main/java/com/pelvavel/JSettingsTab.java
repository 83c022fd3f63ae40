/*
 * A configuration tab with one text field a server setting. refresh reads the settings with
 * ReadSettings; Save sends them with SaveSettings behind the login, an empty field removing its
 * key, and offers the server restart when the server accepts them.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Subclasses supply only the setting keys and label keys; one field per key is built here, in the
 * same order.
 */
public abstract class JSettingsTab extends JPanel implements LicserverGUITab {

    /**
     * Index i of keys and of fields refers to the same setting; each slot in fields is filled by
     * initComponents.
     */
    private final String[] keys;
    private final JTextField[] fields;

    /**
     * Each key gets the label whose text labelKeys gives at the same index.
     */
    protected JSettingsTab(String descriptionKey, String[] keys, String[] labelKeys) {
        this.keys = keys;
        // The fields array must exist before initComponents, which stores a new field in each
        // slot.
        this.fields = new JTextField[keys.length];
        // labelKeys needs at least as many entries as keys; a shorter array makes initComponents
        // throw ArrayIndexOutOfBoundsException.
        initComponents(descriptionKey, labelKeys);
    }

    public void refresh() {
        // The message is the keys as a JSON array; for example, HAL_SERVER1 and HAL_SERVER2 give
        // message=["HAL_SERVER1","HAL_SERVER2"].
        JsonRequest.get(new JsonRequester<ConfigSettings>() {
            public void processResult(ConfigSettings result) {
                for (int i = 0; i < keys.length; i++) {
                    // A key that is missing or has an empty list clears its field; when a key has
                    // several values, only the first is shown.
                    fields[i].setText(result.isKeyPresent(keys[i]) ? result.getSingleResult(keys[i]) : "");
                }
            }
        }, ConfigSettings.class, "ReadSettings", "message=" + new Gson().toJson(keys));
    }

    /**
     * Notifications from any other Observable are ignored.
     */
    public void update(Observable argObservable, Object arg) {
        if (argObservable instanceof UpdateScheduler) {
            refresh();
        }
    }

    class SaveConfiguration implements Runnable {
        public void run() {
            // Run by the login pane after a login attempt; nothing is sent unless the login
            // succeeded.
            if (JLoginPane.getInstance().isLogIn()) {
                ConfigSettings settingsMap = new ConfigSettings();
                for (int i = 0; i < keys.length; i++) {
                    // Every key of the tab is sent on each save. An empty field sends an empty
                    // list, which removes the key, while text is sent untrimmed, so a field of
                    // spaces is saved as is. For example, the result is
                    // {"LOG_FILE":["x.log"],"LOG_FORMAT":[]}.
                    settingsMap.put(keys[i], fields[i].getText().isEmpty() ?
                            ConfigSettings.getNoKeyElement() : Arrays.asList(fields[i].getText()));
                }
                JsonRequest.get(new JsonRequester<Boolean>() {
                    public void processResult(Boolean result) {
                        // A false reply shows nothing; a true reply offers the restart, which asks
                        // for confirmation and login again.
                        if (result) {
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                    }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }
    }

    private void initComponents(String descriptionKey, String[] labelKeys) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key, so a wrong
        // description or label key fails while the tab is being built.
        JLabel descriptionLabel = new JLabel(ApplicationResourcesBundle.getText(descriptionKey));
        JButton saveButton = new JButton(ApplicationResourcesBundle.getText("button.save"));
        JButton refreshButton = new JButton(ApplicationResourcesBundle.getText("button.refresh"));
        JPanel configPanel = new JPanel();
        configPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        saveButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Each click creates a new SaveConfiguration, which reads the fields when it runs
                // after login, not at click time.
                JLoginPane.getInstance().login(new SaveConfiguration());
            }
        });
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                refresh();
            }
        });

        // Labels in one column and their fields in the next, a row a setting.
        GroupLayout configPanelLayout = new GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        configPanelLayout.setAutoCreateGaps(true);
        configPanelLayout.setAutoCreateContainerGaps(true);
        GroupLayout.ParallelGroup labelColumn = configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup fieldColumn = configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup rows = configPanelLayout.createSequentialGroup();
        // Each pass adds the label to the left column, the field to the right column, and both to
        // one baseline-aligned row, so labels and fields line up in rows and columns.
        for (int i = 0; i < keys.length; i++) {
            JLabel label = new JLabel(ApplicationResourcesBundle.getText(labelKeys[i]));
            fields[i] = new JTextField();
            label.setLabelFor(fields[i]);
            labelColumn.addComponent(label);
            // Fields keep a fixed width of 300 whatever the panel's width.
            fieldColumn.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE);
            rows.addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(label)
                    .addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }
        // The trailing gap grows without limit, so extra width goes to the right of the fields
        // instead of into them.
        configPanelLayout.setHorizontalGroup(configPanelLayout.createSequentialGroup()
                .addGroup(labelColumn)
                .addGroup(fieldColumn)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        configPanelLayout.setVerticalGroup(rows);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // A flexible gap after the description pushes Save and Refresh, each 120 wide, to the
        // right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The settings panel keeps its preferred height and the trailing gap absorbs extra height,
        // so the settings stay at the top of the tab.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(saveButton)
                    .addComponent(refreshButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
