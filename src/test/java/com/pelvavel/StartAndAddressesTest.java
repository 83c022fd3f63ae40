/*
 * Jobs 1 to 4 and 20: the start, the Server Address window, the server list beside the tabs, the
 * address file, and the maker's site.
 */
package com.pelvavel;

import static com.pelvavel.TestSupport.ADDRESS_FILE;
import static com.pelvavel.TestSupport.click;
import static com.pelvavel.TestSupport.findAll;
import static com.pelvavel.TestSupport.onEdt;
import static com.pelvavel.TestSupport.press;
import static com.pelvavel.TestSupport.waitFor;
import static com.pelvavel.TestSupport.waitForComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboPopup;

import org.jdesktop.swingx.JXHyperlink;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndAddressesTest {

    /**
     * Reads the saved servers on the event thread and returns their addresses in the collection's
     * order, which the assertions compare as whole lists.
     */
    private static List<String> addresses() throws Exception {
        return onEdt(() -> BrowserWindow.getServerCollection().getAllServers().stream()
                .map(ServerAddress::getAddress).collect(Collectors.toList()));
    }

    private static String currentAddress() throws Exception {
        return onEdt(() -> BrowserWindow.getServerCollection().getCurrentServer().getAddress());
    }

    /**
     * Swaps ":6200" in the default address for the given port, giving an address that differs as
     * text from serverAddress() but names the same port; for port 51234 it ends in ":51234". If
     * the default address has no ":6200", it comes back unchanged.
     */
    private static String localAddress(int port) {
        return new ServerAddress().getAddress().replace(":6200", ":" + port);
    }

    private static int port() throws Exception {
        return Integer.parseInt(TestSupport.serverAddress().replaceAll(".*:", ""));
    }

    @Test
    @Order(1)
    void startAsksForAnAddressWithoutSavedOnesAndOpensTheMainWindowWithThem() throws Exception {
        // The first call to serverAddress() starts the server and copies the user's address file
        // for the shutdown hook, so it must come before the delete or that file would be lost.
        TestSupport.serverAddress();
        Files.deleteIfExists(ADDRESS_FILE);
        // With no address file, main shows the Server Address window and not the main window; the
        // collection then holds the two entries asserted next.
        StartClass.main(new String[0]);
        waitFor(() -> ServerAddressWindow.getInstance().isShowing(), "the Server Address window");
        assertEquals(List.of("http://demo-server.example:6200", new ServerAddress().getAddress()), addresses());
        assertFalse(onEdt(() -> StartClass.getAppletWindow().isShowing()));
        // The window is hidden so that startClient below finds no showing main window, writes an
        // address file naming only the test server and calls main again.
        onEdt(() -> {
            ServerAddressWindow.getInstance().setVisible(false);
            return null;
        });

        AppletWindow window = TestSupport.startClient();
        assertEquals(List.of(TestSupport.serverAddress()), addresses());
        // waitForComponent returns the last match among showing components, so the check that
        // follows ties these five tabs to the main window.
        javax.swing.JTabbedPane tabs = waitForComponent(javax.swing.JTabbedPane.class,
                pane -> pane.getTabCount() == 5, "the five tabs");
        assertTrue(onEdt(() -> window.isAncestorOf(tabs)));
        // The bottom banner's expected text is the resource prefix followed directly by the
        // version, with nothing in between.
        String banner = ApplicationResourcesBundle.getText("serverstatemonitor.msg.serverName") + ApplicationResourcesBundle.getVersion();
        waitForComponent(javax.swing.JLabel.class, label -> banner.equals(label.getText()), "the server's version in the bottom banner");
    }

    @Test
    @Order(2)
    void addressWindowMakesTheTypedAddressCurrentIgnoresEmptyTextAndCancels() throws Exception {
        TestSupport.startClient();
        ServerAddressWindow addressWindow = ServerAddressWindow.getInstance();
        String typed = localAddress(port()).replace("http://", "");
        JTextField editor = showAddressWindowAndType(typed);
        TestSupport.pressEnter(editor);
        waitFor(() -> !addressWindow.isShowing(), "Enter to close the window");
        assertEquals("http://" + typed, currentAddress());
        assertTrue(onEdt(() -> StartClass.getAppletWindow().isShowing()));

        // Enter on empty text still closes the window but leaves the current server as it was.
        TestSupport.pressEnter(showAddressWindowAndType(""));
        waitFor(() -> !addressWindow.isShowing(), "Enter to close the window");
        assertEquals("http://" + typed, currentAddress());

        showAddressWindowAndType("");
        // addresses() calls onEdt again inside this call; onEdt runs it directly when already on
        // the event thread. With the editor empty, choosing the row by its index and pressing OK
        // makes that row current.
        addressWindow.setComboBoxIdx(onEdt(() -> addresses().indexOf(TestSupport.serverAddress())));
        press("OK");
        waitFor(() -> !addressWindow.isShowing(), "OK to close the window");
        assertEquals(TestSupport.serverAddress(), currentAddress());

        showAddressWindowAndType(typed);
        press("Cancel");
        waitFor(() -> !addressWindow.isShowing(), "Cancel to close the window");
        assertEquals(TestSupport.serverAddress(), currentAddress());
        // Cancel keeps the current server and leaves isServerSet false.
        assertFalse(addressWindow.isServerSet());
    }

    /**
     * Shows the shared address window, finds the text field inside it and sets its text on the
     * event thread, then returns the field so that callers can press Enter in it.
     */
    private static JTextField showAddressWindowAndType(String text) throws Exception {
        onEdt(() -> {
            ServerAddressWindow.getInstance().show();
            return null;
        });
        JTextField editor = waitForComponent(JTextField.class,
                field -> ServerAddressWindow.getInstance().isAncestorOf(field), "the address editor");
        onEdt(() -> {
            editor.setText(text);
            return null;
        });
        return editor;
    }

    @Test
    @Order(3)
    void serverListAddsTypedServersPicksAndRemovesThemButKeepsTheLast() throws Exception {
        TestSupport.startClient();
        // refresh() makes the box match the new collection that startClient put in BrowserWindow.
        RemoveButtonComboBox serverList = waitForComponent(RemoveButtonComboBox.class, box -> true, "the server list");
        onEdt(() -> {
            serverList.refresh();
            return null;
        });
        String other = localAddress(port());
        onEdt(() -> {
            // What Enter does in the list's editor.
            serverList.getEditor().setItem(other.replace("http://", ""));
            ((JTextField) serverList.getEditor().getEditorComponent()).postActionEvent();
            return null;
        });
        // The box grows to two entries only because the typed address differs as text from the one
        // already saved.
        waitFor(() -> serverList.getItemCount() == 2, "the typed server in the list");
        assertEquals(other, currentAddress());

        // Row 0 is picked by clicking 20 px in from its left edge. The wait swallows the checked
        // exception of currentAddress(), because a BooleanSupplier can't throw it.
        clickListRow(serverList, 0, false);
        waitFor(() -> {
            try {
                return TestSupport.serverAddress().equals(currentAddress());
            } catch (Exception ex) {
                return false;
            }
        }, "the picked server to become current");

        // Clicking 8 px in from the right edge of row 1 hits that row's remove button, which
        // should leave one server.
        clickListRow(serverList, 1, true);
        waitFor(() -> serverList.getItemCount() == 1, "the removed server to leave the list");
        assertEquals(List.of(TestSupport.serverAddress()), addresses());

        onEdt(() -> {
            serverList.showPopup();
            return null;
        });
        JList list = popupList(serverList);
        // Renders row 0, now the only row, and probes the spot where clickListRow aims for a
        // remove button; the remaining server must offer no button there.
        assertFalse(onEdt(() -> {
            Rectangle cell = list.getCellBounds(0, 0);
            return ((javax.swing.ListCellRenderer) list.getCellRenderer()).getListCellRendererComponent(list, "", 0, false, false)
                    .getComponentAt(cell.width - 8, cell.height / 2) instanceof javax.swing.JButton;
        }), "the last server has no remove button");
        onEdt(() -> {
            serverList.hidePopup();
            return null;
        });
    }

    @SuppressWarnings("rawtypes")
    private static JList popupList(RemoveButtonComboBox serverList) throws Exception {
        // The combo box's first accessible child is taken to be its BasicComboPopup, whose JList
        // holds the rows that the clicks go to.
        return onEdt(() -> ((BasicComboPopup) serverList.getAccessibleContext().getAccessibleChild(0)).getList());
    }

    /**
     * Opens the popup and waits until it shows. It gives the renderer component the row's bounds
     * before computing the click point. For a cell at (0, 18, 200, 18) the remove click lands at
     * (192, 27), and a plain pick lands at (20, 27).
     */
    private static void clickListRow(RemoveButtonComboBox serverList, int row, boolean onRemoveButton) throws Exception {
        onEdt(() -> {
            serverList.showPopup();
            return null;
        });
        JList list = popupList(serverList);
        waitFor(list::isShowing, "the server list's popup");
        Rectangle cell = onEdt(() -> {
            Rectangle bounds = list.getCellBounds(row, row);
            ((javax.swing.ListCellRenderer) list.getCellRenderer()).getListCellRendererComponent(list, "", row, false, false).setBounds(bounds);
            return bounds;
        });
        click(list, cell.x + (onRemoveButton ? cell.width - 8 : 20), cell.y + cell.height / 2);
    }

    @Test
    @Order(4)
    void addressesAreSavedOnCloseRepairedWhenReadAndAnEmptyListDeletesTheFile() throws Exception {
        AppletWindow window = TestSupport.startClient();
        // Closing runs the window's listeners, which write the current list to ADDRESS_FILE as
        // JSON with a "serverAddress" entry per server.
        closeMainWindow(window);
        String saved = Files.readString(ADDRESS_FILE);
        assertTrue(saved.contains("\"serverAddress\":\"" + TestSupport.serverAddress() + "\""), saved);

        Files.writeString(ADDRESS_FILE, "{\"servers\":[{\"serverAddress\":\"licserver.example\"},{}],\"actualAddressIndex\":7}");
        // The collection is kept so that it can be restored; the reading below replaces the
        // collection that BrowserWindow returns.
        ServerAddressCollection before = BrowserWindow.getServerCollection();
        new ServerAddressFileManager().getContent(ADDRESS_FILE.toString());
        assertEquals(List.of("http://licserver.example:6200", new ServerAddress().getAddress()), addresses());
        assertEquals(0, (int) onEdt(() -> BrowserWindow.getServerCollection().getActualAddressIndex()));

        // Closing with an empty list should delete the file, not write an empty one.
        BrowserWindow.setServerCollection(new ServerAddressCollection());
        closeMainWindow(window);
        assertFalse(Files.exists(ADDRESS_FILE));
        // Restoring the collection and closing once more writes the test server back to the file
        // for later starts.
        BrowserWindow.setServerCollection(before);
        closeMainWindow(window);
    }

    /** What the main window does when it closes, short of ending the program. */
    private static void closeMainWindow(Window window) throws Exception {
        // Each listener is called with the same WINDOW_CLOSING event on the event thread, as the
        // window's own close would call them.
        onEdt(() -> {
            for (WindowListener listener : window.getWindowListeners()) {
                listener.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
            return null;
        });
    }

    @Test
    @Order(5)
    void theBannersOpenTheMakersSite() throws Exception {
        TestSupport.startClient();
        AtomicReference<URL> shown = new AtomicReference<>();
        // The proxy records the URL passed to showDocument and returns null for every method, so
        // no browser is opened and the test can read what would have been shown.
        BrowserWindow.setAppletContext((AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDocument")) {
                        shown.set((URL) args[0]);
                    }
                    return null;
                }));
        try {
            URL site = new URL(ApplicationResourcesBundle.getText("x-formation.website"));
            JTopBanner topBanner = waitForComponent(JTopBanner.class, banner -> true, "the top banner");
            // The click lands 5 px in from the top banner's right edge, halfway down, where its
            // logo is expected.
            click(topBanner, topBanner.getWidth() - 5, topBanner.getHeight() / 2);
            waitFor(() -> site.equals(shown.get()), "the top banner's logo to open the site");

            // Clearing the reference keeps the second wait from passing on the URL that the first
            // click recorded.
            shown.set(null);
            click(waitForComponent(JXHyperlink.class, link -> true, "the bottom banner's link"));
            waitFor(() -> site.equals(shown.get()), "the bottom banner's link to open the site");
        } finally {
            // The recording context is removed even when a wait fails, so that later tests don't
            // send documents to it.
            BrowserWindow.setAppletContext(null);
        }
    }
}
