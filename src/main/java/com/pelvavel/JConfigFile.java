/*
 * Shows the server's configuration file in an editable text pane, colors it as it changes, and
 * sends edits back. getConfigfile fetches the text asynchronously, normalizes line endings into
 * the shared configFile field and loads it through setConfigfile. Every insert, replace or remove
 * then passes through the UFilter installed in the constructor, which writes plain style and
 * recolors comment lines and known keys. Save sends the pane's text back and offers a server
 * restart on success, Cancel reloads the text held in configFile, and Refresh fetches again once
 * logged in.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Property page for config file editing and modifying
 */
public class JConfigFile extends JPanel implements LicserverGUITab {

    /**
     * Text document filter for colored text
     */
    public class UFilter extends DocumentFilter {

        /**
         * Style for lines whose trimmed text starts with "#": dark green, neither bold nor italic.
         */
        private SimpleAttributeSet comment;
        /**
         * Style for recognized keys: bold blue.
         */
        private SimpleAttributeSet keyword;
        /**
         * Base style written with all inserted or replaced text, and reapplied over a whole region
         * before recoloring so that stale colors do not survive an edit.
         */
        private SimpleAttributeSet normal;

        public UFilter() {
            comment = new SimpleAttributeSet();
            comment.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.FALSE);
            comment.addAttribute(StyleConstants.CharacterConstants.Italic, Boolean.FALSE);
            comment.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.green.darker());
            keyword = new SimpleAttributeSet();
            keyword.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
            keyword.addAttribute(StyleConstants.CharacterConstants.Italic, Boolean.FALSE);
            keyword.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.blue);
            normal = new SimpleAttributeSet();
            normal.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.FALSE);
            normal.addAttribute(StyleConstants.CharacterConstants.Italic, Boolean.FALSE);
            normal.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.black);
        }

        /**
         * Inserts in plain style, then colors only the inserted text, treating offset as the start
         * of its first line; setAttributes splits and matches the inserted string, not the
         * surrounding line.
         */
        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            fb.insertString(offset, text, normal);
            setAttributes(fb, offset, text);
        }

        // Re-colors everything from the start of the line containing offset to the end of the document
        public void replace_remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
            // Example: with document text "A\nBC" and offset 3, the prefix "A\nB" has its last
            // newline at 1, so start becomes 2; with no newline lastIndexOf gives -1 and start
            // becomes 0.
            int start = fb.getDocument().getText(0, offset).lastIndexOf("\n");
            start++;
            // The length argument is overwritten with the distance from start to the document end,
            // so every line after the edited one is recolored as well.
            length = fb.getDocument().getLength() - start;
            ((StyledDocument) fb.getDocument()).setCharacterAttributes(start, length, normal, true);
            setAttributes(fb, start, fb.getDocument().getText(start, length));
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {
            // Replacement text is written plain; replace_remove then recolors from the start of
            // the affected line, since the new text may complete or break a key on a line that
            // began before offset.
            fb.replace(offset, length, text, normal);
            replace_remove(fb, offset, text.length());
        }

        @Override
        public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
            // Removing text can join two lines or cut a key, so the same recoloring from the line
            // start runs afterwards.
            fb.remove(offset, length);
            replace_remove(fb, offset, length);
        }
        /**
         * Keys colored over exactly their own length, whatever follows them on the line.
         */
        private String[] fullTokens = {"TCP_LISTEN_PORT", "HAL_SERVER1", "HAL_SERVER2", "HAL_SERVER3",
            "LOG_FILE", "LOG_FORMAT", "LOG_EXCLUDE", "MIN_USER_REMOVE_TIME",
            "LICENSE_FILE", "USAGE_DATABASE", "USAGE_LEVEL", "REMOTE_ACCESS_PASSWORD",
            "FAST_QUEUE", "LOGFILE_ROTATE_INTERVAL", "__START_LICENSE__", "__END_LICENSE__"};
        /**
         * Key prefixes that take a suffix; the highlight runs from the line start to the first "="
         * or, failing that, the first space, so the suffix is colored together with the prefix.
         */
        private String[] notFinishedTokens = {"ALLOW_IPADDR_", "DENY_IPADDR_", "ALLOW_HOST_", "DENY_HOST_",
            "ALLOW_USER_", "DENY_USER_", "ALLOW_BORROW_IPADDR_", "DENY_BORROW_IPADDR_",
            "ALLOW_BORROW_HOST_", "DENY_BORROW_HOST_", "ALLOW_BORROW_USER_", "DENY_BORROW_USER_",
            "LIMIT_USER_", "LIMIT_HOST_", "LIMIT_IPADDR_", "RESERVE_USER_", "RESERVE_HOST_", "RESERVE_IPADDR_",
            "BORROW_LIMIT_COUNT_", "BORROW_LIMIT_HOURS_"};

        /**
         * Colors one key at start and returns true when the trimmed line begins with token, so the
         * caller stops trying further tokens from the same list. For prefix tokens the span is
         * measured from start to the first "=" after start in the whole document text, or to the
         * first space when no "=" follows start; if neither is found, or the token is a full one,
         * the span is the token's length. Example: "ALLOW_USER_1=bob" at start 10 has "=" at 22,
         * so 12 characters are colored.
         */
        private boolean getTokenAttributes(DocumentFilter.FilterBypass fb, String line, String token, boolean isFullToken, int start) {
            if (line.trim().startsWith(token)) {
                int stop = -1;
                try {
                    stop = (fb.getDocument().getText(0, fb.getDocument().getLength()).indexOf('=', start) > start) ?
                            fb.getDocument().getText(0, fb.getDocument().getLength()).indexOf('=', start) - start :
                            fb.getDocument().getText(0, fb.getDocument().getLength()).indexOf(' ', start) - start;
                } catch (BadLocationException ex) {
                    // The exception is logged and swallowed; stop stays -1, which the next check
                    // turns into the token length.
                    Logger.getLogger(JConfigFile.class.getName()).log(Level.SEVERE, null, ex);
                }
                if ((stop < 0) || (isFullToken)) {
                    stop = token.length();
                }
                ((StyledDocument) fb.getDocument()).setCharacterAttributes(start, stop, keyword, true);
                return true;
            }
            return false;
        }

        /**
         * Walks text line by line while start tracks each line's document offset. A line whose
         * trimmed text starts with "#" is colored whole as a comment; any other line is checked
         * against fullTokens and then notFinishedTokens, each list stopping at its first match.
         */
        private void setAttributes(DocumentFilter.FilterBypass fb, int offset, String text) {
            int start = offset;
            // split drops trailing empty strings, which removes only empty final lines that need
            // no color.
            String lines[] = text.split("\n");
            for (String line : lines) {
                if (!line.trim().startsWith("#")) {
                    for (String token : fullTokens) {
                        if (getTokenAttributes(fb, line, token, true, start)) {
                            break;
                        }
                    }
                    for (String token : notFinishedTokens) {
                        if (getTokenAttributes(fb, line, token, false, start)) {
                            break;
                        }
                    }
                } else {
                    ((StyledDocument) fb.getDocument()).setCharacterAttributes(start, line.length(), comment, true);
                }
                // The +1 steps over the "\n" removed by split, keeping start equal to the next
                // line's offset because each line break in the document is one character.
                start += line.length() + 1;
            }
        }
    }
    /**
     * Last text fetched from the server or submitted by Save, with "\r\n" turned into "\n"; Cancel
     * restores the pane from it, and it stays null until the first fetch or save.
     */
    private String configFile;

    public JConfigFile() {
        super();
        initComponents();
        StyledDocument styledDoc = (StyledDocument) configFileArea.getStyledDocument();
        // The filter is attached only when the pane's document supports filters; otherwise the
        // text shows uncolored.
        if (styledDoc instanceof AbstractDocument) {
            AbstractDocument doc = (AbstractDocument) styledDoc;
            doc.setDocumentFilter(new UFilter());
        }
        // update fetches the config file when JLoginPane reports a login.
        JLoginPane.getInstance().addObserver(this);
    }

    /**
     * Requests "GetConfigFile" through JsonRequest; the callback, not this method, stores the
     * content and fills the pane, so the pane stays unchanged until the reply arrives.
     */
    public void getConfigfile() {
        JsonRequest.get(new JsonRequester<JsonFile>() {

            public void processResult(JsonFile result) {
                // CRLF to LF conversion
                configFile = result.getContent().replaceAll("\r\n", "\n");
                setConfigfile();
            }
        }, JsonFile.class, "GetConfigFile");
    }

    /**
     * Fetches only when logged in; otherwise it starts a login with no follow-up action, leaving
     * the fetch to update once the JLoginPane notifies.
     */
    public void refresh() {
        if (JLoginPane.getInstance().isLogIn()) {
            getConfigfile();
        } else {
            JLoginPane.getInstance().login(null);
        }
    }

    /**
     * Notifications from any other observable are ignored.
     */
    public void update(Observable o, Object arg) {
        if (o instanceof JLoginPane) {
            getConfigfile();
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        panel1 = new JPanel();
        scrollPane1 = new JScrollPane();
        configFileArea = new JTextPane();
        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        cancelButton = new JButton();
        saveButton = new JButton();

        //======== scrollPane1 ========
        {
            scrollPane1.setViewportView(configFileArea);
        }

        //---- descriptionLabel ----
        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.configFile.desc"));

        //---- refreshButton ----
        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                refreshButtonMouseClicked(e);
            }
        });

        //---- cancelButton ----
        cancelButton.setText(ApplicationResourcesBundle.getText("button.cancel"));
        cancelButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                cancelButtonMouseClicked(e);
            }
        });

        //---- saveButton ----
        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                saveButtonMouseClicked(e);
            }
        });

        // The top row holds the description label, then Save, Cancel and Refresh at a fixed width
        // of 88, pushed right by a stretchable gap; the scroll pane below grows with the panel.
        GroupLayout panel1Layout = new GroupLayout(panel1);
        panel1.setLayout(panel1Layout);
        panel1Layout.setHorizontalGroup(
                panel1Layout.createParallelGroup()
                        .addGroup(panel1Layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 869, Short.MAX_VALUE)
                        .addGap(10, 10, 10))
                        .addGroup(GroupLayout.Alignment.TRAILING, panel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(descriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 274, Short.MAX_VALUE)
                        .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );
        panel1Layout.setVerticalGroup(
                panel1Layout.createParallelGroup()
                        .addGroup(panel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(descriptionLabel)
                        .addComponent(refreshButton)
                        .addComponent(cancelButton)
                        .addComponent(saveButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                        .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(panel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup()
                        .addComponent(panel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    /**
     * Discards edits by reloading configFile into the pane, without any server request.
     */
    private void cancelButtonMouseClicked(MouseEvent e) {
        setConfigfile();
    }

    private void refreshButtonMouseClicked(MouseEvent e) {
        refresh();
    }

    /**
     * The worker thread only posts a task to the event queue, so reading the pane, the HTTP call
     * and the dialog all run on the event dispatch thread.
     */
    private void saveButtonMouseClicked(MouseEvent e) {
        new Thread(new Runnable() { //Run as Thread
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        Gson gson = new Gson();
                        // CRLF to LF conversion
                        configFile = configFileArea.getText().replaceAll("\r\n", "\n");
                        // The text is JSON-encoded as the message parameter of a SetConfigFile
                        // request to the current server; the reply is parsed as a Boolean, and
                        // only true leads to the restart confirmation.
                        if (gson.fromJson(HttpPage.get(BrowserWindow.getServerCollection().getCurrentServer().getAddress() + "?json=SetConfigFile", "message=" + gson.toJson(configFile).toString()), Boolean.class)) {
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                    }
                });
            }
        }).start();
    }

    private void setConfigfile() {
        // Clears the attributes of the first paragraph before the new text is loaded.
        configFileArea.getStyledDocument().setParagraphAttributes(0, 0, new SimpleAttributeSet(), true);
        // setText goes through the document's replace and therefore through UFilter, so the loaded
        // text is colored as it is inserted.
        configFileArea.setText(configFile);
        configFileArea.setCaretPosition(0); //set cursor to the top
        configFileArea.setEditable(true);
    }
    private JPanel panel1;
    private JScrollPane scrollPane1;
    private JTextPane configFileArea;
    private JLabel descriptionLabel;
    private JButton refreshButton;
    private JButton cancelButton;
    private JButton saveButton;
}
