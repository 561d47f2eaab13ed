package com.cydevia.core.util.collection.buffered;

/**
 * An {@link ObjectList} with 64-bit offsets in its index file. This form gives every ObjectList
 * 64-bit offsets, so the two differ only in name.
 */
public class ObjectList64<E> extends ObjectList<E> {

    public ObjectList64(RAFStorageFactory index, RAFStorageFactory data) {
        super(index, data);
    }
}
