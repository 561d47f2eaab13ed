package com.cydevia.core.util.collection.buffered;

/**
 * The saving layer over a {@link PersistentMap}. Its values are live objects that the callers
 * change under their own locks, so this form saves in the calling thread, while the caller still
 * holds those locks: {@link #save()} and {@link #forceSaveSynchronous()} both return when the file
 * is written.
 */
public class AsynchronousSavingPersistentMapImpl<K, V> extends PersistentMapWrapper<K, V> {

    public AsynchronousSavingPersistentMapImpl(PersistentMap<K, V> map) {
        super(map);
    }
}
