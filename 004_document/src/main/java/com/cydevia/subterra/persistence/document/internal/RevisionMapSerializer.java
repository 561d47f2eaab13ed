/*
 * Turns a RevisionMap into bytes and back through a MapSerializer configured for a HashMap with
 * string keys and the given value serializer. Ordering is not stored in the bytes; deserialize
 * rebuilds the RevisionMap with the comparator held here.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionMapSerializer implements IObjectSerializer {
    @NotNull
    private final Comparator revisionComparator;
    @NotNull
    private final MapSerializer mapSerializer;

    public RevisionMapSerializer(@NotNull Comparator revisionComparator, @Nullable IObjectSerializer valuesSerializer) {
        this.revisionComparator = revisionComparator;
        this.mapSerializer = new MapSerializer(HashMap.class, STRING, valuesSerializer);
    }

    @NotNull
    @Override
    public byte[] serialize(@Nullable Object object) throws IOException {
        // A null RevisionMap is written as EMPTY_BYTE_ARRAY.
        if (object == null) {
            return EMPTY_BYTE_ARRAY;
        }
        // Serializes the read-only sorted view of the live map.
        return this.mapSerializer.serialize(((RevisionMap) object).getBackingSortedMap());
    }

    @Override
    @Nullable
    public Object deserialize(@NotNull byte[] bytes) throws IOException, ClassNotFoundException {
        return new RevisionMap(this.revisionComparator, ObjectUtils.notNull((Map) this.mapSerializer.deserialize(bytes)));
    }
}
