// Stands in for the host platform's API: the entry point to the running platform.
package com.cydevia.platform.core;

/**
 * Gives access to the running platform and its services.
 */
public final class PlatformContext {

    private static final Platform platform = new Platform();

    private PlatformContext() {
    }

    /**
     * @return true once the host has registered a service
     */
    public static boolean isInitialized() {
        return platform.hasServices();
    }

    public static Platform getPlatform() {
        return platform;
    }
}
