/*
 * A singleton dialog that asks for a server address through an editable combo box. OK, or Enter in
 * the editor, calls acceptAction, which makes a non-empty address the current server and records
 * isServerSet, while Cancel clears that flag. Every path then refreshes the main window and closes
 * this one by dispatching WINDOW_CLOSING. The combo box is static, so it is created when the class
 * loads and outlives any window.
 */
package com.pelvavel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ServerAddressWindow extends XFWindow implements ActionListener, KeyListener {

    /**
     * True after a non-empty address was accepted, false after Cancel; OK with empty text leaves
     * it unchanged.
     */
    private boolean isServerSet = false;
    private static ComboBox serverListComboBox = new ComboBox();

    private static final String okButtonName = "OK";
    private static final String cancelButtonName = "Cancel";

    // Guarded by "class lock"
    private volatile static ServerAddressWindow instance = null;

    /**
     * Double-checked locking: the volatile field makes a fully built window visible to other
     * threads, and the lock stops two threads from each creating one.
     */
    public static ServerAddressWindow getInstance() {
        if (instance == null) {
            synchronized(ServerAddressWindow.class) {
                if (instance == null) {
                    instance = new ServerAddressWindow();
                }
            }
        }
        return instance;
    }

    public boolean isServerSet() {
        return isServerSet;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (okButtonName.equals(event.getActionCommand())) {
            acceptAction();
        } else if (cancelButtonName.equals(event.getActionCommand())) {
            isServerSet = false;
        }

        // The window is refreshed and closed for any action command, not only OK and Cancel.
        refreshAndCloseWindow();
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Enter is handled on key release in the editor and closes the window even when the text
        // is empty, just as OK does.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            acceptAction();
            refreshAndCloseWindow();
        }
    }

    public void refresh() {
        serverListComboBox.refresh();
    }

    @Override
    public void show() {
        super.show();
        // The window is re-centred on the main window after super.show, every time it is shown.
        setLocationRelativeTo(StartClass.getAppletWindow());
    }
    
    public void setComboBoxIdx(int idx) {
        serverListComboBox.setSelectedIndex(idx);
    }

    public String getComboBoxAddressText() {
        return serverListComboBox.getSelectedItem().toString();
    }

    private ServerAddressWindow() {
        initUI();
    }


    private void acceptAction() {
        String newAddress = getComboBoxAddressText();
        if (newAddress.isEmpty()) {
            // If user doesn't fill in the field, do nothing.
            // The same behaviour as when user just click "cancel".
            return;
        }

        isServerSet = true;
        // The combo box is refreshed after setServer so its list reflects the updated collection.
        BrowserWindow.getServerCollection().setServer(new ServerAddress(newAddress));
        serverListComboBox.refresh();
    }

    private void refreshAndCloseWindow() {
        StartClass.getAppletWindow().refresh();
        // Closing through a WINDOW_CLOSING event runs the same window listeners as the title-bar
        // close button.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void initUI() {

        JPanel setAddressPanel = new JPanel();
        setAddressPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        setAddressPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        JPanel labelPane = new JPanel();
        labelPane.setLayout(new FlowLayout(FlowLayout.CENTER));
        initLabel(labelPane, ApplicationResourcesBundle.getText("window.label.appropriateVersion"));
        initLabel(setAddressPanel, ApplicationResourcesBundle.getText("window.label.addressLabel"));
        initComboBox(setAddressPanel);

        Container contentPane = getContentPane();
        contentPane.add(labelPane, BorderLayout.NORTH);
        contentPane.add(setAddressPanel, BorderLayout.CENTER);

        initButtons();
        initWindow();
    }

    private void initComboBox(JComponent comp) {
        serverListComboBox.setName("serverListComboBox");
        serverListComboBox.refresh();
        // The list is filled before setDefault picks an entry.
        serverListComboBox.setDefault();
        serverListComboBox.setPreferredSize(new Dimension(300, serverListComboBox.getPreferredSize().height));
        // Typed keys go to the editor component, not to the combo box, so the Enter listener is
        // attached there.
        serverListComboBox.getEditor().getEditorComponent().addKeyListener(this);

          comp.add(serverListComboBox);
    }

    private void initLabel(JComponent comp, String text) {
        JLabel label = new JLabel(text);
        comp.add(label);
    }

    private void initButtons() {
        JButton okButton = new JButton(okButtonName);
        okButton.setName(okButtonName);
        okButton.setActionCommand(okButtonName);
        okButton.addActionListener(this);

        JButton cancelButton = new JButton(cancelButtonName);
        cancelButton.setName(cancelButtonName);
        cancelButton.setActionCommand(cancelButtonName);
        cancelButton.addActionListener(this);

        // puts all the buttons together and on the right side of the bottom of window:
        JPanel buttonPane = new JPanel();
        // The glue pushes both buttons to the right, with a 10-pixel gap between them.
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(okButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(cancelButton);

        Container contentPane = getContentPane();
        contentPane.add(buttonPane, BorderLayout.PAGE_END);
    }

    // setup the general window properties
    private void initWindow() {
        setTitle(ApplicationResourcesBundle.getText("window.title.windowTitle"));
        // pack comes before setLocationRelativeTo so the size is known when centring; the window
        // stays hidden until show.
        pack();
        setAlwaysOnTop(true);
        setResizable(false);
        setVisible(false);
        setLocationRelativeTo(StartClass.getAppletWindow());
        changeIcon();
    }
}
