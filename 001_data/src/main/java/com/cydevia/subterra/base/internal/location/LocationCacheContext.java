package com.cydevia.subterra.base.internal.location;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * A location cache context of the current thread, open until {@link #close()}. It carries the
 * callback that answers location questions within it; null means the repository is asked
 * directly.
 */
public class LocationCacheContext extends ThreadValueContext<ILocationCacheCallback> {

    /**
     * @param callback the callback, may be null
     * @param cacheContent whether file contents may be cached as well; this library caches none
     */
    public LocationCacheContext(ILocationCacheCallback callback, boolean cacheContent) {
        super(callback);
    }
}
