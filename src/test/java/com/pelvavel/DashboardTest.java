/*
 * Jobs 5 to 8: the dashboard's status and version check, its statistics charts, restarting and
 * shutting down the server from it, and the server-down message with its polling.
 */
package com.pelvavel;

import static com.pelvavel.ApplicationResourcesBundle.getText;
import static com.pelvavel.TestSupport.click;
import static com.pelvavel.TestSupport.findAll;
import static com.pelvavel.TestSupport.onEdt;
import static com.pelvavel.TestSupport.press;
import static com.pelvavel.TestSupport.waitFor;
import static com.pelvavel.TestSupport.waitForComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.licserver.LicenseServerStandIn;

/**
 * Each test starts the client and shows the dashboard. Tests that switch the client to another
 * server or stop it end in restore, which brings the client back to TestSupport.serverAddress and
 * waits until it is up with no down message.
 */
class DashboardTest {

    /**
     * The shared monitor, which waitFor conditions read to tell whether the client takes the
     * server as up.
     */
    private static final ServerStateMonitor MONITOR = ServerStateMonitor.getInstance();

    @Test
    void dashboardShowsTheServerStatusOnRefreshAndOnTheScheduledUpdate() throws Exception {
        TestSupport.startClient();
        JDashboard dashboard = dashboard();
        JList<?> ips = waitForComponent(JList.class, dashboard::isAncestorOf, "the IP list");
        // The current model is read on the EDT and kept, so a later identity check can spot its
        // replacement.
        Object shown = onEdt(ips::getModel);
        press(getText("button.refresh"));
        waitFor(() -> ips.getModel() != shown, "Refresh to show the status again");
        checkStatus(dashboard, TestSupport.serverAddress());

        Object refreshed = onEdt(ips::getModel);
        UpdateScheduler.getInstance().notifyAllObservers(); // what the scheduler's timer does each period
        waitFor(() -> ips.getModel() != refreshed, "the scheduled update to show the status again");
    }

    @Test
    void aServerOfAnotherVersionShowsItsStatusThenTheAddressWindow() throws Exception {
        TestSupport.startClient();
        JDashboard dashboard = dashboard();
        LicenseServerStandIn other = otherVersionStandIn();
        String banner = getText("serverstatemonitor.msg.serverName");
        try {
            pickServer("http://localhost:" + other.getPort());
            // The banner label shows the serverName text followed by the version.
            waitForComponent(JLabel.class, label -> (banner + "9.9.9").equals(label.getText()), "the other version in the bottom banner");
            waitFor(() -> "9.9.9".equals(value(dashboard, "version")), "the other server's status");
            checkStatus(dashboard, "http://localhost:" + other.getPort()); // HAL and extended log enabled there
            waitFor(() -> ServerAddressWindow.getInstance().isShowing(), "the address window");
        } finally {
            restore();
            // The second server is stopped only after restore has moved the client back.
            other.stop();
        }
    }

    @Test
    void statisticsChartsShowTheServersLicenseUsageAndNetworkSamples() throws Exception {
        TestSupport.startClient();
        JDashboard dashboard = dashboard();
        JTabbedPane statistics = waitForComponent(JTabbedPane.class, dashboard::isAncestorOf, "the statistics tabs");
        checkChart(statistics, 0, "GetLicenseUsage", "used", "denials");
        checkChart(statistics, 1, "GetNetworkStatistics", "dataReceived", "dataSent", "connections", "users");
    }

