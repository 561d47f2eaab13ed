// Stands in for the host platform's API: a thread context that the platform's caches read.
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

/**
 * Marks the thread while open: an internal read-only transaction: what runs in it reads and does not open a transaction of its own.
 */
public class InternalROTxContext extends ThreadBasicContext {
}
