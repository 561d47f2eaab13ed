package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers strings: each string added gets the next index and keeps it. The strings live in one
 * file, each as its length and its UTF-8 bytes in index order; it is read when the dictionary is
 * created and the strings added since are appended on {@link #wakeUp(boolean) wakeUp(false)} and
 * on {@link #dispose()}.
 */
public class Dictionary implements IDisposable {

    private static final Logger log = Logger.getLogger(Dictionary.class);

    private final FileStorage file;
    private final List<String> strings = new ArrayList<String>();
    private final Map<String, Integer> indexes = new HashMap<String, Integer>();
    /**
     * Number of strings that the file holds.
     */
    private int written;
    private boolean disposed;
    /**
     * A failure to read the file, handed to the next wakeUp(true); the dictionary starts empty.
     */
    private IOException loadError;

    public Dictionary(File file) {
        this.file = FileStorage.create(file.toPath());
        try {
            load();
        } catch (IOException e) {
            log.error("Dictionary " + file + " is malformed", e);
            strings.clear();
            indexes.clear();
            loadError = e;
        }
    }

    private void load() throws IOException {
        byte[] content = file.read();
        if (content == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        while (in.available() > 0) {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            String s = new String(b, StandardCharsets.UTF_8);
            indexes.put(s, strings.size());
            strings.add(s);
        }
        written = strings.size();
    }

    /**
     * @return the index of the string, the same for every call with an equal string
     */
    public synchronized int add(String s) {
        checkNotDisposed();
        Integer ix = indexes.get(s);
        if (ix == null) {
            ix = strings.size();
            indexes.put(s, ix);
            strings.add(s);
        }
        return ix;
    }

    public synchronized String get(int index) {
        checkNotDisposed();
        return strings.get(index);
    }

    /**
     * wakeUp(true) reports a failed read of the file once; wakeUp(false) writes the strings added
     * since the last write and does nothing once disposed.
     */
    public synchronized void wakeUp(boolean wakeup) throws IOException {
        if (wakeup) {
            checkNotDisposed();
            if (loadError != null) {
                IOException e = loadError;
                loadError = null;
                throw e;
            }
        } else if (!disposed) {
            write();
        }
    }

    private void write() throws IOException {
        if (written == strings.size()) {
            return;
        }
        // Nothing of the file is kept, also after a failed read: it is written from the start.
        if (written == 0) {
            file.delete();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : strings.subList(written, strings.size())) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
        out.close();
        file.append(bytes.toByteArray());
        written = strings.size();
    }

    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        try {
            write();
        } catch (IOException e) {
            log.error("Cannot write dictionary " + file, e);
        }
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new AlreadyDisposedException("Dictionary " + file + " is disposed");
        }
    }
}
