package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.ByteArray;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapter that wraps IObjectSerializer with LinkedHashMap to provide optimized implementations
 * of Object serialize/deserialize in case user calls multiple times the same methods with
 * the same values.
 * <p>
 * Always we will add in the cache a mapping between an object and its serialized form. The
 * ByteArray wrapper provides equals/hashCode for the serialized form.
 * <p>
 * Note: We assume the original serializer is deterministic (so calling it again with the same
 * value can lead to the same serialized form)!
 * <p>
 * Next by tracking access order we get a good LRU cache.
 */
public class CachingSerializer implements IObjectSerializer {

    @NotNull
    private final IObjectSerializer cached;
    @NotNull
    private final Map<Object, ByteArray> cache;
    @NotNull
    private final Map<ByteArray, Object> reversedCache;

    /**
     * Constructs caching serializer wrapper.
     *
     * @param cached    IObjectSerializer to wrap
     * @param cacheSize maximum number of cached entries
     */
    public CachingSerializer(@NotNull IObjectSerializer cached, final int cacheSize) {
        this.cached = cached;
        // The third argument turns on access order, so every get() moves the entry to the tail and
        // the eldest entry is the least recently used one.
        this.cache = new LinkedHashMap<Object, ByteArray>(cacheSize, 0.75f, true) {

            private static final long serialVersionUID = 7922528494682467610L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, ByteArray> eldest) {
                boolean remove = size() > cacheSize;
                if (remove) {
                    // Eviction also removes the reverse mapping, so both maps hold the same pairs
                    // and neither grows past cacheSize.
                    CachingSerializer.this.reversedCache.remove(eldest.getValue());
                }
                return remove;
            }

        };
        this.reversedCache = new HashMap<>(cacheSize);
    }

    @NotNull
    @Override
    public byte[] serialize(@Nullable Object o) throws IOException {
        // Both maps are guarded by this lock. Reads need it too, because an access-ordered get()
        // reorders the map.
        synchronized (cache) {
            // A null object is a valid key here; its serialized form is cached like any other.
            ByteArray ba = cache.get(o);
            if (ba == null) {
                ba = new ByteArray(cached.serialize(o));
                cache.put(o, ba);
                reversedCache.put(ba, o);
            }
            // Every hit returns the same cached array, so callers must not modify it.
            return ba.b;
        }
    }

    @Nullable
    @Override
    public Object deserialize(@NotNull byte[] b) throws IOException, ClassNotFoundException {
        synchronized (cache) {
            ByteArray ba = new ByteArray(b);
            Object o = reversedCache.get(ba);
            if (o == null) {
                o = cached.deserialize(b);
                // The reverse entry goes in first. The following put may evict the eldest pair,
                // and that eviction removes its own reverse entry.
                reversedCache.put(ba, o);
                cache.put(o, ba);
            } else {
                //we want to track for LRU
                cache.get(o);
            }
            return o;
        }
    }

    public IObjectSerializer getCachedSerializer() {
        return cached;
    }
}
