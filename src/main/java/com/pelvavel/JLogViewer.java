/*
 * The Log file tab: shows the server's log, read with the "GetLogFile" request, scrolled to its
 * newest lines. It reloads on refresh, on the Refresh button and on UpdateScheduler notifications.
 */
package com.pelvavel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class JLogViewer extends JPanel implements LicserverGUITab {

    private JLabel descriptionLabel;
    private JButton refreshButton;
    private JScrollPane logScrollPane;
    private JTextArea logTextArea;

    public JLogViewer() {
        initComponents();
    }

    /**
     * The whole log is fetched on every call; until the reply arrives, the area keeps showing the
     * previous text.
     */
    public void refresh() {
        JsonRequest.get(new JsonRequester<JsonFile>() {
            public void processResult(JsonFile result) {
                // setText replaces everything rather than appending, so the area always holds
                // exactly one copy of the file.
                logTextArea.setText(result.getContent());
                // Placing the caret at the document's length makes the scroll pane, which follows
                // the caret, show the newest lines.
                logTextArea.setCaretPosition(logTextArea.getDocument().getLength());
            }
        }, JsonFile.class, "GetLogFile");
    }

    /**
     * Notifications from any other Observable are ignored.
     */
    public void update(Observable argObservable, Object arg) {
        if (argObservable instanceof UpdateScheduler) {
            refresh();
        }
    }

    private void initComponents() {
        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        logScrollPane = new JScrollPane();
        logTextArea = new JTextArea();

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.logViewer.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        // A mouse listener reacts only to a mouse click; keyboard activation of the button does
        // not reload the log.
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                refresh();
            }
        });

        // The text cannot be edited, but it can still be selected and copied.
        logTextArea.setEditable(false);
        logScrollPane.setViewportView(logTextArea);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The log pane takes all the width (preferred 1264, growing), and the description label
        // stretches so the 89 wide Refresh button stays at the right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 1264, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Only the log pane grows in height (preferred 433); the description row keeps its natural
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(refreshButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                .addContainerGap())
        );
    }
}