    @Test
    void restartAndShutDownAskToConfirmAndLogInThenTheServerIsDownUntilItAnswersAgain() throws Exception {
        TestSupport.startClient();
        JDashboard dashboard = dashboard();
        String address = TestSupport.serverAddress();
        int port = Integer.parseInt(address.replaceAll(".*:", ""));
        try {
            TestSupport.logOut();
            press(getText("button.restart"));
            AbstractButton no = TestSupport.button("No");
            click(no);
            waitFor(() -> !no.isShowing(), "No to close the confirmation");
            // No password field anywhere means that No asked for no login.
            assertTrue(findAll(JPasswordField.class, field -> true).isEmpty(), "No asks for no login");

            // Two seconds of uptime first lets a restart be told apart from an uptime that simply
            // kept growing.
            waitFor(() -> uptime(address) >= 2, "the server to be up for two seconds");
            press(getText("button.restart"));
            press("Yes");
            // asked is the time of Yes. For example, 3 s after Yes a restarted server must report
            // an uptime from 0 to 4.
            long asked = System.currentTimeMillis();
            TestSupport.login(TestSupport.PASSWORD);
            // uptime >= 0 also requires the server to answer again, since -1 means no answer.
            waitFor(() -> uptime(address) >= 0 && uptime(address) <= (System.currentTimeMillis() - asked) / 1000 + 1, "the restart");
            // Not restarted, its uptime would be at least 2 s more than the time since Yes.
            assertTrue(uptime(address) <= (System.currentTimeMillis() - asked) / 1000 + 1, "the uptime restarts from zero");
            // Refresh makes the dashboard read the new uptime, which must show as 0 minutes.
            press(getText("button.refresh"));
            waitFor(() -> ("0" + getText("tab.dashboard.text.uptime.minutes")).equals(value(dashboard, "uptime")),
                    "an uptime of 0 minutes, without days or hours");

            // Still logged in: no login asked this time. Once no request is under way, so that no
            // answer sent before the shutdown can follow its empty reply.
            waitFor(() -> !JGlassPane.getInstance().isVisible(), "the refresh's requests to end");
            press(getText("button.shutdown"));
            press("Yes");
            // The first wait asks the server directly, and the second waits for the client's
            // monitor to notice.
            waitFor(() -> uptime(address) < 0, "the server to stop");
            waitFor(() -> !MONITOR.isUp(), "the client to take the server as down");
            waitFor(DashboardTest::messageShown, "the server-down message");
            // Starting a server again on the same port and data folder must make the message go.
            LicenseServerStandIn.start(TestSupport.dataDir(), port);
            waitFor(() -> MONITOR.isUp() && !messageShown(), "the message to go when the server is back");
        } finally {
            // A failure while the server was down would leave it stopped for later tests, so it is
            // started again.
            if (uptime(address) < 0) {
                LicenseServerStandIn.start(TestSupport.dataDir(), port);
            }
            restore();
        }
    }

    @Test
    void anUnreachableServerIsPolledEveryFiveSecondsUnderTheDownMessageUntilItAnswers() throws Exception {
        TestSupport.startClient();
        dashboard();
        // Port 0 lets the system pick a free port, which is read back from the socket.
        ServerSocket silent = new ServerSocket(0);
        int port = silent.getLocalPort();
        // Synchronized, because the taker thread adds while the test thread reads.
        List<Long> polls = Collections.synchronizedList(new ArrayList<>());
        Thread taker = silentServer(silent, polls);
        LicenseServerStandIn back = null;
        try {
            pickServer("http://localhost:" + port);
            waitFor(DashboardTest::messageShown, "the server-down message");
            waitFor(() -> ServerAddressWindow.getInstance().isShowing(), "the address window after repeated failures");
            waitFor(() -> polls.size() >= 3, "three polls");
            // Each gap between poll starts must be between 4 s and 6.5 s. For example, polls at 0,
            // 5000 and 10100 ms give gaps of 5000 and 5100.
            for (int i = 1; i < polls.size(); i++) {
                long gap = polls.get(i) - polls.get(i - 1);
                assertTrue(gap > 4000 && gap < 6500, "polled every 5 s, not after " + gap + " ms");
            }
            // Closing the socket ends the taker's waiting accept with an IOException, and isClosed
            // then ends its loop.
            silent.close();
            taker.join(); // the port is let go once no accept waits on it
            back = LicenseServerStandIn.start(TestSupport.dataDir(), port);
            waitFor(() -> MONITOR.isUp() && !messageShown(), "the message to go when the server answers");
        } finally {
            // close has no effect on a socket that is already closed. This one covers a failure
            // before the close above.
            silent.close();
            restore();
            // back stays null when the test failed before the new server started.
            if (back != null) {
                back.stop();
            }
        }
    }

