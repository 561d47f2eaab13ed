// Stands in for the host platform's API: the platform's global Guice injector.
package com.cydevia.platform.guice.internal;

import com.google.inject.Injector;

/**
 * Holds the injector that the host builds for the whole platform.
 */
public final class GuicePlatform {

    private static volatile Injector globalInjector;

    private GuicePlatform() {
    }

    /**
     * @return the global injector, null until the host sets one
     */
    public static Injector getGlobalInjector() {
        return globalInjector;
    }

    public static void setGlobalInjector(Injector injector) {
        globalInjector = injector;
    }
}
