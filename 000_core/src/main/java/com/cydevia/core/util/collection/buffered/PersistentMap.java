package com.cydevia.core.util.collection.buffered;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A map that is saved to a file when asked. Its values are the objects put in: a change made to a
 * value that was read reaches the file with the next save.
 */
public interface PersistentMap<K, V> {

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    /**
     * @return whether the key was present (and is removed now)
     */
    boolean removeIfExists(K key);

    /**
     * Returns the value of the key; when there is none (or it is null), creates it with the
     * function, stores it, hands it to the consumer (if any) and returns it.
     */
    V computeIfNull(K key, Function<? super K, ? extends V> function, Consumer<? super V> consumer);

    void forEach(BiConsumer<? super K, ? super V> action);

    /**
     * Calls the consumer once per entry, as long as the iterator has more: each call takes one entry
     * with {@code next()}, may change it with {@code setValue} and may remove it with
     * {@code remove()}.
     */
    void iterateEntries(Consumer<Iterator<Map.Entry<K, V>>> consumer);

    void clear();

    boolean isEmpty();

    int size();

    void save();

    /**
     * Saves and returns when the file is written.
     */
    void forceSaveSynchronous();

    /**
     * Deletes the file; the map cannot be used any more.
     */
    void delete();
}
