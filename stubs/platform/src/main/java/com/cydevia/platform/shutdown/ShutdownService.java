// Stands in for the host platform's shutdown service.
package com.cydevia.platform.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the hooks until the host shuts the platform down with {@link #shutdown()}.
 */
public class ShutdownService implements IShutdownService {

    private static final Logger log = Logger.getLogger(ShutdownService.class);

    private final List<Runnable> hooks = new ArrayList<Runnable>();

    @Override
    public synchronized void registerShutdownHook(Runnable hook) {
        hooks.add(hook);
    }

    /**
     * Runs the hooks in the order they were registered, each once; a failing hook is logged and the
     * others still run.
     */
    public void shutdown() {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<Runnable>(hooks);
            hooks.clear();
        }
        for (Runnable hook : toRun) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                log.error("Shutdown hook failed", e);
            }
        }
    }
}
