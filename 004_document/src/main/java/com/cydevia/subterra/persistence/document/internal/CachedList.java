package com.cydevia.subterra.persistence.document.internal;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * List view over a backing list that caches reads and keeps inserted elements
 * in a write cache until {@link #flush()} adds them to the backing list.
 */
public class CachedList<E>
extends AbstractList<E>
implements RandomAccess {
    @NotNull
    private final List<E> cached;
    /**
     * Copy of map with every key at or above key moved up by one and value placed at key, as
     * List.add shifts positions: {0:a, 2:b} with put(2, x) gives {0:a, 2:x, 3:b}.
     */
    private static <E> SortedMap<Integer, E> put(@NotNull SortedMap<Integer, E> map, @NotNull Integer key, @NotNull E value) {
        SortedMap<Integer, E> newMap = new TreeMap<Integer, E>(map.headMap(key));
        for (Map.Entry<Integer, E> e : map.tailMap(key).entrySet()) {
            newMap.put(e.getKey() + 1, e.getValue());
        }
        newMap.put(key, value);
        return newMap;
    }

    /**
     * Keyed by list position; readCache is also the lock guarding both caches.
     */
    @NotNull
    private final SortedMap<Integer, E> readCache = new TreeMap<Integer, E>();
    @NotNull
    private final SortedMap<Integer, E> writeCache = new TreeMap<Integer, E>();

    /**
     * Only get, add, size, clear and flush are implemented here; set and remove come from
     * AbstractList and throw UnsupportedOperationException.
     */
    public CachedList(@NotNull List<E> cached) {
        this.cached = cached;
    }

    @Override
    public int size() {
        int added;
        synchronized (readCache) {
            added = writeCache.size();
        }
        return cached.size() + added;
    }

    @Override
    public E get(int index) {
        E value;
        Integer key = index;
        synchronized (readCache) {
            if (readCache.containsKey(key)) {
                return readCache.get(key);
            } else {
                if (writeCache.containsKey(key)) {
                    value = writeCache.get(key);
                    readCache.put(key, value);
                    return value;
                }
            }
            // Positions not in writeCache map to the backing list minus the pending inserts before
            // them: pending inserts at 1 and 3 make get(5) read backing index 3.
            // The backing list is read under the lock too, so no insert can shift the positions
            // between translating the index and caching the element.
            index -= writeCache.headMap(key).size();
            value = cached.get(index);
            readCache.put(key, value);
        }
        return value;
    }

    @Override
    public void add(int index, E element) {
        // index may equal size to append; null elements are rejected.
        if ((index < 0) || (index > size())) {
            throw new IndexOutOfBoundsException(new StringBuilder("index: ").append(index).append(", size: ").append(size()).toString());
        } else {
            if (element == null) {
                throw new NullPointerException();
            }
        }
        Integer key = index;
        synchronized (readCache) {
            SortedMap<Integer, E> map = put(readCache, key, element);
            readCache.clear();
            readCache.putAll(map);
            map = put(writeCache, key, element);
            writeCache.clear();
            writeCache.putAll(map);
        }
    }

    @Override
    public void clear() {
        cached.clear();
        synchronized (readCache) {
            readCache.clear();
            writeCache.clear();
        }
    }

    @NotNull
    public List<E> getCachedList() {
        return cached;
    }
    /**
     * readCache stays valid because every flushed element lands at the position it was cached
     * under.
     */
    public void flush() {
        synchronized (readCache) {
            // ascending indices, so each insert lands at its final position
            for (Map.Entry<Integer, E> e : writeCache.entrySet()) {
                cached.add(e.getKey(), e.getValue());
            }
            writeCache.clear();
        }
    }
    public void clearCache() {
    }
}
