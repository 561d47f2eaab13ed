/*
 * Gives the thread running a command its own small SimpleCache for the span of a
 * try-with-resources block. getCache returns that cache, or null when called outside such a block.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentIndexerCacheContext extends ThreadValueContext<SimpleCache>
{
    @NotNull
    private static final Class CTX_ID = AttachmentIndexerCacheContext.class;

    public AttachmentIndexerCacheContext()
    {
        super(new SimpleCache("AttachmentIndexerCacheContext", 100, null, 1));
    }

    @Nullable
    public static SimpleCache getCache()
    {
        return (SimpleCache) getContextValue(CTX_ID);
    }
}
