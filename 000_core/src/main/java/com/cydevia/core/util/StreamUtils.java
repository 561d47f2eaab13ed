package com.cydevia.core.util;

import com.cydevia.core.util.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and file helpers.
 */
public final class StreamUtils {

    private static final Logger log = Logger.getLogger(StreamUtils.class);

    private StreamUtils() {
    }

    /**
     * Reads the stream to its end and closes it, also when reading fails.
     */
    public static byte[] suckStreamThenClose(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * Closes the given object; null is ignored and a failure is only logged.
     */
    public static void safeClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            log.warn("Unable to close " + c, e);
        }
    }

    /**
     * Deletes the file, or the folder with everything in it. A missing file is ignored.
     */
    public static void recursiveDelete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        f.delete();
    }
}
