/*
 * Jobs 13 to 19: the login of the configuration tab, license management, and the HAL, Pay per use,
 * Logging, Config file and Misc tabs, with their validators and the config file's colours.
 */
package com.pelvavel;

import static com.pelvavel.ApplicationResourcesBundle.getText;
import static com.pelvavel.TestSupport.click;
import static com.pelvavel.TestSupport.findAll;
import static com.pelvavel.TestSupport.onEdt;
import static com.pelvavel.TestSupport.readData;
import static com.pelvavel.TestSupport.waitFor;
import static com.pelvavel.TestSupport.waitForComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdesktop.swingx.JXLoginPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test starts the client and reaches its configuration tab through open, which logs out first
 * so that the login is asked. restoreSettings writes back the config file read before the test and
 * puts back office.lic, so tests may change both.
 */
class ConfigurationTest {

    /**
     * This question follows every save in these tests, and save answers it No each time.
     */
    private static final String RESTART = getText("tab.licenseServerControl.msg.restart");
    /**
     * The config file's text before the test. restoreSettings writes it back, and
     * assertSaveRefused and the config file test compare against it.
     */
    private String savedConfig;

    @BeforeEach
    void keepSettings() throws Exception {
        // The client is started first, and then the config file is kept, so restoreSettings can
        // write it back whatever the test changed.
        TestSupport.startClient();
        savedConfig = config();
    }

