/*
 * Layers two in-memory maps over a backing map: reads fill a read cache, and writes go to a write
 * cache and the read cache. The backing map receives writes only when flush copies the write cache
 * into it. get looks in the read cache, then the write cache, then the backing map, while remove
 * and clear act on the caches and the backing map at once. ObjectMapsCachingContext can supply the
 * read cache per instance. Cache access is synchronized on this map, but reads of the backing map
 * in get, containsKey and entrySet happen outside that lock.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.index.impl.ObjectMapsCachingContext;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Map view over a backing map that caches reads and keeps written values
 * in a write cache until {@link #flush()} puts them into the backing map.
 */
public class CachedMap
extends AbstractMap {
    private final Map cached;

    /**
     * Default read cache, used when ObjectMapsCachingContext supplies none; a key read as absent
     * is cached here too, with a null value.
     */
    private final Map readCache = new HashMap();
    private final Map writeCache = new HashMap();

    public CachedMap(Map cached) {
        this.cached = cached;
    }

    /**
     * A map that ObjectMapsCachingContext returns for this instance takes the place of readCache;
     * flush and clearCache still clear only the own field.
     */
    private Map getReadCache() {
        Map m = ObjectMapsCachingContext.getReadCache(this);
        if (m != null) {
            return m;
        }
        return readCache;
    }

    @Override
    public Object get(Object key) {
        return get(key, true);
    }

    /**
     * putToCaches false lets entry views read a value without adding it to the read cache.
     */
    private Object get(Object key, boolean putToCaches) {
        Map readCache = getReadCache();
        Object value;
        synchronized (this) {
            if (readCache.containsKey(key)) {
                return readCache.get(key);
            } else {
                if (writeCache.containsKey(key)) {
                    value = writeCache.get(key);
                    if (putToCaches) {
                        readCache.put(key, value);
                    }
                    return value;
                }
            }
        }
        // The backing map is read outside the lock, so two threads may both read it; a value cached
        // meanwhile, e.g. by a put, is kept.
        value = cached.get(key);
        if (putToCaches) {
            synchronized (this) {
                if (!readCache.containsKey(key)) {
                    readCache.put(key, value);
                }
            }
        }
        return value;
    }

    /**
     * The leading get loads the current value into the read cache, so the read cache's put returns
     * the previous value even when it was so far only in the backing map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object put(Object key, Object value) {
        get(key);
        synchronized (this) {
            writeCache.put(key, value);
            return getReadCache().put(key, value);
        }
    }

    /**
     * Caches the same way as put but skips the lookup, so the backing map is not read and no
     * previous value is returned.
     */
    @SuppressWarnings("unchecked")
    public void fastPut(Object key, Object value) {
        synchronized (this) {
            writeCache.put(key, value);
            getReadCache().put(key, value);
        }
    }
    /**
     * A key counts as present when either cache holds it, even mapped to null, before the backing
     * map is asked.
     */
    @Override
    public boolean containsKey(Object key) {
        boolean ret;
        synchronized (this) {
            ret = getReadCache().containsKey(key) || writeCache.containsKey(key);
        }
        if (ret || cached.containsKey(key)) {
            return true;
        }
        return false;
    }
    /**
     * Removes from all three maps at once, without waiting for flush, and always returns null.
     */
    @Override
    public Object remove(Object key) {
        synchronized (this) {
            getReadCache().remove(key);
            writeCache.remove(key);
        }
        cached.remove(key);
        return null;
    }
    /**
     * New keys that are only in the write cache are not counted until flush.
     */
    @Override
    public int size() {
        // approximate
        return cached.size();
    }
    /**
     * Snapshots the keys of both caches and the backing map, deduplicated and in that order; later
     * changes to the map do not add or drop keys in the snapshot. Values are read lazily without
     * filling the read cache, and setValue and iterator removal act on this map.
     */
    @Override
    public Set entrySet() {
        Set keySet = new LinkedHashSet();
        synchronized(this) {
            keySet.addAll(getReadCache().keySet());
            keySet.addAll(writeCache.keySet());
        }
        keySet.addAll(cached.keySet());
        return (new AbstractSet() {
            @Override
            public int size() {
                return keySet.size();
            }
            @Override
            public Iterator iterator() {
                return (new Iterator() {
                    private final Iterator keyIt = keySet.iterator();
                    private Object currentKey = null;
                    public boolean hasNext() {
                        return keyIt.hasNext();
                    }

                    public void remove() {
                        keyIt.remove();
                        CachedMap.this.remove(currentKey);
                    }

                    public Object next() {
                        this.currentKey = keyIt.next();
                        // Each entry keeps its own key, so it stays valid after the iterator moves on.
                        final Object key = currentKey;
                        return (new Map.Entry() {
                            public Object getKey() {
                                return key;
                            }
                            public Object getValue() {
                                return CachedMap.this.get(key, false);
                            }

                            @SuppressWarnings("unchecked")
                            public Object setValue(Object value) {
                                return CachedMap.this.put(key, value);
                            }

                            // As Map.Entry specifies, so that the map's equals and hashCode work.
                            public boolean equals(Object o) {
                                return (o instanceof Map.Entry) && Objects.equals(key, ((Map.Entry) o).getKey())
                                        && Objects.equals(getValue(), ((Map.Entry) o).getValue());
                            }
                            public int hashCode() {
                                return Objects.hashCode(key) ^ Objects.hashCode(getValue());
                            }
                        });
                    }
                });
            }
        });
    }
    @Override
    public void clear() {
        synchronized(this) {
            getReadCache().clear();
            writeCache.clear();
        }
        cached.clear();
    }

    public Map getCachedMap() {
        return cached;
    }
    /**
     * Pending writes reach the backing map and the own read cache is emptied, so later reads go
     * back to the backing map.
     */
    public void flush() {
        synchronized(this) {
            cached.putAll(writeCache);
            writeCache.clear();
            readCache.clear();
        }
    }

    /**
     * Drops cached reads only; pending writes stay until flush.
     */
    public void clearCache() {
        synchronized(this) {
            readCache.clear();
        }
    }
}
