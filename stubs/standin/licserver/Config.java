// Stand-in for the license server that the client administers, which can't be had here.
// This class reads and rewrites the server's "KEY = VALUE" configuration file.
package standin.licserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The lines of a config file: "KEY = VALUE" lines, '#' comments and anything else, kept in order. */
final class Config {
    private List<String> lines;

    private Config(List<String> lines) {
        this.lines = lines;
    }

    /** Reads the file; a missing file gives an empty config. */
    static Config read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new Config(new ArrayList<>());
        return new Config(new ArrayList<>(Files.readString(file, StandardCharsets.UTF_8).lines().toList()));
    }

    void write(Path file) throws IOException {
        Files.writeString(file, lines.isEmpty() ? "" : String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /** The key of a "KEY = VALUE" line, or null for comments, blank and other lines. */
    private static String keyOf(String line) {
        String t = line.trim();
        int eq = t.indexOf('=');
        if (t.isEmpty() || t.startsWith("#") || eq <= 0) return null;
        return t.substring(0, eq).trim();
    }

    /** All values of the key, in file order. */
    List<String> values(String key) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            if (key.equals(keyOf(line))) out.add(line.substring(line.indexOf('=') + 1).trim());
        }
        return out;
    }

    /** The first value of the key, or def when the key is absent. */
    String get(String key, String def) {
        List<String> v = values(key);
        return v.isEmpty() ? def : v.get(0);
    }

    /** Whether the key is present with a non-empty value. */
    boolean isSet(String key) {
        return !get(key, "").isEmpty();
    }

    /**
     * Replaces the key's lines by one "KEY = value" line per value, where the first old line was;
     * a new key goes at the end; an empty list removes the key.
     */
    void put(String key, List<String> newValues) {
        List<String> out = new ArrayList<>();
        boolean placed = false;
        for (String line : lines) {
            if (!key.equals(keyOf(line))) {
                out.add(line);
            } else if (!placed) {
                for (String v : newValues) out.add(key + " = " + v);
                placed = true;
            }
        }
        if (!placed) for (String v : newValues) out.add(key + " = " + v);
        lines = out;
    }
}
