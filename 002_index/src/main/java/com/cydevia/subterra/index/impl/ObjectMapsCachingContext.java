package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ThreadValueContext;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index internal mechanism to allow caching access to objects within a given logical read context (ie. single search, single
 * refresh in index, etc.)
 */
public class ObjectMapsCachingContext extends ThreadValueContext<Map<Object, Map>> {
    
    @NotNull
    private final static Class CTX_ID = ObjectMapsCachingContext.class;
    
    public ObjectMapsCachingContext() {
        super(new IdentityHashMap<Object, Map>());
    }
    
    /**
     * Returns null when no context is active on this thread, so callers must work without caching.
     * Keys are compared by identity, and each key lazily gets its own HashMap.
     */
    public static @Nullable Map getReadCache(@NotNull Object key) {
        Map<Object, Map> readCaches = (Map<Object, Map>) getContextValue(CTX_ID);
        if (readCaches != null) {
            Map readCache = readCaches.get(key);
            if (readCache == null) {
                readCache = new HashMap<Object, Object>();
                readCaches.put(key, readCache);
            }
            return readCache;
        } else {
            return null;
        }
    }
    
}
