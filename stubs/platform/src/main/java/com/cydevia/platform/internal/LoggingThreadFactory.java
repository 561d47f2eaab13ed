// Stands in for the host platform's API: a thread factory that logs what its threads leave behind.
package com.cydevia.platform.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Makes threads through another factory; a failure that ends one of them is logged, and
 * {@link #waitTillAllAreLogged()} waits until all of them have ended.
 */
public class LoggingThreadFactory implements ThreadFactory {

    private static final Logger log = Logger.getLogger(LoggingThreadFactory.class);

    private final ThreadFactory factory;
    private final List<Thread> threads = new ArrayList<Thread>();

    public LoggingThreadFactory(ThreadFactory factory) {
        this.factory = factory;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Thread t = factory.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException | Error e) {
                    log.error("Thread " + Thread.currentThread().getName() + " failed: " + e.getMessage(), e);
                    throw e;
                }
            }
        });
        synchronized (threads) {
            threads.add(t);
        }
        return t;
    }

    /**
     * Waits until every thread made by this factory has ended. An interrupt stops the wait and is
     * kept on the thread.
     */
    public void waitTillAllAreLogged() {
        List<Thread> all;
        synchronized (threads) {
            all = new ArrayList<Thread>(threads);
        }
        try {
            for (Thread t : all) {
                t.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
