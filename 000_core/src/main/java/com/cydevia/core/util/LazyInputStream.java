package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that opens the underlying stream only when it is first read.
 */
public class LazyInputStream extends InputStream {

    /**
     * Opens the underlying stream.
     */
    public interface IInputStreamCreator {
        InputStream createInputStream() throws IOException;
    }

    private final IInputStreamCreator creator;
    private InputStream in;

    public LazyInputStream(IInputStreamCreator creator) {
        this.creator = creator;
    }

    private InputStream getStream() throws IOException {
        if (in == null) {
            in = creator.createInputStream();
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        return getStream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return getStream().read(b, off, len);
    }

    /**
     * Closes the underlying stream if it was opened.
     */
    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
