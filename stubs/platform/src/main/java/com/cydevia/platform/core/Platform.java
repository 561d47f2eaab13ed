// Stands in for the host platform's API: the platform's service registry.
package com.cydevia.platform.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running platform: the services that the host registered, looked up by their type.
 */
public final class Platform {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    Platform() {
    }

    /**
     * Called by the host for every service it offers.
     */
    public <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * @return the service registered for the type, null if there is none
     */
    public <T> T lookupService(Class<T> type) {
        return type.cast(services.get(type));
    }

    boolean hasServices() {
        return !services.isEmpty();
    }
}
