/*
 * Turns locations into bytes and back. A Location is first converted to its string form, and that
 * string then goes through a DictionarySerializer built on the given dictionary with slash, colon
 * and hash as separators. null and the empty byte array stand for each other in both directions.
 * Waking up and disposal are forwarded to the same dictionary serializer.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.collection.buffered.Dictionary;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Location serializer.
 */
public class LocationSerializer implements IObjectSerializer, IDisposable {
    private static final char[] SEPARATORS = {'/', ':', '#'};
    @NotNull
    private final DictionarySerializer dict;

    /**
     * @param dict user dictionary
     */
    public LocationSerializer(@NotNull Dictionary dict) {
        this.dict = new DictionarySerializer(dict, SEPARATORS);
    }

    @NotNull
    @Override
    public byte[] serialize(@Nullable Object o) throws IOException {
        if (o == null) {
            return EMPTY_BYTE_ARRAY;
        }

        // Any non-null argument must be a Location; an object of any other type fails here with
        // ClassCastException.
        return dict.serialize(((Location) o).serialize());
    }

    @Nullable
    @Override
    public Object deserialize(@NotNull byte[] b) throws IOException, ClassNotFoundException {
        if (b.length == 0) {
            return null;
        }
        return Location.deserializeLocation((String) dict.deserialize(b));
    }

    public void wakeUp(boolean wakeup) throws IOException {
        dict.wakeUp(wakeup);
    }

    @Override
    public void dispose() {
        dict.dispose();
    }
}
