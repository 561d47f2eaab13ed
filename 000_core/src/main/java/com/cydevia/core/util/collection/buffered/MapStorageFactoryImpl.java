/*
 * Loads, saves and deletes one whole map as a single Java-serialized object in a FileStorage, and
 * PersistentMapImpl uses it for all three. Loading deserializes the stored bytes, and saving
 * serializes the given map into a byte array that is written in one call.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a whole map in a {@link FileStorage} in Java serialization, so keys and values must be
 * Serializable.
 */
public class MapStorageFactoryImpl {

    private final FileStorage storage;

    public MapStorageFactoryImpl(FileStorage storage) {
        this.storage = storage;
    }

    /**
     * @return the stored map, empty if nothing is stored
     */
    @SuppressWarnings("unchecked")
    <K, V> Map<K, V> load() throws IOException {
        byte[] content = storage.read();
        // Null from the storage gives a new empty HashMap, so a map that was never saved loads as
        // empty instead of failing.
        if (content == null) {
            return new HashMap<K, V>();
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content));
        try {
            // Only the cast to Map is checked here; wrong key or value types show only when an
            // element is used.
            return (Map<K, V>) in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapping the missing-class case lets callers handle a single checked IOException.
            throw new IOException("Cannot read " + storage, e);
        } finally {
            in.close();
        }
    }

    void save(Map<?, ?> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        // Closing flushes the data that ObjectOutputStream buffers, so toByteArray must come after
        // it or the bytes could be cut short.
        out.close();
        storage.write(bytes.toByteArray());
    }

    void delete() throws IOException {
        storage.delete();
    }

    @Override
    public String toString() {
        return storage.toString();
    }
}
