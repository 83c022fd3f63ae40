/*
 * Stacks a server URL combo box and its label over a Swing tabbed pane with OverlayLayout, so they
 * sit in the free space beside the tab strip. Each component is placed by its alignment point: the
 * label's right edge and the combo's left edge meet at one point, and the tab pane is offset
 * through alignment 0.77. Components added earlier are painted on top, so the combo and label stay
 * visible over the tabs.
 */
package com.pelvavel;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class JTabbedPane extends JPanel {

    private ComboBox serverListComboBox = new RemoveButtonComboBox();
    private javax.swing.JTabbedPane tabbedPane;

    public JTabbedPane(javax.swing.JTabbedPane tabbedPane) {
        this.tabbedPane = tabbedPane;
        init();
    }

    public void refreshAddresses() {
        // Reloads the combo's entries, for example after addresses change.
        serverListComboBox.refresh();
    }

    private void init() {
        setLayout(new OverlayLayout(this));
        tabbedPane.setAlignmentX(0.77f);
        tabbedPane.setAlignmentY(0.0f);
        // Added before the tab pane so that these components are painted above it.
        add(initComboBox());
        add(getServerListLabel());
        add(tabbedPane);
    }

    private JComboBox initComboBox() {
        serverListComboBox.refresh();
        serverListComboBox.setAlignmentX(0.0f);
        serverListComboBox.setAlignmentY(0.2f);
        return serverListComboBox;
    }

    private JLabel getServerListLabel() {
        JLabel serverListLabel = new JLabel("License Server URL:  ");
        serverListLabel.setLabelFor(serverListComboBox);
        serverListLabel.setAlignmentX(1.0f);
        serverListLabel.setAlignmentY(0.0f);
        return serverListLabel;
    }
}
