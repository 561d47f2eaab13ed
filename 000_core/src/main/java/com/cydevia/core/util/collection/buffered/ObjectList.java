package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list of Serializable items kept in two files: the data file holds the items in Java
 * serialization one after another, the index file holds for each item the offset where it ends in
 * the data file (8 bytes each). The files are read on {@link #wakeup()} (or the first use); the
 * items are then held in memory in serialized form, and {@link #sleep()} writes what changed since
 * the last write: items added at the end are appended, any other change writes both files anew.
 */
public class ObjectList<E> extends AbstractList<E> implements RandomAccess {

    private final RAFStorageFactory index;
    private final RAFStorageFactory data;
    /**
     * The serialized items; null until the files are read.
     */
    private List<byte[]> items;
    /**
     * Number of items that the files hold.
     */
    private int written;
    /**
     * True when the files no longer hold a prefix of the items and must be written anew.
     */
    private boolean rewrite;

    public ObjectList(RAFStorageFactory index, RAFStorageFactory data) {
        this.index = index;
        this.data = data;
    }

    /**
     * Reads the files unless they are read already.
     */
    public synchronized void wakeup() throws IOException {
        if (items != null) {
            return;
        }
        List<byte[]> read = new ArrayList<byte[]>();
        RandomAccessFile ix = index.open();
        try {
            RandomAccessFile d = data.open();
            try {
                long start = 0;
                long count = ix.length() / Long.BYTES;
                for (long i = 0; i < count; i++) {
                    long end = ix.readLong();
                    if (end < start || end > d.length()) {
                        throw new IOException("Malformed list files " + index + ", " + data);
                    }
                    byte[] b = new byte[(int) (end - start)];
                    d.readFully(b);
                    read.add(b);
                    start = end;
                }
            } finally {
                d.close();
            }
        } finally {
            ix.close();
        }
        items = read;
        written = read.size();
        rewrite = false;
    }

    /**
     * Writes the changes since the last write to the files.
     *
     * @throws UncheckedIOException if the files cannot be written
     */
    public synchronized void sleep() {
        if (items == null || (!rewrite && written == items.size())) {
            return;
        }
        try {
            RandomAccessFile ix = index.open();
            try {
                RandomAccessFile d = data.open();
                try {
                    if (rewrite) {
                        ix.setLength(0);
                        d.setLength(0);
                        written = 0;
                    }
                    long end = 0;
                    if (written > 0) {
                        ix.seek((long) (written - 1) * Long.BYTES);
                        end = ix.readLong();
                    }
                    d.seek(end);
                    for (byte[] b : items.subList(written, items.size())) {
                        d.write(b);
                        end += b.length;
                        ix.writeLong(end);
                    }
                    ix.setLength((long) items.size() * Long.BYTES);
                    d.setLength(end);
                } finally {
                    d.close();
                }
            } finally {
                ix.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write list files " + index + ", " + data, e);
        }
        written = items.size();
        rewrite = false;
    }

    private List<byte[]> items() {
        try {
            wakeup();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized E get(int i) {
        try {
            return (E) IObjectSerializer.DEFAULT.deserialize(items().get(i));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read item " + i + " of " + data, e);
        }
    }

    @Override
    public synchronized int size() {
        return items().size();
    }

    @Override
    public synchronized void add(int i, E element) {
        byte[] b;
        try {
            b = IObjectSerializer.DEFAULT.serialize(element);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + element, e);
        }
        List<byte[]> list = items();
        if (i < written) {
            rewrite = true;
        }
        list.add(i, b);
        modCount++;
    }

    @Override
    public synchronized void clear() {
        items().clear();
        rewrite = true;
        modCount++;
    }
}
