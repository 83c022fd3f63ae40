/* Jobs 9 to 12: the Hostids tab, the License usage tab, removing a user, and the Log file tab. */
package com.pelvavel;

import static com.pelvavel.ApplicationResourcesBundle.getText;
import static com.pelvavel.TestSupport.click;
import static com.pelvavel.TestSupport.findAll;
import static com.pelvavel.TestSupport.onEdt;
import static com.pelvavel.TestSupport.waitFor;
import static com.pelvavel.TestSupport.waitForComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jdesktop.swingx.JXLoginPane;

import org.junit.jupiter.api.Test;

class UsageTabsTest {

    /**
     * Selects the tab whose title is the resource text for titleKey, then returns the last showing
     * component of the wanted type; a key with no matching tab makes indexOfTab return -1.
     */
    private static <T extends Component> T showTab(String titleKey, Class<T> type) throws Exception {
        javax.swing.JTabbedPane tabs = waitForComponent(javax.swing.JTabbedPane.class, pane -> pane.getTabCount() == 5, "the five tabs");
        onEdt(() -> {
            tabs.setSelectedIndex(tabs.indexOfTab(getText(titleKey)));
            return null;
        });
        return waitForComponent(type, tab -> true, "the tab " + titleKey);
    }

    /** Picks the view in the License usage tab's view box and returns the table it shows. */
    private static <T extends JTableExt> T showView(String viewKey, Class<T> type) throws Exception {
        JLicStat tab = showTab("tab.gui.pane.title.licenseUsage", JLicStat.class);
        // The view box is the JComboBox inside the License usage tab, and its items are matched by
        // their resource text.
        JComboBox<?> viewBox = waitForComponent(JComboBox.class, box -> tab.isAncestorOf(box), "the view box");
        onEdt(() -> {
            viewBox.setSelectedItem(getText(viewKey));
            return null;
        });
        return waitForComponent(type, table -> true, "the view " + viewKey);
    }

    /** The reply of the stand-in to a request of our own, "" when it refuses it. */
    private static String request(String json) throws Exception {
        // The json text goes into the query unencoded, so a caller can add parameters such as
        // "RemoveUser&uid=…". Any IOException, including an error status from the server, comes
        // back as "".
        try (InputStream in = new URL(TestSupport.serverAddress() + "?json=" + json).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException refused) {
            return "";
        }
    }

