package com.cydevia.core.util;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * A bounded map that drops the least recently used entry when it is full. Thread safe.
 */
public class SimpleCache {

    /**
     * Reference mode: values are held strongly.
     */
    private static final int STRONG_REFERENCES = 0;
    /**
     * Reference mode: values are held softly, so the garbage collector may drop them; a dropped
     * value reads as absent.
     */
    private static final int SOFT_REFERENCES = 1;

    private final String name;
    private final int maxSize;
    private final BiConsumer<Object, Object> evictionListener;
    private final boolean soft;
    private final LinkedHashMap<Object, Object> map;

    public SimpleCache(String name, int maxSize) {
        this(name, maxSize, null, STRONG_REFERENCES);
    }

    /**
     * @param evictionListener gets the key and value of each entry dropped because the cache was
     *                         full; may be null
     * @param referenceMode    0: values are held strongly, 1: values are held softly
     */
    public SimpleCache(String name, int maxSize, BiConsumer<Object, Object> evictionListener, int referenceMode) {
        this.name = name;
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
        this.soft = referenceMode == SOFT_REFERENCES;
        this.map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                if (size() <= SimpleCache.this.maxSize) {
                    return false;
                }
                if (SimpleCache.this.evictionListener != null) {
                    SimpleCache.this.evictionListener.accept(eldest.getKey(), unwrap(eldest.getValue()));
                }
                return true;
            }
        };
    }

    /**
     * @return the cached value, null if there is none
     */
    public synchronized Object get(Object key) {
        Object value = unwrap(map.get(key));
        if (value == null) {
            map.remove(key);
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, soft ? new SoftReference<Object>(value) : value);
    }

    /**
     * @return the value that was cached, null if there was none
     */
    public synchronized Object remove(Object key) {
        return unwrap(map.remove(key));
    }

    /**
     * Removes all entries.
     */
    public synchronized void purge() {
        map.clear();
    }

    public synchronized int size() {
        return map.size();
    }

    /**
     * @return a copy of the keys
     */
    public synchronized Set<Object> keySet() {
        return new HashSet<Object>(map.keySet());
    }

    private Object unwrap(Object value) {
        return soft && value != null ? ((SoftReference<?>) value).get() : value;
    }

    @Override
    public synchronized String toString() {
        return "SimpleCache[" + name + ", size: " + map.size() + "/" + maxSize + "]";
    }
}
