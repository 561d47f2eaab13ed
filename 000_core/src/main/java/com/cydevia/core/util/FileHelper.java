package com.cydevia.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reading and writing whole files as UTF-8 text.
 */
public final class FileHelper {

    private FileHelper() {
    }

    public static String readToString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the content of the file with the text; missing parent folders are created.
     */
    public static void writeString(File file, String text) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
