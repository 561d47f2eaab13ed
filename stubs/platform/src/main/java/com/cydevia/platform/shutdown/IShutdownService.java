// Stands in for the host platform's API: the platform's shutdown service.
package com.cydevia.platform.shutdown;

/**
 * The platform's shutdown service.
 */
public interface IShutdownService {

    /**
     * The hook runs when the platform shuts down.
     */
    void registerShutdownHook(Runnable hook);
}
