package com.cydevia.core.util.collection.buffered;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens one file for random access; the folder above it is created when needed.
 */
public class RAFStorageFactory {

    private final File file;

    /**
     * @param sizeHint tuning value of the callers (2, 4 or 5); not used by this form
     * @param file the file
     * @param cacheHint tuning value of the callers (0); not used by this form
     */
    public RAFStorageFactory(int sizeHint, File file, int cacheHint) {
        this.file = file;
    }

    RandomAccessFile open() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        return new RandomAccessFile(file, "rw");
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