    /** Takes each connection and drops it unanswered, noting when each burst of them (a poll) began. */
    private static Thread silentServer(ServerSocket silent, List<Long> polls) {
        Thread taker = new Thread(() -> {
            long last = 0;
            while (!silent.isClosed()) {
                // try-with-resources closes each accepted socket at once, so the client never gets
                // an answer.
                try (Socket socket = silent.accept()) {
                    // A connection more than 1.5 s after the previous one starts a new poll. For
                    // example, connections at 0, 200 and 5100 ms count as two polls.
                    if (System.currentTimeMillis() - last > 1500) {
                        polls.add(System.currentTimeMillis());
                    }
                    last = System.currentTimeMillis();
                } catch (IOException ex) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM running if the socket is never closed.
        taker.setDaemon(true);
        taker.start();
        return taker;
    }

    /** Shows the dashboard tab, as a click on it does. */
    private static JDashboard dashboard() throws Exception {
        // The main window has five tabs, and index 0 is the dashboard.
        JTabbedPane tabs = waitForComponent(JTabbedPane.class, pane -> pane.getTabCount() == 5, "the five tabs");
        onEdt(() -> {
            tabs.setSelectedIndex(0);
            return null;
        });
        return waitForComponent(JDashboard.class, dashboard -> true, "the dashboard");
    }

    /** Makes the address current as picking it in the server list does. */
    private static void pickServer(String address) throws Exception {
        TestSupport.useServer(address);
        onEdt(() -> {
            // The refresh runs on the EDT, since it updates Swing components.
            StartClass.getAppletWindow().refresh();
            return null;
        });
    }

    /** Back on the stand-in, with the address window closed by its Cancel. */
    private static void restore() throws Exception {
        TestSupport.startClient();
        ServerAddressWindow window = ServerAddressWindow.getInstance();
        List<AbstractButton> cancel = findAll(window, AbstractButton.class, button -> "Cancel".equals(button.getText()));
        // When the address window has a Cancel button, clicking it closes the window. Otherwise
        // TestSupport.serverAddress is picked again.
        if (cancel.isEmpty()) {
            pickServer(TestSupport.serverAddress());
        } else {
            click(cancel.get(0));
            waitFor(() -> !window.isShowing(), "the address window to close");
        }
        waitFor(() -> MONITOR.isUp() && !messageShown(), "the client back on the stand-in");
    }

    /** On the EDT: the value beside the dashboard's caption tab.dashboard.label.KEY. */
    private static String value(JDashboard dashboard, String key) {
        // The value is a JLabel in the same panel as the caption, at the same y and to its right.
        // The first one found is returned, or null when no caption matches.
        String caption = getText("tab.dashboard.label." + key);
        for (Component panel : dashboard.getComponents()) {
            Component[] labels = panel instanceof Container ? ((Container) panel).getComponents() : new Component[0];
            for (Component label : labels) {
                for (Component other : labels) {
                    if (label instanceof JLabel && caption.equals(((JLabel) label).getText()) && other instanceof JLabel
                            && other.getY() == label.getY() && other.getX() > label.getX()) {
                        return ((JLabel) other).getText();
                    }
                }
            }
        }
        return null;
    }

    /** What the dashboard shows, against the server's own GetServerStatus answer. */
    private static void checkStatus(JDashboard dashboard, String address) throws Exception {
        // The expected values come from the server itself, asked directly outside the client.
        JsonObject status = ask(address, "GetServerStatus").getAsJsonObject();
        // Each pair links a dashboard caption key to a field of the status JSON, for example
        // machine to machineType.
        String[][] expected = {
            {"hostname", "hostname"}, {"username", "username"}, {"port", "port"}, {"version", "version"},
            {"platform", "platform"}, {"machine", "machineType"}, {"usersLogged", "users"}, {"featuresNo", "licenses"},
            {"hal", "isHalEnabled"}, {"extendedLog", "isExtLogEnabled"},
        };
        for (String[] pair : expected) {
            String text = status.get(pair[1]).getAsString();
            // Fields starting with is are booleans, shown as the caption's enabled or disabled
            // text. For example, isHalEnabled true shows tab.dashboard.text.hal.enabled.
            if (pair[1].startsWith("is")) {
                text = getText("tab.dashboard.text." + pair[0] + (Boolean.parseBoolean(text) ? ".enabled" : ".disabled"));
            }
            assertEquals(text, onEdt(() -> value(dashboard, pair[0])), pair[0]);
        }
        // The stand-ins run for less than an hour: minutes alone, without days or hours.
        int minutes = status.get("uptime").getAsInt() / 60;
        String unit = getText("tab.dashboard.text.uptime.minutes");
        String uptime = onEdt(() -> value(dashboard, "uptime"));
        // Minutes are seconds divided by 60, so 185 s gives 3. The dashboard may show one less, 2,
        // because its status was read before this one.
        assertTrue(minutes < 60 && (uptime.equals(minutes + unit) || uptime.equals((minutes - 1) + unit)), uptime);

        JList<?> ips = waitForComponent(JList.class, dashboard::isAncestorOf, "the IP list");
        List<String> addresses = new ArrayList<>();
        // The list shows each IP indented by three spaces.
        status.getAsJsonArray("ipAddresses").forEach(ip -> addresses.add("   " + ip.getAsString()));
        assertEquals(addresses, onEdt(() -> IntStream.range(0, ips.getModel().getSize())
                .mapToObj(i -> ips.getModel().getElementAt(i).toString()).collect(Collectors.toList())));
    }

    /**
     * Waits until the chart on the statistics tab shows, in the series of the fields, each sample
     * of the server's request up to the chart's newest.
     */
    private static void checkChart(JTabbedPane statistics, int tab, String request, String... fields) throws Exception {
        onEdt(() -> {
            statistics.setSelectedIndex(tab);
            return null;
        });
        waitFor(() -> {
            try {
                XYPlot plot = findAll(statistics, ChartPanel.class, panel -> true).get(0).getChart().getXYPlot();
                for (String field : fields) {
                    String name = JChart.getFieldNameAsLabel(field);
                    // The dataReceived and dataSent series are in dataset 1 and the others in
                    // dataset 0. Each series is found by the label JChart makes from the field
                    // name.
                    TimeSeries series = ((TimeSeriesCollection) plot.getDataset(field.startsWith("data") ? 1 : 0)).getSeries(name);
                    // An empty series means the chart has not been filled yet, so the wait goes
                    // on.
                    if (series.isEmpty()) {
                        return false;
                    }
                    // newest is the chart's last second, in seconds. Samples newer than it are
                    // skipped, since the chart has not fetched them yet.
                    long newest = series.getTimePeriod(series.getItemCount() - 1).getFirstMillisecond() / 1000;
                    for (JsonElement sample : ask(TestSupport.serverAddress(), request + "&lastUpdateTime=0").getAsJsonArray()) {
                        long timestamp = sample.getAsJsonObject().get("timestamp").getAsLong();
                        // Samples are matched to chart items by their second, because timestamps
                        // are given in seconds.
                        Number value = series.getValue(new Second(new Date(timestamp * 1000)));
                        // A missing item, or a value that differs when compared as a float, fails
                        // this round of the wait.
                        if (timestamp <= newest && (value == null || value.floatValue() != sample.getAsJsonObject().get(field).getAsFloat())) {
                            return false;
                        }
                    }
                }
                return true;
            } catch (Exception ex) {
                // Checked exceptions from the request are wrapped, because the waitFor condition
                // cannot throw them.
                throw new IllegalStateException(ex);
            }
        }, "the " + request + " samples in the chart");
    }

    /** The glass pane over the main window paints a message (red text), not only its busy indicator. */
    private static boolean messageShown() {
        JGlassPane pane = JGlassPane.getInstance();
        // A glass pane that is not showing displays no message.
        if (!pane.isShowing()) {
            return false;
        }
        BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // The pane paints into an image of its own size, and every pixel is then scanned.
        pane.paint(image.createGraphics());
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            // A pixel counts as red when its red channel exceeds its green channel by more than 60
            // of 255, for example red 200 and green 40.
            if (((rgb >> 16) & 255) - ((rgb >> 8) & 255) > 60) {
                return true;
            }
        }
        return false;
    }

    /** The server's own answer, read directly. */
    private static JsonElement ask(String address, String request) throws IOException {
        // The request goes in the json query parameter, for example address?json=GetServerStatus,
        // and the body is parsed as UTF-8 JSON.
        try (InputStream in = new URL(address + "?json=" + request).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The server's uptime in seconds, -1 when it doesn't answer. */
    private static int uptime(String address) {
        try {
            return ask(address, "GetServerStatus").getAsJsonObject().get("uptime").getAsInt();
        } catch (IOException ex) {
            return -1;
        }
    }

    /** A stand-in on a copy of the data, of version 9.9.9 and with HAL and the extended log on. */
    private static LicenseServerStandIn otherVersionStandIn() throws Exception {
        // Working on a copy leaves the data folder the other tests use unchanged.
        Path dir = TestSupport.copyOf(TestSupport.dataDir());
        JsonObject state = JsonParser.parseString(Files.readString(dir.resolve("state.json"))).getAsJsonObject();
        state.addProperty("version", "9.9.9");
        Files.writeString(dir.resolve("state.json"), state.toString());
        // Existing HAL_SERVER1 and USAGE_LEVEL lines are emptied in multiline mode, so the lines
        // appended next are their only definitions.
        String config = Files.readString(dir.resolve("licserver.cfg")).replaceAll("(?m)^\\s*(HAL_SERVER1|USAGE_LEVEL)\\s*=.*$", "");
        Files.writeString(dir.resolve("licserver.cfg"), config + "\nHAL_SERVER1 = backup-host:6200\nUSAGE_LEVEL = extended\n");
        // Port 0 lets the new server take a free port, which getPort reads later.
        return LicenseServerStandIn.start(dir, 0);
    }
}
