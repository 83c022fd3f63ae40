/*
 * Shared by the tests: starts the stand-in license server in-process on a copy of the sample data,
 * starts the client on it the way a user with a saved address does (StartClass), and drives the
 * windows as a user would: finding them, typing, clicking and waiting for what they show.
 */
package com.pelvavel;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLoginPane;

import standin.licserver.LicenseServerStandIn;

final class TestSupport {

    /** REMOTE_ACCESS_PASSWORD of the sample data. */
    static final String PASSWORD = "admin";
    static final Path ADDRESS_FILE = Paths.get("/var/tmp/LicserverClient.json");

    private static LicenseServerStandIn server;
    private static Path dataDir;
    private static byte[] savedAddressFile;

    private TestSupport() {
    }

    /** The stand-in's data folder, a copy of stubs/server made for this test run. */
    static synchronized Path dataDir() throws IOException {
        if (server == null) {
            dataDir = copyOf(Paths.get("stubs/server"));
            server = LicenseServerStandIn.start(dataDir, 0);
            keepAddressFile();
        }
        return dataDir;
    }

    /** A copy of the data folder in a new temporary folder. */
    static Path copyOf(Path folder) throws IOException {
        Path copy = Files.createTempDirectory("licserver");
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(folder.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    static String serverAddress() throws IOException {
        dataDir();
        return "http://localhost:" + server.getPort();
    }

    /** The user's own address file is put back when the tests end. */
    private static void keepAddressFile() throws IOException {
        savedAddressFile = Files.exists(ADDRESS_FILE) ? Files.readAllBytes(ADDRESS_FILE) : null;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (savedAddressFile != null) {
                    Files.write(ADDRESS_FILE, savedAddressFile);
                } else {
                    Files.deleteIfExists(ADDRESS_FILE);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }));
    }

    /**
     * Starts the client once, with the stand-in saved as the current address, and waits for its
     * main window; later calls make the stand-in the only saved server again.
     */
    static synchronized AppletWindow startClient() throws Exception {
        if (StartClass.getAppletWindow() == null || !StartClass.getAppletWindow().isShowing()) {
            Files.writeString(ADDRESS_FILE, "{\"servers\":[{\"serverAddress\":\"" + serverAddress() + "\"}],\"actualAddressIndex\":0}");
            StartClass.main(new String[0]);
            waitFor(() -> StartClass.getAppletWindow().isShowing(), "the main window");
        }
        useServer(serverAddress());
        return StartClass.getAppletWindow();
    }

    /** Makes the address the only saved server, and the current one. */
    static void useServer(String address) throws Exception {
        onEdt(() -> {
            BrowserWindow.setServerCollection(new ServerAddressCollection());
            return BrowserWindow.getServerCollection().setServer(new ServerAddress(address));
        });
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Every showing component of the type, in every showing window. */
    static <C extends Component> List<C> findAll(Class<C> type, Predicate<C> predicate) throws Exception {
        return onEdt(() -> {
            List<C> found = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                collect(window, type, predicate, found);
            }
            return found;
        });
    }

    static <C extends Component> List<C> findAll(Container root, Class<C> type, Predicate<C> predicate) throws Exception {
        return onEdt(() -> {
            List<C> found = new ArrayList<>();
            collect(root, type, predicate, found);
            return found;
        });
    }

    private static <C extends Component> void collect(Component component, Class<C> type, Predicate<C> predicate, List<C> found) {
        if (!component.isShowing()) {
            return;
        }
        if (type.isInstance(component) && predicate.test(type.cast(component))) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, predicate, found);
            }
        }
    }

    /** Waits until exactly the wanted component shows and returns it. */
    static <C extends Component> C waitForComponent(Class<C> type, Predicate<C> predicate, String what) throws Exception {
        AtomicReference<C> component = new AtomicReference<>();
        waitFor(() -> {
            try {
                List<C> found = findAll(type, predicate);
                component.set(found.isEmpty() ? null : found.get(found.size() - 1));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return component.get() != null;
        }, what);
        return component.get();
    }

    static AbstractButton button(String text) throws Exception {
        return waitForComponent(AbstractButton.class, button -> text.equals(button.getText()), "a button " + text);
    }

    /** Presses the showing button with that text, as a mouse click does. */
    static void press(String text) throws Exception {
        click(button(text));
    }

    /**
     * Clicks in the middle of the component with the left mouse button: press, release, click.
     * Posted, so that a modal dialog the click opens doesn't hold the test.
     */
    static void click(Component component) {
        click(component, component.getWidth() / 2, component.getHeight() / 2);
    }

    static void click(Component component, int x, int y) {
        SwingUtilities.invokeLater(() -> {
            long now = System.currentTimeMillis();
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Presses and releases Enter in the component, as the keyboard does. */
    static void pressEnter(Component component) {
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[]{KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
                component.dispatchEvent(new KeyEvent(component, id, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
    }

    /** Types the password into the login window that shows and presses its login button. */
    static void login(String password) throws Exception {
        JPasswordField passwordField = waitForComponent(JPasswordField.class,
                field -> SwingUtilities.getAncestorOfClass(JXLoginPane.class, field) != null, "the login window");
        onEdt(() -> {
            passwordField.setText(password);
            return null;
        });
        press(ApplicationResourcesBundle.getText("tab.loginPane.label.login"));
    }

    /** Logs out, so that the next action asks for the login. */
    static void logOut() throws Exception {
        onEdt(() -> {
            JLoginPane.getInstance().logOut();
            return null;
        });
    }

    static String readData(String file) throws IOException {
        return Files.readString(dataDir().resolve(file));
    }
}
