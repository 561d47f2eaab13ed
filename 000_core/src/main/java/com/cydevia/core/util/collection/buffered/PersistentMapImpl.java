/*
 * Holds the whole map in a HashMap that the constructor fills from MapStorageFactoryImpl, and
 * writes it back whole on each save. All access goes through methods synchronized on this
 * instance. After delete those methods throw AlreadyDisposedException, while save quietly does
 * nothing. Nothing is saved automatically, so changes stay only in memory until save or
 * forceSaveSynchronous runs.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.logging.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A {@link PersistentMap} held in memory: it is read from its storage when created and written
 * whole on every save.
 */
public class PersistentMapImpl<K, V> implements PersistentMap<K, V> {

    private static final Logger log = Logger.getLogger(PersistentMapImpl.class);

    private final MapStorageFactoryImpl storage;
    private final String name;
    private final Map<K, V> map;
    /**
     * Set only by delete and never cleared, so deletion is final for this instance.
     */
    private boolean deleted;

    /**
     * @param name the name of the map in log messages
     * @throws UncheckedIOException if the stored map cannot be read
     */
    public PersistentMapImpl(MapStorageFactoryImpl storage, String name) {
        this.storage = storage;
        this.name = name;
        try {
            // Copying into a new HashMap gives this instance its own mutable HashMap, whatever map
            // class was deserialized.
            this.map = new HashMap<K, V>(storage.<K, V>load());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read map '" + name + "' from " + storage, e);
        }
    }

    private void checkNotDeleted() {
        if (deleted) {
            throw new AlreadyDisposedException("Map '" + name + "' is deleted");
        }
    }

    public synchronized V get(K key) {
        checkNotDeleted();
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        checkNotDeleted();
        map.put(key, value);
    }

    public synchronized void remove(K key) {
        checkNotDeleted();
        map.remove(key);
    }

    public synchronized boolean removeIfExists(K key) {
        checkNotDeleted();
        if (!map.containsKey(key)) {
            return false;
        }
        map.remove(key);
        return true;
    }

    public synchronized V computeIfNull(K key, Function<? super K, ? extends V> function,
            Consumer<? super V> consumer) {
        checkNotDeleted();
        V value = map.get(key);
        // A key mapped to null counts as absent and is overwritten. If the function also returns
        // null, that null is stored and the next call runs the function again. The consumer runs
        // while the lock is held.
        if (value == null) {
            value = function.apply(key);
            map.put(key, value);
            if (consumer != null) {
                consumer.accept(value);
            }
        }
        return value;
    }

    public synchronized void forEach(BiConsumer<? super K, ? super V> action) {
        checkNotDeleted();
        map.forEach(action);
    }

    public synchronized void iterateEntries(Consumer<Iterator<Map.Entry<K, V>>> consumer) {
        checkNotDeleted();
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        // The consumer must take an entry with next() on each call, or hasNext stays true and the
        // loop never ends. Its setValue and remove act directly on the HashMap.
        while (it.hasNext()) {
            consumer.accept(it);
        }
    }

    public synchronized void clear() {
        checkNotDeleted();
        map.clear();
    }

    public synchronized boolean isEmpty() {
        checkNotDeleted();
        return map.isEmpty();
    }

    public synchronized int size() {
        checkNotDeleted();
        return map.size();
    }

    /**
     * Writes the map; does nothing once deleted.
     *
     * @throws UncheckedIOException if the map cannot be written
     */
    public synchronized void save() {
        if (deleted) {
            return;
        }
        try {
            // The map is serialized while the lock is held, so no other call can change it during
            // the write.
            storage.save(map);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save map '" + name + "' to " + storage, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Saved map '" + name + "' (" + map.size() + " entries) to " + storage);
        }
    }

    public void forceSaveSynchronous() {
        // This method is not synchronized, but save is, and save writes in the calling thread. So
        // the file is written when this call returns.
        save();
    }

    public synchronized void delete() {
        // The flag is set before the storage is deleted, so the map is unusable and empty even
        // when the deletion throws.
        deleted = true;
        map.clear();
        try {
            storage.delete();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete map '" + name + "' at " + storage, e);
        }
    }
}
