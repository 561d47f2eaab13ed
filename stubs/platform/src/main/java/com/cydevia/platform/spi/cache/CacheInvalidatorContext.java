// Stands in for the host platform's API: a thread context that the platform's caches read.
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

/**
 * Marks the thread while open: the caches filled while in it are to be invalidated when it ends.
 */
public class CacheInvalidatorContext extends ThreadBasicContext {
}
