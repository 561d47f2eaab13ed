package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * One file that is read and written whole (or appended to). Folders above it are created on the
 * first write.
 */
public class FileStorage {

    private final Path path;

    private FileStorage(Path path) {
        this.path = path;
    }

    public static FileStorage create(Path path) {
        return new FileStorage(path);
    }

    /**
     * @return the content of the file, or null if there is no file
     */
    byte[] read() throws IOException {
        return Files.exists(path) ? Files.readAllBytes(path) : null;
    }

    void write(byte[] content) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.write(path, content);
    }

    void append(byte[] content) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.write(path, content, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    void delete() throws IOException {
        Files.deleteIfExists(path);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
