/*
 * Maps a few keys to values with little memory. put overwrites the value of a key already held, or
 * appends the pair at the end of the array, doubling it when full. removeAt shifts the later pairs
 * left, so insertion order is kept. entrySet is a live view over the same array and size, and
 * AbstractMap builds its other operations on it.
 */
package com.cydevia.core.util.collection;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map for few entries: keys and values are kept in one array in insertion order, without hash
 * table or entry objects. Lookups are linear.
 */
public class MemorySavingMap<K, V> extends AbstractMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** key, value, key, value, ... */
    private Object[] table = new Object[0];

    private int size = 0;

    /**
     * Returns the entry number, not the array index: entry i keeps its key at 2*i and its value at
     * 2*i+1. A null key matches only a null key. The result is -1 when the key is absent.
     */
    private int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            Object k = table[2 * i];
            if (k == null ? key == null : k.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : (V) table[2 * i + 1];
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0) {
            V old = (V) table[2 * i + 1];
            table[2 * i + 1] = value;
            return old;
        }
        // The array is full when it holds size pairs. Its length goes 0 → 4 → 8 → 16, so it holds
        // 2, then 4, then 8 entries.
        if (2 * size == table.length) {
            Object[] bigger = new Object[Math.max(4, table.length * 2)];
            System.arraycopy(table, 0, bigger, 0, table.length);
            table = bigger;
        }
        table[2 * size] = key;
        table[2 * size + 1] = value;
        size++;
        return null;
    }

    @Override
    public V remove(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : removeAt(i);
    }

    @SuppressWarnings("unchecked")
    private V removeAt(int i) {
        V old = (V) table[2 * i + 1];
        // For example, with size 3 and i = 0, the 4 slots from index 2 move to index 0. The two
        // freed slots at the end are then nulled, so the array holds no references to removed
        // objects.
        System.arraycopy(table, 2 * i + 2, table, 2 * i, 2 * (size - i - 1));
        size--;
        table[2 * size] = null;
        table[2 * size + 1] = null;
        return old;
    }

    @Override
    public void clear() {
        // Dropping to an empty array means the next put allocates 4 slots again.
        table = new Object[0];
        size = 0;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    private int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < size;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public Entry<K, V> next() {
                        if (next >= size) {
                            throw new NoSuchElementException();
                        }
                        final int i = next++;
                        // The entry holds copies of the key and value. setValue also writes the
                        // new value into slot 2*i+1, so the change reaches the map.
                        return new SimpleEntry<K, V>((K) table[2 * i], (V) table[2 * i + 1]) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value) {
                                table[2 * i + 1] = value;
                                return super.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        if (next == 0) {
                            throw new IllegalStateException();
                        }
                        // Removing entry next-1 shifts the following entries down by one. Stepping
                        // next back therefore makes the entry that moved into that place the next
                        // one returned.
                        removeAt(--next);
                    }
                };
            }
        };
    }
}