    /** Closes what a failed test left open, and puts back the settings and the license file. */
    @AfterEach
    void restoreSettings() throws Exception {
        // Disposes each showing dialog and login frame, such as a refusal or question left open by
        // a failed assertion, so the next test's waitForComponent does not find it.
        edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing()
                && (w instanceof JDialog || w instanceof JXLoginPane.JXLoginFrame)).forEach(Window::dispose));
        // Waits for the SwingWorker requests to end before the files are written back, so that no
        // request still under way changes them afterwards.
        settle();
        Files.writeString(TestSupport.dataDir().resolve("licserver.cfg"), savedConfig);
        Path office = TestSupport.dataDir().resolve("licenses/office.lic");
        // The license removal test deletes office.lic from the data folder, so it is copied back
        // from the stubs folder when missing.
        if (!Files.exists(office)) {
            Files.copy(Paths.get("stubs/server/licenses/office.lic"), office);
        }
    }

    @Test
    void wrongPasswordIsRefusedAndTheConfigurationKeepsItsLoginWarning() throws Exception {
        String warning = getText("tab.licservergui.error.login");
        JTabbedPane tabs = showConfigurationLoggedOut();
        TestSupport.login("wrong");
        // The login window is taken as the ancestor of the pane whose status is FAILED, so Cancel
        // is searched only inside that window.
        Window login = SwingUtilities.getWindowAncestor(waitForComponent(JXLoginPane.class,
                pane -> pane.getStatus() == JXLoginPane.Status.FAILED, "the refusal"));
        click(button(login, getText("tab.loginPane.label.cancel")));
        waitFor(() -> !login.isShowing(), "Cancel to close the login window");
        waitForComponent(JLabel.class, label -> warning.equals(label.getText()), "the login warning");
        // Both the hidden tabs and the logged-out state are read on the EDT through get.
        assertFalse(get(() -> tabs.isShowing() || JLoginPane.getInstance().isLogIn()));
    }

    @Test
    void licenseFileIsRemovedOnTheServerAndFromTheSettingsAndAnActivationRefusalIsShown() throws Exception {
        Container tab = open(0);
        // The tab's first table lists the license files in its first column, in the order the wait
        // expects.
        JTable table = findAll(tab, JTable.class, t -> true).get(0);
        waitFor(() -> rows(table).equals(List.of("licenses/engineering.lic", "licenses/office.lic")), "the license files");
        // Logging out before the click makes the removal ask for the password once it is
        // confirmed.
        TestSupport.logOut();
        edt(() -> {
            // Model column 1 is converted to its view index, so the click lands on the removing
            // cell of row 1 (office.lic) wherever that column is shown. The click goes to the
            // cell's centre.
            var cell = table.getCellRect(1, table.convertColumnIndexToView(1), true);
            click(table, cell.x + cell.width / 2, cell.y + cell.height / 2);
        });
        // The confirmation names the file. After Yes the login is asked, and then the restart
        // question, which is answered No.
        answer(getText("tab.licenseFilesTable.dialog.removeFile", "licenses/office.lic"), "Yes");
        TestSupport.login(TestSupport.PASSWORD);
        answer(RESTART, "No");
        waitFor(() -> rows(table).equals(List.of("licenses/engineering.lic")), "the file to leave the table");
        assertFalse(Files.exists(TestSupport.dataDir().resolve("licenses/office.lic")));
        // The file is gone from the data folder, and its LICENSE_FILE line is gone from the
        // config, while engineering.lic keeps its line.
        assertTrue(config().contains("LICENSE_FILE = licenses/engineering.lic") && !config().contains("office.lic"));

        // The code field is taken as the first text field placed directly in the tab, not inside a
        // nested panel.
        type(findAll(tab, JTextField.class, field -> field.getParent() == tab).get(0), "ABCD-1234");
        click(button(tab, getText("button.activate")));
        JOptionPane refusal = waitForComponent(JOptionPane.class, p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE, "the refusal");
        // The expected text joins the localized error prefix, error number 2, the code caption and
        // the refusal text from the server.
        assertEquals(getText("tab.licenseManagement.activationMsg.error") + " 2, " + getText("tab.licenseManagement.activationMsg.code")
                + " license activation refused: no activation service is available (stand-in)", refusal.getMessage());
        click(button(refusal, "OK"));
    }

    @Test
    void halTabSavesTheServersAndRefreshReadsThemBack() throws Exception {
        Container tab = open(1);
        // sorted orders the fields top to bottom, so index 0 is the first HAL server field.
        List<JTextField> fields = sorted(tab, JTextField.class);
        assertEquals(List.of("", "", ""), texts(fields));
        type(fields.get(0), "backup-host:6200");
        type(fields.get(1), "spare-host:6200");
        save(tab, RESTART, "No");
        // Each value is matched together with its newline, so a longer value such as
        // backup-host:62000 would not pass.
        waitFor(() -> config().contains("HAL_SERVER1 = backup-host:6200\n") && config().contains("HAL_SERVER2 = spare-host:6200\n"), "the save");
        // Clearing the fields without saving means the values seen after Refresh can only come
        // from the server.
        type(fields.get(0), "");
        type(fields.get(1), "");
        click(button(tab, getText("button.refresh")));
        waitFor(() -> texts(fields).equals(List.of("backup-host:6200", "spare-host:6200", "")), "the servers read back");
    }

    @Test
    void payPerUseSavesTheSettingsDownloadsTheDatabaseAndTurnsLoggingOff() throws Exception {
        Container tab = open(2);
        List<JTextField> fields = sorted(tab, JTextField.class);
        JCheckBox enable = sorted(tab, JCheckBox.class).get(0);
        assertEquals(List.of("usage.db", "1000"), texts(fields));
        // The combo box shows Extended, and the config stores extended in lower case.
        edt(() -> sorted(tab, JComboBox.class).get(0).setSelectedItem("Extended"));
        type(fields.get(1), "500");
        save(tab, RESTART, "No");
        // The three keys are matched as one block, so they must be written together in this order
        // and with this spacing.
        waitFor(() -> config().contains("USAGE_DATABASE = usage.db\nUSAGE_LEVEL = extended\nUSAGE_WRITE_INTERVAL = 500\n"), "the save");

        // The copy goes into a new temporary folder, which is deleted with the file afterwards, so
        // the download stays out of the data folder.
        Path copy = Files.createTempDirectory("download").resolve("copy.db");
        click(button(tab, getText("button.download")));
        JFileChooser chooser = waitForComponent(JFileChooser.class, c -> true, "the save dialog");
        JTextField name = sorted(chooser, JTextField.class).get(0);
        // The dialog proposes the server's database name as the file name.
        assertEquals("usage.db", get(name::getText));
        // The full path is typed into the name field, so the file is saved into the temporary
        // folder.
        type(name, copy.toString());
        click(button(chooser, "Save"));
        waitFor(() -> Files.exists(copy), "the downloaded database");
        String downloaded = Files.readString(copy);
        // The download must be non-empty and a prefix of the server's current file, which still
        // passes if the server appended to it after the download.
        assertTrue(!downloaded.isEmpty() && readData("usage.db").startsWith(downloaded), downloaded);
        Files.delete(copy);
        Files.delete(copy.getParent());

        // Clicking enable turns usage off, and the test waits for the fields to be disabled before
        // changing them.
        click(enable);
        waitFor(() -> !fields.get(0).isEnabled(), "the fields to be disabled");
        // With usage off, an empty write interval is accepted, because the save below goes
        // through.
        type(fields.get(1), "");
        save(tab, RESTART, "No");
        // No line containing USAGE_ means that USAGE_DATABASE, USAGE_LEVEL and
        // USAGE_WRITE_INTERVAL were all removed.
        waitFor(() -> !config().contains("USAGE_"), "the usage settings removed");
    }

    @Test
    void loggingTabReadsAndSavesTheLogSettingsAnEmptyFieldRemovesItsKey() throws Exception {
        Container tab = open(3);
        List<JTextField> fields = sorted(tab, JTextField.class);
        // Field 1 holds the format, whose emptying removes LOG_FORMAT, and field 3 holds the
        // rotate interval.
        assertEquals(List.of("licserver.log", "default", "", ""), texts(fields));
        type(fields.get(1), "");
        type(fields.get(3), "7");
        save(tab, RESTART, "No");
        waitFor(() -> config().contains("LOGFILE_ROTATE_INTERVAL = 7"), "the save");
        assertTrue(config().contains("LOG_FILE = licserver.log") && !config().contains("LOG_FORMAT"));
    }

    @Test
    void configFileTabSavesTheEditedFileCancelRestoresItAndRefreshReloadsIt() throws Exception {
        Container tab = open(4);
        JTextPane pane = sorted(tab, JTextPane.class).get(0);
        // The pane shows the config file verbatim, so it equals the text kept before the test.
        waitFor(() -> pane.getText().equals(savedConfig), "the config file");
        String saved = savedConfig + "LOG_EXCLUDE = GetLogFile\n";
        typeAtEnd(pane, "LOG_EXCLUDE = GetLogFile\n");
        save(tab, RESTART, "No");
        // The whole file must equal the earlier text with only the new line appended.
        assertEquals(saved, config());

        // This text is typed after the save and never saved, so Cancel must discard it.
        typeAtEnd(pane, "NOT SAVED");
        click(button(tab, getText("button.cancel")));
        waitFor(() -> pane.getText().equals(saved), "Cancel to restore the file");

        // The file is changed directly in the data folder, so only a fresh read by Refresh can
        // show the added comment line.
        Files.writeString(TestSupport.dataDir().resolve("licserver.cfg"), saved + "# changed on the server\n");
        click(button(tab, getText("button.refresh")));
        waitFor(() -> pane.getText().equals(saved + "# changed on the server\n"), "Refresh to reload the file");
    }

    @Test
    void configFileColoursCommentLinesFullKeysAndPrefixKeysUpToTheEqualsSign() throws Exception {
        JTextPane pane = sorted(open(4), JTextPane.class).get(0);
        // The text covers every case: a comment, an indented comment, a key with no spaces around
        // =, a spaced key, a prefix key with a user suffix, and an unknown key.
        edt(() -> pane.setText("# comment\n  # indented\nLOG_FILE=a.log\nTCP_LISTEN_PORT = 6200\nALLOW_USER_cad = bob\nOTHER = 1\n"));
        // The comment colour is the darker green, and Color compares by value with what the pane
        // sets.
        Color comment = Color.green.darker();
        // In TCP_LISTEN_PORT the space before = is black, but in ALLOW_USER_cad it is blue. So a
        // full key colours only the key, while a prefix key colours everything up to =.
        assertColours(pane, "# comment", comment, "  # indented", comment, "LOG_FILE", Color.blue, "=a.log", Color.black,
                "TCP_LISTEN_PORT", Color.blue, " = 6200", Color.black, "ALLOW_USER_cad ", Color.blue, "= bob", Color.black,
                "OTHER = 1", Color.black);
        edt(() -> {
            // Typing # before the key turns its whole line into a comment, while the next line
            // must keep its blue key.
            pane.setCaretPosition(pane.getText().indexOf("TCP_"));
            pane.replaceSelection("#");
        });
        assertColours(pane, "#TCP_LISTEN_PORT = 6200", comment, "ALLOW_USER_cad ", Color.blue);
        // Removing the # through the document must recolour the line back to a blue key followed
        // by a black rest.
        edt(() -> pane.getDocument().remove(pane.getText().indexOf("#TCP_"), 1));
        assertColours(pane, "TCP_LISTEN_PORT", Color.blue, " = 6200", Color.black);
    }

    @Test
    void miscTabSavesPortPasswordAndRemovalTimeOffAnEmptyPasswordKeepsIt() throws Exception {
        Container tab = open(5);
        List<JTextField> fields = sorted(tab, JTextField.class);
        JCheckBox removing = sorted(tab, JCheckBox.class).get(0);
        // The fields from top to bottom are port, password, retyped password and minimum removal
        // time.
        assertEquals(List.of("6200", "", "", "300"), texts(fields));
        type(fields.get(0), "6300");
        type(fields.get(1), "secret");
        type(fields.get(2), "secret");
        // Clicking the box turns the removal time off and disables its field, and off is saved as
        // -1.
        click(removing);
        waitFor(() -> !fields.get(3).isEnabled(), "the removal time to be disabled");
        save(tab, RESTART, "No");
        waitFor(() -> config().contains("TCP_LISTEN_PORT = 6300"), "the save");
        assertTrue(config().contains("REMOTE_ACCESS_PASSWORD = secret") && config().contains("MIN_USER_REMOVE_TIME = -1"));

        click(button(tab, getText("button.refresh")));
        // Refresh reads -1 back as an empty removal time field with the box unchecked.
        waitFor(() -> texts(fields).get(3).isEmpty() && !removing.isSelected(), "the removal time read back as off");
        type(fields.get(1), "");
        type(fields.get(2), "");
        save(tab, RESTART, "No");
        // Empty password fields leave REMOTE_ACCESS_PASSWORD as it was saved instead of removing
        // it.
        assertTrue(config().contains("REMOTE_ACCESS_PASSWORD = secret"));
    }

    @Test
    void miscValidatorsCheckPortRetypedPasswordAndRemovalTimeAndBlockSave() throws Exception {
        Container tab = open(5);
        List<JTextField> fields = sorted(tab, JTextField.class);
        List<JLabel> messages = sorted(tab, JLabel.class);
        // Keeps the red labels, the colour addField gives message labels, in screen order, one
        // under each validated field.
        messages.removeIf(label -> !Color.RED.equals(label.getForeground()));
        // An empty port and the non-numeric 62a0 each get their own message, and 6200 gets none.
        assertShows(fields.get(0), messages.get(0), "", "tab.misc.validation.port", "62a0", "tab.misc.validation.port.numeric", "6200", "");
        type(fields.get(1), "secret");
        // With secret as the password, secre in the retyped field shows the mismatch message and
        // secret clears it.
        assertShows(fields.get(2), messages.get(1), "secre", "tab.misc.validation.retypePassword", "secret", "");
        // 3O0 contains a letter O, so it is not numeric. 119 gets the too-low message and 120
        // none, so 120 is the smallest removal time accepted.
        assertShows(fields.get(3), messages.get(2), "", "tab.misc.validation.removalTime", "3O0", "tab.misc.validation.removalTime.numeric",
                "119", "tab.misc.validation.removalTime.toLow", "120", "");
        // Emptying the retyped password while the password is still secret leaves the form invalid
        // for the save.
        type(fields.get(2), "");
        assertSaveRefused(tab);
        type(fields.get(1), "");
    }

    @Test
    void payPerUseValidatorsCheckTheWriteIntervalRangeAndTheDatabaseNameAndBlockSave() throws Exception {
        Container tab = open(2);
        List<JTextField> fields = sorted(tab, JTextField.class);
        List<JLabel> messages = sorted(tab, JLabel.class);
        messages.removeIf(label -> !Color.RED.equals(label.getForeground()));
        // The range message is formatted with the bounds 1 and Integer.MAX_VALUE, which is
        // 2147483647.
        String range = getText("tab.payPerUse.validation.writeInterval.range", 1, Integer.MAX_VALUE);
        // 2147483647 passes, while 2147483648, one past the int range, gets the range message like
        // 0 does. 3000000000 and 99999999999 must not wrap into valid ints, and 1O with a letter O
        // is not numeric.
        assertShows(fields.get(1), messages.get(1), "", "tab.payPerUse.validation.writeInterval.empty",
                "1O", "tab.payPerUse.validation.writeInterval.numeric", "0", range, "1", "", "2147483647", "",
                "2147483648", range, "3000000000", range, "99999999999", range, "1000", "");
        // A single space is a blank name, which the empty file name validator refuses.
        assertShows(fields.get(0), messages.get(0), "usage.db", "", " ", "validation.msg.emptyFilename");
        assertSaveRefused(tab);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private interface Action {
        /**
         * Like Runnable, but it may throw checked exceptions, such as the BadLocationException of
         * Document.remove.
         */
        void run() throws Exception;
    }

    /**
     * Adapts the action to the Callable that onEdt takes by returning null.
     */
    private static void edt(Action action) throws Exception {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Lets waitFor conditions and other lambdas that cannot throw checked exceptions read on the
     * EDT, by wrapping any failure in IllegalStateException.
     */
    private static <T> T get(Callable<T> call) {
        try {
            return onEdt(call);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The config file as the data folder holds it now. It is read through get, so it can be used
     * inside waitFor conditions.
     */
    private static String config() {
        return get(() -> readData("licserver.cfg"));
    }

    /** Logs out and selects the configuration tab, which then asks for the login; returns its six tabs. */
    private static JTabbedPane showConfigurationLoggedOut() throws Exception {
        // The main window has five tabs, and index 4 is the configuration tab. Selecting 0 first
        // makes the choice of 4 a change even when 4 was already selected.
        JTabbedPane main = waitForComponent(JTabbedPane.class, pane -> pane.getTabCount() == 5, "the main tabs");
        TestSupport.logOut();
        edt(() -> {
            main.setSelectedIndex(0);
            main.setSelectedIndex(4);
        });
        // The nested pane is the first JTabbedPane among the direct children of the configuration
        // tab's component.
        return (JTabbedPane) Arrays.stream(((Container) main.getComponentAt(4)).getComponents()).filter(JTabbedPane.class::isInstance).findFirst().get();
    }

    /** Opens the configuration tab with the login and selects the tab, once it has read the server. */
    private static Container open(int index) throws Exception {
        JTabbedPane tabs = showConfigurationLoggedOut();
        TestSupport.login(TestSupport.PASSWORD);
        // The six nested tabs are awaited only once they show after the login.
        waitFor(() -> tabs.isShowing() && tabs.getTabCount() == 6, "the six configuration tabs");
        edt(() -> tabs.setSelectedIndex(index));
        Container tab = (Container) tabs.getComponentAt(index);
        waitFor(tab::isShowing, "the tab");
        // settle lets the tab's requests finish, so the fields hold the server's values before the
        // test reads them.
        settle();
        return tab;
    }

    /** Waits until the SwingWorker threads have been idle a while, so that their results have shown. */
    private static void settle() throws Exception {
        // idle counts checks in a row where no SwingWorker thread is busy; a thread with getTask
        // on its stack is waiting for work. A busy thread resets the count to 0, and four idle
        // checks in a row end the wait. The array lets the lambda update it.
        int[] idle = {0};
        waitFor(() -> (idle[0] = Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().startsWith("SwingWorker")
                && Arrays.stream(t.getValue()).noneMatch(frame -> frame.getMethodName().equals("getTask"))) ? 0 : idle[0] + 1) >= 4, "the requests to end");
    }

    private static AbstractButton button(Container root, String text) throws Exception {
        // Waits until a button with this exact text exists, searching on the EDT, then searches
        // once more to return the first match.
        waitFor(() -> get(() -> !findAll(root, AbstractButton.class, b -> text.equals(b.getText())).isEmpty()), "a button " + text);
        return findAll(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    /** Waits for the dialog with the message and presses its button. */
    private static void answer(String message, String buttonText) throws Exception {
        // The dialog is matched by its whole message. Waiting for it to close stops a later step
        // from finding it again.
        JOptionPane pane = waitForComponent(JOptionPane.class, p -> message.equals(p.getMessage()), "the dialog " + message);
        click(button(pane, buttonText));
        waitFor(() -> !pane.isShowing(), "the dialog to close");
    }

    private static void save(Container tab, String message, String buttonText) throws Exception {
        // Presses Save and answers the dialog that follows, which is either the restart question
        // or the invalid-fields error.
        click(button(tab, getText("button.save")));
        answer(message, buttonText);
    }

    /** Save shows the invalid-values error and sends nothing. */
    private void assertSaveRefused(Container tab) throws Exception {
        // OK closes the error. After settle, the config must still equal the text kept before the
        // test, so nothing was written.
        save(tab, getText("validation.msg.error.fields"), "OK");
        settle();
        assertEquals(savedConfig, config());
    }

    /** The showing components of the type in the tab, from top to bottom as the user sees them. */
    private static <C extends Component> List<C> sorted(Container tab, Class<C> type) throws Exception {
        // findAll runs off the EDT, and the sort by screen y runs on it. getLocationOnScreen needs
        // showing components, and List.sort is stable, so components at equal y keep findAll's
        // order.
        List<C> found = findAll(tab, type, c -> true);
        return onEdt(() -> {
            found.sort(Comparator.comparingInt(c -> c.getLocationOnScreen().y));
            return found;
        });
    }

    private static List<String> texts(List<JTextField> fields) {
        // Reads every field's text on the EDT, in the list's order.
        return get(() -> fields.stream().map(JTextField::getText).toList());
    }

    private static List<String> rows(JTable table) {
        // getValueAt takes view indices, so the result is column 0 of each row as the table shows
        // it.
        return get(() -> IntStream.range(0, table.getRowCount()).mapToObj(row -> table.getValueAt(row, 0).toString()).toList());
    }

    private static void type(JTextComponent field, String text) throws Exception {
        // setText replaces the whole text and fires the document listeners, so a ValidationManager
        // validator runs on the new value.
        edt(() -> field.setText(text));
    }

    private static void typeAtEnd(JTextPane pane, String text) throws Exception {
        edt(() -> {
            // The caret is moved to the end and the text is inserted there, as typing would do, so
            // the pane's document events fire.
            pane.setCaretPosition(pane.getDocument().getLength());
            pane.replaceSelection(text);
        });
    }

    /** Types each value into the field and checks the message (or the message's key) shown for it. */
    private static void assertShows(JTextField field, JLabel message, String... valuesAndMessages) throws Exception {
        // Values alternate with expected messages. An expected text that is empty or has a space
        // is compared as it is, and any other is a key looked up with getText, such as
        // tab.misc.validation.port.
        for (int i = 0; i < valuesAndMessages.length; i += 2) {
            String expected = valuesAndMessages[i + 1];
            type(field, valuesAndMessages[i]);
            // The typed value is the assertion's message, so a failure names the value that
            // produced the wrong text.
            assertEquals(expected.isEmpty() || expected.contains(" ") ? expected : getText(expected), get(message::getText), valuesAndMessages[i]);
        }
    }

    /** Checks the colour of each character of each text (first found); keys are also bold. */
    private static void assertColours(JTextPane pane, Object... textsAndColours) throws Exception {
        for (int i = 0; i < textsAndColours.length; i += 2) {
            String text = (String) textsAndColours[i];
            int start = get(pane::getText).indexOf(text);
            assertTrue(start >= 0, text);
            for (int at = start; at < start + text.length(); at++) {
                int position = at;
                // Each character's attributes are read from its own character element, so a colour
                // change inside a line is found at its exact offset.
                var style = onEdt(() -> ((StyledDocument) pane.getDocument()).getCharacterElement(position).getAttributes());
                assertEquals(textsAndColours[i + 1], StyleConstants.getForeground(style), text + " at " + (at - start));
                // Blue text must be bold, and text in any other colour must not be.
                assertEquals(textsAndColours[i + 1] == Color.blue, StyleConstants.isBold(style), text + " at " + (at - start));
            }
        }
    }
}
