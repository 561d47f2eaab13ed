/*
 * Wraps a Map so that every call holds the monitor of the backing map itself. That is the same
 * lock ObjectHashMap's synchronized methods take, so direct and wrapped calls exclude each other.
 * The view methods return copies instead of live views.
 */
package com.cydevia.core.util.collection.buffered;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose every call runs synchronized on the backing map. The key, value and entry sets are
 * copies taken under the lock (entries still write through setValue).
 */
public class SynchronizedMap<K, V> implements Map<K, V> {

    private final Map<K, V> map;

    public SynchronizedMap(Map<K, V> map) {
        this.map = map;
    }

    /**
     * The returned map is unguarded, so a caller that uses it must synchronize on it.
     */
    public Map<K, V> getBackingMap() {
        return map;
    }

    public int size() {
        synchronized (map) {
            return map.size();
        }
    }

    public boolean isEmpty() {
        synchronized (map) {
            return map.isEmpty();
        }
    }

    public boolean containsKey(Object key) {
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    public boolean containsValue(Object value) {
        synchronized (map) {
            return map.containsValue(value);
        }
    }

    public V get(Object key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    public V put(K key, V value) {
        synchronized (map) {
            return map.put(key, value);
        }
    }

    public V remove(Object key) {
        synchronized (map) {
            return map.remove(key);
        }
    }

    /**
     * The whole copy runs under one lock, so other callers see either none or all of the new
     * entries.
     */
    public void putAll(Map<? extends K, ? extends V> m) {
        synchronized (map) {
            map.putAll(m);
        }
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
    }

    public Set<K> keySet() {
        synchronized (map) {
            // The copy is taken under the lock and can be iterated later without it. Removing from
            // the copy leaves the map unchanged, and LinkedHashSet keeps the backing map's order.
            return new LinkedHashSet<K>(map.keySet());
        }
    }

    public Collection<V> values() {
        synchronized (map) {
            return new ArrayList<V>(map.values());
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        synchronized (map) {
            // The set holds the backing map's own entry objects, so setValue on them reaches that
            // map without this wrapper's lock.
            return new LinkedHashSet<Map.Entry<K, V>>(map.entrySet());
        }
    }
}
