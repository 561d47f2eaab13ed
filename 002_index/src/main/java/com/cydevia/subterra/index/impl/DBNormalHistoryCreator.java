/*
 * Runs normal (non-reindex) history creation on one background daemon thread fed by a shared FIFO
 * queue. createImpl either appends the creator to the queue and wakes the worker, or calls
 * doCreate directly on the caller's thread. The worker takes creators one at a time under the
 * queue lock, sets running while it holds one, and runs doCreate as the system user when the
 * platform is initialized. waitUntilEverythingIsProcessed blocks on the same lock until the queue
 * is empty and running is false. A shutdown hook sets shutdown and wakes every waiter, so both
 * loops end.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.index.IDb;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class DBNormalHistoryCreator extends DBHistoryCreator {

    static final Logger log = Logger.getLogger(DBNormalHistoryCreator.class);

    /**
     * Pending creators in arrival order. The queue's monitor also guards running and carries every
     * wait and notify between producers, the worker and waiters.
     */
    static final List<DBNormalHistoryCreator> queue = new ArrayList<>();

    /**
     * Read outside the lock by the worker's outer loop, hence volatile. Once it is set, the worker
     * loop ends and creators still queued are not run.
     */
    static volatile boolean shutdown = false;

    /** True while the worker runs a creator it took from the queue; guarded by the queue. */
    static boolean running = false;

    /**
     * The single worker, created and started in the static initializer below, so all queued
     * creators run one after another on this thread.
     */
    private static final Thread t = new Thread(new Runnable() {

        @Override
        public void run() {
            while (!shutdown) {
                final DBNormalHistoryCreator creator;
                synchronized (queue) {
                    while (!shutdown && queue.isEmpty()) {
                        // Cleared before waiting so a waiter sees an empty queue and no creator in
                        // hand as finished.
                        running = false;
                        // wakes up threads waiting in waitUntilEverythingIsProcessed
                        queue.notifyAll();
                        try {
                            queue.wait();
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);
                        }
                    }
                    // Null only when shutdown woke the loop with nothing queued.
                    creator = !queue.isEmpty() ? queue.remove(0) : null;
                    // Set in the same locked block that removes the creator, so a waiter never
                    // sees an empty queue with running false while a creator is in flight.
                    running = creator != null;
                }
                if (creator != null) {
                    PrivilegedAction<Void> action = new PrivilegedAction<Void>() {
                        @Override
                        public Void run() {
                            try {
                                creator.doCreate();
                            } catch (Throwable th) {
                                // A throwable that maybeRethrowCanceled does not rethrow is
                                // logged, and the worker goes on to the next creator.
                                ProgressMonitorContext.maybeRethrowCanceled(th);
                                log.error(th.getMessage(), th);
                            }
                            return null;
                        }
                    };
                    // Without an initialized platform there is no security service to look up, so
                    // the action runs as the current thread.
                    if (PlatformContext.isInitialized()) {
                        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
                        securityService.doAsSystemUser(action);
                    } else {
                        action.run();
                    }
                }
            }
        }
    }, "DBNormalHistoryCreator");
    static {
        // Daemon, so this thread alone does not keep the JVM alive.
        t.setDaemon(true);
        t.start();

        // The hook is registered only if the platform is initialized when the class loads;
        // otherwise only an external write to shutdown stops the worker.
        if (PlatformContext.isInitialized()) {
            IShutdownService ss = PlatformContext.getPlatform().lookupService(IShutdownService.class);
            ss.registerShutdownHook(new Runnable() {
                @Override
                public void run() {
                    shutdown = true;
                    synchronized (queue) {
                        // Wakes the idle worker and any waiters so they re-check shutdown.
                        queue.notifyAll();
                    }
                }
            });
        }
    }

    /**
     * Returns once the queue is empty and the worker has finished the creator it took, or shutdown
     * is set.
     */
    public static void waitUntilEverythingIsProcessed() {
        synchronized (queue) {
            boolean logged = false;
            // Re-checked after every wakeup, since notifyAll also fires when creators are added.
            while (!shutdown && (!queue.isEmpty() || running)) {
                if (!logged) {
                    log.info("Waiting until " + queue.size() + " items are processed.");
                    logged = true;
                }
                try {
                    queue.wait();
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            if (logged) {
                log.info("Waiting finished.");
            }
        }
    }

    /**
     * True only on the worker thread; a creator run synchronously through createImpl's else branch
     * runs on the caller's thread, so this returns false there.
     */
    public static boolean isRunningOnCurrentThread() {
        return Thread.currentThread().equals(t);
    }

    protected DBNormalHistoryCreator(IDb db, ObjectIndex objectIndex) {
        super(db, objectIndex, null);
    }

    @Override
    public boolean isFromReindex() {
        return false;
    }

    @Override
    protected void createImpl() {
        // Unless synchronous creation is always required, the creator is queued and this method
        // returns before any work is done.
        if (!synchronousHistoryCreationAlways()) {
            synchronized (queue) {
                queue.add(this);
                // Wakes the worker if it is waiting on an empty queue; waiters wake too and resume
                // waiting.
                queue.notifyAll();
            }
        } else {
            doCreate();
        }
    }

    @Override
    protected List<IIndexHistoryCommand> createCommandList(Object param) {
        // The parameter is ignored and each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    protected void begin() {
    }

    @Override
    protected void end() {
    }

    @Override
    protected void beginCommand() {
    }

    @Override
    protected void endCommand() {
    }

    @Override
    protected void postDoCreate(IProgressMonitor progress, ILogger log) {
    }

    @Override
    protected boolean shouldDumpThreads() {
        return true;
    }

    @Override
    @Nullable
    protected File getCommandsDir() {
        // Null, matching the null commands directory this class passes to its superclass
        // constructor.
        return null;
    }

}
