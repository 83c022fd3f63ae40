/*
 * A file sent by the server as {"content": ...}.
 */
package com.pelvavel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JsonFile {

    private String content;

    public String getContent() {
        return content;
    }

    /**
     * Writes the content to a new temporary file and returns it.
     */
    public File createTempFile() throws IOException {
        File file = File.createTempFile("licserver", ".tmp");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
