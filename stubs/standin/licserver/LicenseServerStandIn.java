// Stand-in for the license server that the client administers, which can't be had here.
// A small HTTP server answering the client's "?json=<Request>" calls from a data folder
// (licserver.cfg, state.json, license files), so that the client can be tried and tested.
package standin.licserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LicenseServerStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final int MAX_SAMPLES = 10_000;

    private final Path dataDir;
    private final HttpServer server;
    private final Thread sampler;
    private volatile boolean running = true;

    // Everything below is guarded by "this".
    private Config config;              // the config in effect (read at start and on RestartServer)
    private JsonObject state;           // state.json
    private long startedMillis;
    private long lastSampleMillis;
    private long bytesReceived, bytesSent, connections;   // since the previous sample
    private final List<JsonObject> networkSamples = new ArrayList<>();
    private final List<JsonObject> usageSamples = new ArrayList<>();

    private LicenseServerStandIn(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        load();
        lastSampleMillis = startedMillis;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        sampler = new Thread(this::sampleLoop, "licserver-standin-sampler");
        sampler.setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
        int port = Integer.parseInt(Config.read(dir.resolve("licserver.cfg")).get("TCP_LISTEN_PORT", "6200"));
        LicenseServerStandIn s = start(dir, port);
        System.out.println("License server stand-in listening on port " + s.getPort()
                + " (all addresses), data folder " + s.dataDir);
    }

    /** Starts in-process; port 0 picks a free port. */
    public static LicenseServerStandIn start(Path dataDir, int port) throws IOException {
        LicenseServerStandIn s = new LicenseServerStandIn(dataDir, port);
        s.server.start();
        s.sampler.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        sampler.interrupt();
        server.stop(0);
    }

    // ---- data folder -------------------------------------------------------------------------

    private synchronized void load() throws IOException {
        Config cfg = Config.read(dataDir.resolve("licserver.cfg"));
        Path file = dataDir.resolve("state.json");
        JsonObject st = Files.isRegularFile(file)
                ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        for (String name : new String[] {"features", "users", "reservations"}) {
            if (!(st.get(name) instanceof JsonArray)) st.add(name, new JsonArray());
        }
        config = cfg;
        state = st;
        startedMillis = System.currentTimeMillis();
    }

    private void saveState() throws IOException {
        Files.writeString(dataDir.resolve("state.json"), PRETTY.toJson(state) + "\n", StandardCharsets.UTF_8);
    }

    private Path file(String name) {
        return dataDir.resolve(name).normalize();
    }

    private static String readText(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }

    private static void append(Path file, String line) throws IOException {
        Files.writeString(file, line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String str(JsonObject o, String name, String def) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    private int intOf(JsonObject o, String name, int def) {
        try {
            return Integer.parseInt(str(o, name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private JsonArray arr(String name) {
        return state.getAsJsonArray(name);
    }

    /** Sum of usedLicenses of the users of the feature (or of all users when feature is null). */
    private int used(String feature) {
        int sum = 0;
        for (JsonElement u : arr("users")) {
            JsonObject user = u.getAsJsonObject();
            if (feature == null || feature.equals(str(user, "feature", null))) sum += intOf(user, "usedLicenses", 0);
        }
        return sum;
    }

    // ---- sampling ----------------------------------------------------------------------------

    private void sampleLoop() {
        while (running) {
            sample();
            int seconds;
            synchronized (this) {
                seconds = Math.max(1, intOf(state, "sampleIntervalSeconds", 60));
            }
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void sample() {
        long now = System.currentTimeMillis();
        double seconds = Math.max(1, now - lastSampleMillis) / 1000.0;
        int timestamp = (int) (now / 1000);
        JsonObject net = new JsonObject();
        net.addProperty("timestamp", timestamp);
        net.addProperty("dataReceived", (float) (bytesReceived / 1024.0 / seconds));
        net.addProperty("dataSent", (float) (bytesSent / 1024.0 / seconds));
        net.addProperty("connections", (int) connections);
        net.addProperty("users", arr("users").size());
        addSample(networkSamples, net);

        int used = used(null), denials = 0;
        for (JsonElement f : arr("features")) {
            JsonObject feature = f.getAsJsonObject();
            int total = intOf(feature, "total", -1);
            if (total >= 0) denials += Math.max(0, used(str(feature, "feature", "")) - total);
        }
        JsonObject usage = new JsonObject();
        usage.addProperty("timestamp", timestamp);
        usage.addProperty("used", used);
        usage.addProperty("denials", denials);
        addSample(usageSamples, usage);
        if (config.isSet("USAGE_DATABASE")) {
            try {
                append(file(config.get("USAGE_DATABASE", "")), timestamp + "," + used + "," + denials);
            } catch (IOException e) {
                System.err.println("licserver stand-in: cannot write usage database: " + e);
            }
        }
        bytesReceived = bytesSent = connections = 0;
        lastSampleMillis = now;
    }

    private static void addSample(List<JsonObject> samples, JsonObject sample) {
        samples.add(sample);
        if (samples.size() > MAX_SAMPLES) samples.remove(0);
    }

    private static JsonArray samplesSince(List<JsonObject> samples, Map<String, String> q) {
        long last = Long.parseLong(q.getOrDefault("lastUpdateTime", "0").trim());
        long from = q.containsKey("timeInterval")
                ? System.currentTimeMillis() / 1000 - Long.parseLong(q.get("timeInterval").trim())
                : Long.MIN_VALUE;
        JsonArray out = new JsonArray();
        for (JsonObject s : samples) {
            long t = s.get("timestamp").getAsLong();
            if (t > last && t >= from) out.add(s.deepCopy());
        }
        return out;
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        if (!running) {     // shutting down: no more answers
            ex.close();
            return;
        }
        String request = "";
        try {
            String rawQuery = ex.getRequestURI().getRawQuery();
            byte[] bodyBytes = ex.getRequestBody().readAllBytes();
            Map<String, String> query = parseQuery(rawQuery);
            request = query.getOrDefault("json", "");
            int status = 200;
            byte[] reply = new byte[0];
            synchronized (this) {
                bytesReceived += (rawQuery == null ? 0 : rawQuery.getBytes(StandardCharsets.UTF_8).length)
                        + bodyBytes.length;
                connections++;
                try {
                    append(file(config.get("LOG_FILE", "licserver.log")), LocalDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " "
                            + (request.isEmpty() ? "-" : request) + " " + ex.getRemoteAddress().getAddress().getHostAddress());
                } catch (IOException e) {
                    System.err.println("licserver stand-in: cannot write log: " + e);
                }
                try {
                    JsonElement answer = answer(request, query, new String(bodyBytes, StandardCharsets.UTF_8));
                    if (answer == null) status = 400;
                    else if (!answer.isJsonNull()) reply = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                } catch (IllegalArgumentException | IllegalStateException | JsonParseException
                         | NullPointerException e) {
                    status = 400;   // missing or malformed parameters
                } catch (IOException e) {
                    System.err.println("licserver stand-in: " + request + ": " + e);
                    status = 500;
                }
                bytesSent += reply.length;
            }
            if (reply.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            }
        } finally {
            ex.close();
        }
        if (request.equals("RestartServer")) {
            try {
                load();
            } catch (IOException | RuntimeException e) {
                System.err.println("licserver stand-in: restart failed, keeping the old data: " + e);
            }
        } else if (request.equals("ShutdownServer")) {
            running = false;
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    // stop anyway
                }
                stop();
            }, "licserver-standin-shutdown");
            t.start();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            q.put(name, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The JSON of a "name=<JSON>" body (not URL-encoded). */
    private static JsonElement bodyJson(String body) {
        int eq = body.indexOf('=');
        if (eq < 0) throw new IllegalArgumentException("body must be name=<JSON>");
        return JsonParser.parseString(body.substring(eq + 1));
    }

    /** The reply: JsonNull for an empty body, null for an unknown request. Called holding "this". */
    private JsonElement answer(String request, Map<String, String> q, String body) throws IOException {
        switch (request) {
            case "GetServerStatus": return serverStatus();
            case "GetHostids": return hostids();
            case "GetFeatures": {
                JsonArray out = new JsonArray();
                for (JsonElement f : arr("features")) {
                    JsonObject feature = f.getAsJsonObject().deepCopy();
                    feature.addProperty("used", used(str(feature, "feature", "")));
                    out.add(feature);
                }
                return out;
            }
            case "GetUsers": return arr("users").deepCopy();
            case "GetReservations": return arr("reservations").deepCopy();
            case "RemoveUser": {
                long uid = Long.parseLong(q.get("uid").trim());
                JsonArray users = arr("users");
                for (int i = 0; i < users.size(); i++) {
                    JsonElement id = users.get(i).getAsJsonObject().get("uid");
                    if (id != null && id.isJsonPrimitive() && id.getAsString().trim().equals(Long.toString(uid))) {
                        users.remove(i);
                        saveState();
                        return new JsonPrimitive("User removed");
                    }
                }
                return new JsonPrimitive("User not found");
            }
            case "GetNetworkStatistics": return samplesSince(networkSamples, q);
            case "GetLicenseUsage": return samplesSince(usageSamples, q);
            case "AreCredentialsValid": {
                List<String> pw = config.values("REMOTE_ACCESS_PASSWORD");
                return new JsonPrimitive(!pw.isEmpty() && sha1Hex(pw.get(0)).equals(q.getOrDefault("checksum", "")));
            }
            case "RestartServer":
            case "ShutdownServer":
                return JsonNull.INSTANCE;   // the work is done in handle(), after the reply
            case "GetConfigFile": return content(dataDir.resolve("licserver.cfg"));
            case "SetConfigFile":
                Files.writeString(dataDir.resolve("licserver.cfg"), bodyJson(body).getAsString(), StandardCharsets.UTF_8);
                return new JsonPrimitive(true);
            case "ReadSettings": {
                Config cfg = Config.read(dataDir.resolve("licserver.cfg"));
                JsonObject out = new JsonObject();
                for (JsonElement key : bodyJson(body).getAsJsonArray()) {
                    List<String> values = cfg.values(key.getAsString());
                    if (!values.isEmpty()) out.add(key.getAsString(), GSON.toJsonTree(values));
                }
                return out;
            }
            case "SaveSettings": {
                Path file = dataDir.resolve("licserver.cfg");
                Config cfg = Config.read(file);
                for (Map.Entry<String, JsonElement> e : bodyJson(body).getAsJsonObject().entrySet()) {
                    List<String> values = new ArrayList<>();
                    for (JsonElement v : e.getValue().getAsJsonArray()) values.add(v.getAsString());
                    cfg.put(e.getKey(), values);
                }
                cfg.write(file);
                return new JsonPrimitive(true);
            }
            case "RemoveLicenseFile": {
                Path f = file(bodyJson(body).getAsString());
                return new JsonPrimitive(f.startsWith(dataDir) && Files.isRegularFile(f) && Files.deleteIfExists(f));
            }
            case "GetPPUDatabase":
                return config.isSet("USAGE_DATABASE") ? content(file(config.get("USAGE_DATABASE", "")))
                        : content(null);
            case "GetLogFile": return content(file(config.get("LOG_FILE", "licserver.log")));
            default: return null;
        }
    }

    private static JsonObject content(Path file) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("content", file == null ? "" : readText(file));
        return o;
    }

    private JsonObject serverStatus() throws IOException {
        JsonObject o = new JsonObject();
        JsonArray ips = new JsonArray();
        for (NetworkInterface ni : upInterfaces()) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) ips.add(address(a));
        }
        o.add("ipAddresses", ips);
        o.addProperty("hostname", hostname());
        o.addProperty("port", Integer.valueOf(getPort()));
        o.addProperty("uptime", (int) ((System.currentTimeMillis() - startedMillis) / 1000));
        o.addProperty("isHalEnabled", config.isSet("HAL_SERVER1"));
        o.addProperty("users", arr("users").size());
        o.addProperty("licenses", arr("features").size());
        o.addProperty("version", str(state, "version", ""));
        o.addProperty("platform", System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        o.addProperty("machineType", str(state, "machineType", ""));
        o.addProperty("isExtLogEnabled", config.get("USAGE_LEVEL", "").equalsIgnoreCase("extended"));
        o.addProperty("username", System.getProperty("user.name"));
        return o;
    }

    private static JsonArray hostids() throws IOException {
        JsonArray out = new JsonArray();
        out.add(hostid("Hostname", "Host name", hostname()));
        out.add(hostid("Username", "User name", System.getProperty("user.name")));
        for (NetworkInterface ni : upInterfaces()) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                out.add(hostid("IPAddress", ni.getDisplayName(), address(a)));
            }
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder hex = new StringBuilder();
                for (byte b : mac) hex.append(String.format("%02X", b));
                out.add(hostid("Ethernet", ni.getDisplayName(), hex.toString()));
            }
        }
        return out;
    }

    private static JsonObject hostid(String type, String description, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("description", description);
        o.addProperty("value", value);
        return o;
    }

    private static List<NetworkInterface> upInterfaces() throws IOException {
        List<NetworkInterface> up = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp()) up.add(ni);
        }
        return up;
    }

    /** The textual address without an IPv6 scope suffix. */
    private static String address(InetAddress a) {
        String s = a.getHostAddress();
        int pct = s.indexOf('%');
        return pct < 0 ? s : s.substring(0, pct);
    }

    private static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
