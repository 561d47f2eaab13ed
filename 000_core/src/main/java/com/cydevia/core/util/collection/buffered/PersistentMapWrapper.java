/*
 * Base for decorators of a PersistentMap. Each method forwards unchanged to the map given at
 * construction and returns its result, so a subclass overrides only the calls it changes. It adds
 * no state or locking of its own, and thread safety and the checks after delete come from the
 * wrapped map.
 */
package com.cydevia.core.util.collection.buffered;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Hands every call on to the wrapped map.
 */
abstract class PersistentMapWrapper<K, V> implements PersistentMap<K, V> {

    /**
     * Protected so that overriding methods in subclasses can still call the wrapped map directly.
     */
    protected final PersistentMap<K, V> map;

    PersistentMapWrapper(PersistentMap<K, V> map) {
        this.map = map;
    }

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    public void remove(K key) {
        map.remove(key);
    }

    public boolean removeIfExists(K key) {
        return map.removeIfExists(key);
    }

    /**
     * The function and consumer run inside the wrapped map's call, so with PersistentMapImpl they
     * run under its lock.
     */
    public V computeIfNull(K key, Function<? super K, ? extends V> function, Consumer<? super V> consumer) {
        return map.computeIfNull(key, function, consumer);
    }

    public void forEach(BiConsumer<? super K, ? super V> action) {
        map.forEach(action);
    }

    public void iterateEntries(Consumer<Iterator<Map.Entry<K, V>>> consumer) {
        map.iterateEntries(consumer);
    }

    public void clear() {
        map.clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public void save() {
        map.save();
    }

    public void forceSaveSynchronous() {
        map.forceSaveSynchronous();
    }

    public void delete() {
        map.delete();
    }
}
