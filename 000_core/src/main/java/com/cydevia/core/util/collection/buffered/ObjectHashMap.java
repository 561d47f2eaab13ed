package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map kept in a file in its own folder. Keys and values are held in their serialized form, so a
 * value read from the map is a copy and a change to it reaches the map only when it is put again.
 * The file (the file version, the entry count, then each key and value as length and bytes) is
 * read when the map is created and written again on {@link #sleep()} and {@link #dispose()} when
 * the map changed.
 */
public class ObjectHashMap extends AbstractMap<Object, Object> implements IDisposable {

    private static final Logger log = Logger.getLogger(ObjectHashMap.class);

    private final FileStorage file;
    private final IObjectSerializer keySerializer;
    private final IObjectSerializer valueSerializer;
    private final int fileVersion;
    /**
     * Key, mapped to its serialized key and serialized value.
     */
    private final Map<Object, byte[][]> entries = new HashMap<Object, byte[][]>();
    private boolean dirty;
    private boolean disposed;
    /**
     * A failure to read the file, handed to the next wakeup; the map starts empty.
     */
    private IllegalStateException loadError;

    /**
     * @param dir the folder of the map; the file in it is named after it, e.g. dir/dir.data
     * @param keySize tuning value that the callers pass as 0; not used by this form
     * @param valueSize tuning value that the callers pass as 0; not used by this form
     * @param fileVersion written into the file; a file of another version is not read
     * @param option tuning flag; not used by this form
     */
    public ObjectHashMap(File dir, int keySize, int valueSize, IObjectSerializer keySerializer,
            IObjectSerializer valueSerializer, int fileVersion, boolean option) {
        this(dir, keySize, valueSize, keySerializer, valueSerializer, fileVersion, option, false);
    }

    /**
     * Like the 7-argument form; option2 is one more tuning flag not used by this form.
     */
    public ObjectHashMap(File dir, int keySize, int valueSize, IObjectSerializer keySerializer,
            IObjectSerializer valueSerializer, int fileVersion, boolean option, boolean option2) {
        this.file = FileStorage.create(new File(dir, dir.getName() + ".data").toPath());
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.fileVersion = fileVersion;
        try {
            load();
        } catch (Exception e) {
            log.error("Map " + file + " is malformed", e);
            entries.clear();
            // The broken file is replaced on the next write.
            dirty = true;
            loadError = new IllegalStateException("Map " + file + " is malformed", e);
        }
    }

    private void load() throws IOException, ClassNotFoundException {
        byte[] content = file.read();
        if (content == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        int version = in.readInt();
        if (version != fileVersion) {
            throw new IOException("File version " + version + ", expected " + fileVersion);
        }
        for (int n = in.readInt(); n > 0; n--) {
            byte[] k = readBlock(in);
            byte[] v = readBlock(in);
            entries.put(k.length == 0 ? null : keySerializer.deserialize(k), new byte[][] { k, v });
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /**
     * @return this map, synchronized on this map
     */
    public SynchronizedMap<Object, Object> synchronizedMap() {
        return new SynchronizedMap<Object, Object>(this);
    }

    /**
     * Reports, once, that the file could not be read.
     *
     * @throws IllegalStateException if the file was malformed
     * @throws AlreadyDisposedException after dispose
     */
    public synchronized void wakeup() throws IOException {
        checkNotDisposed();
        if (loadError != null) {
            IllegalStateException e = loadError;
            loadError = null;
            throw e;
        }
    }

    /**
     * Writes the file if the map changed; does nothing once disposed.
     */
    public synchronized void sleep() throws IOException {
        if (!disposed) {
            write();
        }
    }

    private void write() throws IOException {
        if (!dirty) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(fileVersion);
        out.writeInt(entries.size());
        for (byte[][] entry : entries.values()) {
            out.writeInt(entry[0].length);
            out.write(entry[0]);
            out.writeInt(entry[1].length);
            out.write(entry[1]);
        }
        out.close();
        file.write(bytes.toByteArray());
        dirty = false;
    }

    /**
     * Writes the file if the map changed; later use raises AlreadyDisposedException.
     */
    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        try {
            write();
        } catch (IOException e) {
            log.error("Cannot write map " + file, e);
        }
        disposed = true;
        entries.clear();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new AlreadyDisposedException("Map " + file + " is disposed");
        }
    }

    private Object value(byte[][] entry) {
        if (entry == null || entry[1].length == 0) {
            return null;
        }
        try {
            return valueSerializer.deserialize(entry[1]);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read a value of map " + file, e);
        }
    }

    @Override
    public synchronized Object get(Object key) {
        checkNotDisposed();
        return value(entries.get(key));
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        checkNotDisposed();
        return entries.containsKey(key);
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        checkNotDisposed();
        byte[][] entry;
        try {
            entry = new byte[][] { keySerializer.serialize(key), valueSerializer.serialize(value) };
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write to map " + file, e);
        }
        dirty = true;
        return value(entries.put(key, entry));
    }

    @Override
    public synchronized Object remove(Object key) {
        checkNotDisposed();
        if (!entries.containsKey(key)) {
            return null;
        }
        dirty = true;
        return value(entries.remove(key));
    }

    @Override
    public synchronized int size() {
        checkNotDisposed();
        return entries.size();
    }

    @Override
    public synchronized void clear() {
        checkNotDisposed();
        entries.clear();
        dirty = true;
    }

    /**
     * Iterates over the keys present when the iterator is made; values are read when asked for.
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return new AbstractSet<Map.Entry<Object, Object>>() {
            @Override
            public int size() {
                return ObjectHashMap.this.size();
            }

            @Override
            public Iterator<Map.Entry<Object, Object>> iterator() {
                final Iterator<Object> keys;
                synchronized (ObjectHashMap.this) {
                    checkNotDisposed();
                    keys = new ArrayList<Object>(entries.keySet()).iterator();
                }
                return new Iterator<Map.Entry<Object, Object>>() {
                    private Object current;

                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    public Map.Entry<Object, Object> next() {
                        final Object key = current = keys.next();
                        return new Map.Entry<Object, Object>() {
                            public Object getKey() {
                                return key;
                            }

                            public Object getValue() {
                                return get(key);
                            }

                            public Object setValue(Object value) {
                                return put(key, value);
                            }
                        };
                    }

                    public void remove() {
                        ObjectHashMap.this.remove(current);
                    }
                };
            }
        };
    }
}
