package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A stream that keeps what it has read, so that {@link #restart()} can replay it from the start;
 * reading past the kept bytes goes on in the underlying stream.
 */
public class RestartableInputStream extends InputStream {

    private final InputStream in;
    private byte[] buf = new byte[1024];
    /**
     * Number of bytes kept in buf.
     */
    private int count;
    /**
     * Position of the next byte to read.
     */
    private int pos;

    public RestartableInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * The next read starts again at the first byte.
     */
    public void restart() {
        pos = 0;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos < count) {
            int n = Math.min(len, count - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            if (count + n > buf.length) {
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
            }
            System.arraycopy(b, off, buf, count, n);
            count += n;
            pos = count;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
