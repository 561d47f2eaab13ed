package com.cydevia.core.util.collection.buffered;

/**
 * The access layer over a {@link PersistentMap}. This form keeps every entry of the wrapped map
 * in memory, so no entry expires and every call goes straight to the wrapped map.
 */
public class TimeBasedPersistentMap<K, V> extends PersistentMapWrapper<K, V> {

    public TimeBasedPersistentMap(PersistentMap<K, V> map) {
        super(map);
    }
}
