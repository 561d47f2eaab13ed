// Stands in for the host platform's API: a thread context that the platform's caches read.
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

/**
 * Marks the thread while open: the platform does not dump the threads when what runs in it takes long.
 */
public class DoNotDumpThreadsContext extends ThreadBasicContext {
}
