/*
 * Opens a context that carries a SimpleCache and exposes it statically through getCache, which is
 * nullable for when no such context is open.
 */
package com.cydevia.subterra.index;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateFieldsCacheContext extends ThreadValueContext<SimpleCache> {

    @NotNull
    private static final Class<DateFieldsCacheContext> CTX_ID = DateFieldsCacheContext.class;

    public DateFieldsCacheContext() {
        // Each new context creates a fresh cache rather than sharing one.
        super(new SimpleCache("DateFieldsCacheContext", 1));
    }

    @Nullable
    public static SimpleCache getCache() {
        return getContextValue(CTX_ID);
    }
}