    /**
     * Parses the reply as a JSON array of objects and joins the named fields of each object with
     * "|", so {"type":"Hostname","description":"d","value":"v"} becomes "Hostname|d|v". A reply
     * that isn't an array, such as the "" from a refused request, throws.
     */
    private static List<String> serverValues(String request, String... fields) throws Exception {
        List<String> values = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(request(request)).getAsJsonArray()) {
            List<String> row = new ArrayList<>();
            for (String field : fields) {
                row.add(((JsonObject) element).get(field).getAsString());
            }
            values.add(String.join("|", row));
        }
        return values;
    }

    /** The rows of the table's model, as the server's values are joined above. */
    private static List<String> tableValues(JTable table, String... columns) throws Exception {
        // Reads the model, not the view, so filtering and sorting don't change the result. A
        // column is found by its model name; a name that matches nothing adds no cell to the row.
        return onEdt(() -> {
            TableModel model = table.getModel();
            List<String> values = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                List<String> cells = new ArrayList<>();
                for (String column : columns) {
                    for (int col = 0; col < model.getColumnCount(); col++) {
                        if (model.getColumnName(col).equals(column)) {
                            cells.add(String.valueOf(model.getValueAt(row, col)));
                        }
                    }
                }
                values.add(String.join("|", cells));
            }
            return values;
        });
    }

    /** Waits for a condition that may throw. */
    private static void until(Callable<Boolean> condition, String what) throws Exception {
        waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception ex) {
                return false;
            }
        }, what);
    }

    /**
     * Clearing the model first means that a later wait for rows can pass only after Refresh has
     * loaded them again.
     */
    private static void emptyTable(JTableExt table) throws Exception {
        onEdt(() -> {
            ((JTableExt.JTableExtModel) table.getModel()).updateValues(new Object[0]);
            return null;
        });
    }

    /**
     * Exactly one showing button with the text must sit under root; otherwise the test fails
     * instead of clicking a guess.
     */
    private static void clickButton(Container root, String text) throws Exception {
        List<AbstractButton> buttons = findAll(root, AbstractButton.class, button -> text.equals(button.getText()));
        assertEquals(1, buttons.size(), "one button " + text);
        click(buttons.get(0));
    }

    /**
     * The dialog's message must equal the text exactly; a message with anything added to it isn't
     * matched.
     */
    private static JOptionPane dialog(String message) throws Exception {
        return waitForComponent(JOptionPane.class, pane -> message.equals(pane.getMessage()), "the dialog " + message);
    }

    @Test
    void hostidsTabShowsFiltersRefreshesAndSavesTheHostidsGroupedByTypeWithABlankLineAfterEachGroup() throws Exception {
        TestSupport.startClient();
        JHostids tab = showTab("tab.gui.pane.title.hostids", JHostids.class);
        JHostidsTable table = waitForComponent(JHostidsTable.class, t -> true, "the hostids table");
        List<String> hostids = serverValues("GetHostids", "type", "description", "value");
        // The table has to hold the server's hostids in the server's order, with each row read as
        // Type|Description|Value.
        until(() -> tableValues(table, "Type", "Description", "Value").equals(hostids), "the server's hostids in the table");

        // In a single event-thread call, this checks that the filter header shows and belongs to
        // this table, that the text "Hostname" in column 0 leaves one view row, and that clearing
        // the text brings back every row.
        assertEquals(List.of(true, 1, hostids.size()), onEdt(() -> {
            List<Object> shown = new ArrayList<>(List.of(table.filterHeader.isShowing() && table.filterHeader.getTable() == table));
            table.filterHeader.getFilterEditor(0).setContent("Hostname");
            shown.add(table.getRowCount());
            table.filterHeader.getFilterEditor(0).setContent("");
            shown.add(table.getRowCount());
            return shown;
        }), "the filter header over the table, filtering its rows");

        emptyTable(table);
        clickButton(tab, getText("button.refresh"));
        waitFor(() -> table.getModel().getRowCount() == hostids.size(), "Refresh to reload the hostids");

        // Saved over an old file typed in the dialog: each type's entries together, a blank line after each group.
        Path file = Files.createTempDirectory("hostids").resolve("saved-hostids.txt");
        // deleteOnExit deletes in the reverse order of registration, so the file goes before its
        // folder.
        file.getParent().toFile().deleteOnExit();
        file.toFile().deleteOnExit();
        // The old text lets the wait below tell the new save apart from the file that was already
        // there.
        Files.writeString(file, "old content\n");
        clickButton(tab, getText("button.save"));
        JFileChooser chooser = waitForComponent(JFileChooser.class, c -> true, "the save dialog");
        // The first text field in the chooser is taken as its file-name field.
        JTextField fileName = findAll(chooser, JTextField.class, field -> true).get(0);
        onEdt(() -> {
            fileName.setText(file.toString());
            return null;
        });
        clickButton(chooser, "Save");
        waitFor(() -> !chooser.isShowing(), "the save dialog to close");
        // The file must be non-empty and must no longer start with the old text before its content
        // is checked.
        until(() -> !Files.readString(file).isEmpty() && !Files.readString(file).startsWith("old"), "the hostids file");

        // Builds the expected text for each type in server order. "Hostname|h1|abc" adds
        // "Hostname: h1\nHostid: abc\n" to the Hostname group; the -1 limit keeps a trailing empty
        // value as "".
        Map<String, String> groups = new LinkedHashMap<>();
        for (String hostid : hostids) {
            String[] cells = hostid.split("\\|", -1);
            groups.merge(cells[0], cells[0] + ": " + cells[1] + "\nHostid: " + cells[2] + "\n", String::concat);
        }
        String content = Files.readString(file);
        List<String> written = new ArrayList<>();
        // Walks the file group by group. The text before the first ':' names the group, the rest
        // must start with that group plus a blank line, and then that many characters are cut off.
        // An unknown prefix looks up null and fails the assertion.
        for (String rest = content; !rest.isEmpty(); rest = rest.substring(written.get(written.size() - 1).length())) {
            String group = groups.get(rest.substring(0, Math.max(0, rest.indexOf(':')))) + "\n";
            assertTrue(rest.startsWith(group), "a group and a blank line in\n" + content);
            written.add(group);
        }
        // The comparison is made on sorted lists, so the groups may come in any order but each one
        // must be written exactly once.
        assertEquals(groups.values().stream().map(group -> group + "\n").sorted().toList(), written.stream().sorted().toList(), content);
    }

    @Test
    void licenseUsageViewBoxShowsFeaturesUsersAndReservationsAndRefreshReloadsThem() throws Exception {
        TestSupport.startClient();
        JLicStatFeatures features = showView("tab.licstatFeatures", JLicStatFeatures.class);
        // The sample data holds four features.
        waitFor(() -> features.getRowCount() == 4, "the features");
        List<String> columns = new ArrayList<>();
        // Collects the column names, and the text of the Total and Expire Date cells as
        // prepareRenderer produces it, so that words such as "Unlimited" and "Permanent" are
        // checked as they are displayed.
        List<String> shown = onEdt(() -> {
            List<String> cells = new ArrayList<>();
            for (int col = 0; col < features.getColumnCount(); col++) {
                columns.add(features.getColumnName(col));
            }
            int total = features.getColumnModel().getColumnIndex(getText("tab.licstatFeatures.column.totalLicenses"));
            int expiry = features.getColumnModel().getColumnIndex(getText("tab.licstatFeatures.column.expireDate"));
            for (int row = 0; row < features.getRowCount(); row++) {
                cells.add(((JLabel) features.prepareRenderer(features.getCellRenderer(row, total), row, total)).getText() + "|"
                        + ((JLabel) features.prepareRenderer(features.getCellRenderer(row, expiry), row, expiry)).getText());
            }
            return cells;
        });
        // The eleven expected columns include none for license keys.
        assertEquals(List.of("Feature", "Version", "Vendor", "Key Type", "Share Code", "Start Date", "Expire Date", "License Type",
                "Total", "Used", "Borrowed"), columns, "the columns without the license keys");
        assertEquals(List.of("10|2099-12-31", "4|Permanent", "Unlimited|2027-06-30", "25|2026-12-31"), shown);

        JLicStatUsers users = usersView();

        JLicStatReservations reservations = showView("tab.licstatReservations", JLicStatReservations.class);
        waitFor(() -> reservations.getModel().getRowCount() == 2, "the reservations");
        assertEquals(List.of("cad_modeler|RES-7F3A-21|2", "doc_suite|RES-0C94-08|5"), tableValues(reservations, "Feature", "Token", "License Count"));

        // All three models are emptied so that the wait after a single Refresh proves that the
        // Refresh reloaded each view.
        for (JTableExt table : List.of(features, users, reservations)) {
            emptyTable(table);
        }
        clickButton(waitForComponent(JLicStat.class, tab -> true, "the tab"), getText("button.refresh"));
        waitFor(() -> features.getModel().getRowCount() == 4 && reservations.getModel().getRowCount() == 2
                && users.getModel().getRowCount() > 0, "Refresh to reload the three views");
    }

    @Test
    void expiryDatesAreRedPastOrWithinSevenDaysOrangeWithinThirtyAndGreenBeyondOrPermanent() throws Exception {
        TestSupport.startClient();
        JLicStatFeatures features = showView("tab.licstatFeatures", JLicStatFeatures.class);
        waitFor(() -> features.getRowCount() > 0, "the features");
        LocalDate today = LocalDate.now();
        // Six dates relative to today: 40 days past, in 3 days, in 15, in 60, far in the future,
        // and "-". The expected colours are red, red, orange, green, green, green, and "-" must be
        // shown as the resource's permanent text.
        List<String> dates = List.of(today.minusDays(40) + "", today.plusDays(3) + "", today.plusDays(15) + "",
                today.plusDays(60) + "", "2099-12-31", "-");
        List<Color> colours = List.of(Color.RED, Color.RED, Color.ORANGE, Color.GREEN, Color.GREEN, Color.GREEN);
        List<String> expected = new ArrayList<>();
        List<String> shown = onEdt(() -> {
            List<String> labels = new ArrayList<>();
            int expiry = features.getColumnModel().getColumnIndex(getText("tab.licstatFeatures.column.expireDate"));
            for (int i = 0; i < dates.size(); i++) {
                // The renderer for row 0 is fed each value directly, so no table data is needed.
                // Text and Color.toString() are compared together.
                JLabel label = (JLabel) features.getCellRenderer(0, expiry)
                        .getTableCellRendererComponent(features, dates.get(i), false, false, 0, expiry);
                labels.add(label.getText() + " " + label.getForeground());
                expected.add((i == 5 ? getText("tab.licstatFeatures.column.expireDate.permanent") : dates.get(i)) + " " + colours.get(i));
            }
            return labels;
        });
        assertEquals(expected, shown);
    }

    /** Clicks the remove icon on the user's row and answers the question. */
    private static void clickRemoveIcon(JLicStatUsers users, String name, String answer) throws Exception {
        // Finds the user's row by name in the model and clicks the middle of its action cell. The
        // question that opens is then answered with the button text given.
        Rectangle cell = onEdt(() -> {
            int row = tableValues(users, "Name").indexOf(name);
            return users.getCellRect(row, users.getColumnModel().getColumnIndex(getText("tab.licstatUsers.column.action")), true);
        });
        click(users, cell.x + cell.width / 2, cell.y + cell.height / 2);
        JOptionPane question = dialog(getText("tab.licstatUsers.dialog.removeUser"));
        clickButton(question, answer);
        waitFor(() -> !question.isShowing(), "the question to close");
    }

    /** The Users view, once it shows the server's users; at least one is needed. */
    private static JLicStatUsers usersView() throws Exception {
        JLicStatUsers users = showView("tab.licstatUsers", JLicStatUsers.class);
        // The names must be non-empty and equal to the server's names in the same order; the
        // callers take the first name.
        until(() -> !tableValues(users, "Name").isEmpty() && tableValues(users, "Name").equals(serverValues("GetUsers", "name")),
                "the server's users");
        return users;
    }

    @Test
    void removeIconAsksLogsInAndRemovesTheUserOnTheServer() throws Exception {
        TestSupport.startClient();
        JLicStatUsers users = usersView();
        String name = tableValues(users, "Name").get(0);
        // Logging out first means that answering Yes has to bring up the login window before the
        // removal is sent.
        TestSupport.logOut();
        clickRemoveIcon(users, name, "Yes");
        TestSupport.login(TestSupport.PASSWORD);
        until(() -> !tableValues(users, "Name").contains(name), "the removed user's row to go");
        assertFalse(serverValues("GetUsers", "name").contains(name));
        // Every dialog is closed before the emptiness check, so that a failure here leaves no
        // dialog open for later tests.
        List<JOptionPane> errors = findAll(JOptionPane.class, pane -> true);
        for (JOptionPane error : errors) {
            clickButton(error, "OK");
        }
        assertTrue(errors.isEmpty(), "no error dialog");
    }

    @Test
    void answeringNoKeepsTheUserAndAUserAlreadyGoneShowsTheErrorAndLeavesTheTable() throws Exception {
        TestSupport.startClient();
        JLicStatUsers users = usersView();
        String name = tableValues(users, "Name").get(0);
        TestSupport.logOut();
        clickRemoveIcon(users, name, "No");
        // No must end the cell edit without removing anything and without asking for a login.
        waitFor(() -> !users.isEditing(), "the edit to end");
        assertTrue(tableValues(users, "Name").contains(name));
        assertTrue(serverValues("GetUsers", "name").contains(name));
        assertTrue(findAll(JXLoginPane.class, pane -> true).isEmpty(), "no login after No");

        // Another administrator removes the user first.
        String uid = serverValues("GetUsers", "name", "uid").get(serverValues("GetUsers", "name").indexOf(name)).replaceAll(".*\\|", "");
        // The test removes the user on the server itself, and the server replies with the JSON
        // string "User removed".
        assertEquals("\"User removed\"", request("RemoveUser&uid=" + uid));
        clickRemoveIcon(users, name, "Yes");
        TestSupport.login(TestSupport.PASSWORD);
        // The expected message is the resource text followed directly by the server's own error
        // text.
        JOptionPane error = dialog(getText("tab.licstatUsers.dialog.unableToRemove") + "User not found.");
        clickButton(error, "OK");
        waitFor(() -> !error.isShowing(), "the error dialog to close");
        // The row goes even though the server's removal failed.
        assertFalse(tableValues(users, "Name").contains(name));
    }

    @Test
    void logFileTabShowsTheServersLogAndRefreshReadsItAgain() throws Exception {
        TestSupport.startClient();
        JLogViewer tab = showTab("tab.gui.pane.title.logFile", JLogViewer.class);
        JTextArea log = waitForComponent(JTextArea.class, area -> tab.isAncestorOf(area), "the log");
        // The client's own GetLogFile request shows up in the log, which proves that the log was
        // loaded.
        waitFor(() -> log.getText().contains("GetLogFile"), "the server's log");
        // nanoTime makes the marker unique to this run. The reply to this unknown request is
        // ignored; only the log line that it causes matters.
        String marker = "UsageTabsTest-" + System.nanoTime();
        request(marker);
        clickButton(tab, getText("button.refresh"));
        waitFor(() -> log.getText().contains(marker), "Refresh to show the new log line");
        String shown = onEdt(log::getText);
        String serverLog = JsonParser.parseString(request("GetLogFile")).getAsJsonObject().get("content").getAsString();
        // The server's log may already have grown, because of the GetLogFile request itself, so
        // the shown text need only be its beginning.
        assertTrue(serverLog.startsWith(shown), "the log as the server has it");
        // The caret at the end of the text means that the view scrolled to the newest lines.
        assertEquals(shown.length(), (int) onEdt(log::getCaretPosition), "scrolled to the newest lines");
    }
}
