/*
 * Runs a list of index history commands, either inline on the caller's thread or, for the reindex
 * variant, on a pool of parallel workers, and resumes from progress that a StatusMap keeps in a
 * commands directory. getInstance hands out one shared reindex creator or a new normal one.
 * doCreate claims the instance through the current field and works out where to resume. It then
 * queues each unfinished command and each remaining one, waits for them, and ends with
 * postDoCreate. Every command runs inside nested contexts from decorateCommand, and subclasses
 * supply the command list and the hooks around list access and around each command.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.threads.DaemonThreadFactory;
import com.cydevia.core.util.threads.ParallelWorkers;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LoggingThreadFactory;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.security.DoAsUserThreadFactory;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.spi.cache.CacheInvalidatorContext;
import com.cydevia.platform.spi.cache.DoNotDumpThreadsContext;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.subterra.index.DateFieldsCacheContext;
import com.cydevia.subterra.index.IDb;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DBHistoryCreator {
    /**
     * Shared reindex creator, built lazily under the class lock; once it is set, later getInstance
     * calls return it and their arguments are ignored.
     */
    private static DBReindexHistoryCreator reindexInstance = null;
    protected final IDb db;
    private final ObjectIndex objectIndex;
    protected final List<IIndexHistoryCommand> historyFillingCommands;
    /**
     * Progress monitor of the run in progress, or null when idle; guarded by this object's lock,
     * it stops a second doCreate from starting and lets cancel reach the running run.
     */
    private IProgressMonitor current;

    /**
     * With fromReindex, every caller gets the same reindex creator, built from the first call's
     * arguments; otherwise each call builds a new normal creator, so normal runs never share the
     * current guard.
     */
    public static DBHistoryCreator getInstance(IDb db, ObjectIndex objectIndex, boolean fromReindex, File commandsDir) {
        if (fromReindex) {
            synchronized (DBHistoryCreator.class) {
                if (reindexInstance == null) {
                    reindexInstance = new DBReindexHistoryCreator(db, objectIndex, commandsDir);
                }
                return reindexInstance;
            }
        }

        return new DBNormalHistoryCreator(db, objectIndex);

    }

    /**
     * Holds the same class lock as getInstance, so it sees a creator that getInstance has just
     * built; does nothing when none was ever built.
     */
    public static synchronized void cancelReindexInstance() {
        if (reindexInstance != null) {
            reindexInstance.cancel();
        }
    }

    public static boolean isRunningOnCurrentThread() {
        return DBNormalHistoryCreator.isRunningOnCurrentThread() || DBReindexHistoryCreator.isRunningOnCurrentThread();
    }

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
     * setting the Always property makes this true as well.
     */
    protected static boolean synchronousHistoryCreationDuringReindex() {
        return Boolean.getBoolean("com.cydevia.platform.sql.synchronousHistoryCreation") || synchronousHistoryCreationAlways();
    }

    protected static boolean synchronousHistoryCreationAlways() {
        return Boolean.getBoolean("com.cydevia.platform.sql.synchronousHistoryCreationAlways");
    }

    protected DBHistoryCreator(IDb db, ObjectIndex objectIndex, Object param) {
        this.db = db;
        this.objectIndex = objectIndex;
        // createCommandList runs from this constructor, before any subclass fields are assigned,
        // so implementations can rely only on param.
        this.historyFillingCommands = createCommandList(param);
    }

    public abstract boolean isFromReindex();

    protected abstract List<IIndexHistoryCommand> createCommandList(Object param);

    /**
     * Both list accessors are synchronized and bracketed by the subclass begin/end hooks, which
     * also bracket the whole of a doCreate run.
     */
    public synchronized void addCommand(IIndexHistoryCommand command) {
        try {
            begin();
            historyFillingCommands.add(command);
        } finally {
            end();
        }
    }

    public final synchronized int getCommandsCount() {
        try {
            begin();
            return historyFillingCommands.size();
        } finally {
            end();
        }
    }

    public final void create() {
        // With a null db nothing runs; the reindex job builds its creator with a null db and calls
        // doCreate directly, which has no such check.
        if (db != null) {
            createImpl();
        }
    }

    protected abstract void createImpl();

    protected final void doCreate() {
        // Runs with no logger and without clearing caches between commands.
        doCreate(new NullProgressMonitor(), null, false);
    }

    public final IJobStatus.JobStatusType doCreate(IProgressMonitor progress, ILogger log, boolean clearCacheAfterEachCommand) {
        // The check and the assignment share one lock with cancel and the finally block, so two
        // overlapping runs on one instance cannot both start; the later one gets CANCELLED.
        synchronized (this) {
            if (current != null) {
                if (log != null) {
                    log.info("DB History Creator is already running!");
                }
                return JobStatusType.STATUS_TYPE_CANCELLED;
            }
            current = progress;
        }

        LoggingThreadFactory loggingThreadFactory = null;
        ParallelWorkers<Boolean> workers = null;
        StatusMap monitor = new StatusMap(getCommandsDir());
        Collection<Integer> unfinished = monitor.readUnfinishedCommands();
        int lastDone = monitor.getFirstToProcess();
        // Resume point: one past the last command recorded as done, else one past the highest
        // unfinished one, else 0. E.g. lastDone 4 gives first 5; lastDone -1 with unfinished {2,
        // 7} gives first 8.
        int first = 0;
        if (lastDone > -1) {
            first = lastDone + 1;
        } else {
            if (!unfinished.isEmpty()) {
                first = Collections.max(unfinished) + 1;

            }
        }

        try {
            // begin is held for the whole run and released in the finally block.
            begin();
            int size = historyFillingCommands.size();
            int numOfWorkers = 1;
            // Only the reindex creator gets a worker pool, sized from the startup config, whose
            // daemon threads run as the system user; the normal creator leaves workers null, so
            // its tasks run inline.
            if (this instanceof DBReindexHistoryCreator) {
                numOfWorkers = StartupConfig.getNumOfWorkersDbHistory();
                loggingThreadFactory = new LoggingThreadFactory(DoAsUserThreadFactory.doAsSystemUser(new DaemonThreadFactory("DBHistoryCreator")));
                workers = new ParallelWorkers<Boolean>(numOfWorkers, loggingThreadFactory);
            }
            // One unit per command, done before or not, per retried command, plus one for the final
            // postDoCreate step. E.g. size 10 and 2 unfinished give 10 + 2 + 1 = 13, of which the
            // commands done before, first of them, are worked at once.
            progress.beginTask("DB History Creation", size + 1 + unfinished.size());
            progress.worked(first);
            // Unfinished commands are counted as not yet done, so the "#n/size" log count climbs
            // through them first; e.g. first 8 with 2 unfinished starts the count at 6.
            AtomicInteger done = new AtomicInteger(first - unfinished.size());


            // Each retried command gets its own index holder, so it runs exactly its recorded
            // position.
            for (Integer fidx : unfinished) {
                Callable<Boolean> task = getTask(size, monitor, new AtomicInteger(fidx), done, progress, log, clearCacheAfterEachCommand);
                boolean shouldContinue = addToWorkers(workers, task);
                if (!shouldContinue) {
                    break;
                }

            }


            // All tasks of this loop share one index counter, and each takes its position only
            // when it starts running, so with parallel workers start order sets which task gets
            // which command and no position is taken twice.
            AtomicInteger index = new AtomicInteger(first);
            for (int idx = first; idx < size; idx++) {
                Callable<Boolean> task = getTask(size, monitor, index, done, progress, log, clearCacheAfterEachCommand);
                boolean shouldContinue = addToWorkers(workers, task);
                if (!shouldContinue) {
                    break;
                }
            }

            // With workers, the loops above only queued tasks; inline tasks have already finished
            // by this point.
            if (workers != null) {
                waitForFutures(workers, log);
            }

            // A canceled run skips postDoCreate and markDone, so the status map keeps the last
            // recorded command and the next run resumes there.
            if (progress.isCanceled()) {
                return JobStatusType.STATUS_TYPE_CANCELLED;
            } else {
                postDoCreate(progress, log);
                progress.worked(1);
                progress.done();
                // Marks the final list position as done only after postDoCreate has returned, so
                // the next run starts past the whole list.
                monitor.markDone(size - 1);
                return monitor.getStatus();
            }
        } catch (Exception e) {
            if (log != null) {
                log.error(e.getMessage(), e);
            }
            Logger.getLogger(DBHistoryCreator.class).error(e.getMessage(), e);
            return JobStatusType.STATUS_TYPE_FAILED;
        } finally {
            // current is cleared first, so a later cancel does not flag this finished monitor and
            // a new run can begin.
            synchronized (this) {
                current = null;
            }

            end();
            if (workers != null) {
                workers.dispose();
            }
            if (loggingThreadFactory != null) {
                loggingThreadFactory.waitTillAllAreLogged();
            }

            if (isFromReindex()) {
                TxLogger.logGlobalSummary("Summary after DBHistoryCreator");
            }
        }

    }

    /**
     * Inline mode runs the task now and reports whether to go on; pool mode only queues the task
     * and always says to go on, leaving the stop decision to waitForFutures.
     */
    private boolean addToWorkers(@Nullable ParallelWorkers<Boolean> workers, @NotNull Callable<Boolean> task) throws Exception {
        if (workers == null) {
            boolean shouldContinue = task.call();
            if (!shouldContinue) {
                return false;
            }
        } else {
            workers.addTask(task);
        }
        return true;
    }

    @NotNull
    private Callable<Boolean> getTask(final int size, @NotNull final StatusMap monitor, @NotNull final AtomicInteger index, @NotNull final AtomicInteger done, @NotNull final IProgressMonitor progress, @Nullable final ILogger log, final boolean clearCacheAfterEachCommand) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return processCommand(size, monitor, index, done, progress, log, clearCacheAfterEachCommand);
            }
        };
    }

    /**
     * Futures are read in the order getAllFutures gives them; once one yields false, every later
     * one is cancelled without interrupting a task already running. Other exceptions are logged
     * and the loop goes on, unless maybeRethrowCanceled rethrows a cancel.
     */
    private void waitForFutures(ParallelWorkers<Boolean> workers, ILogger log) {
        boolean shouldContinue = true;
        for (Future<Boolean> f : workers.getAllFutures()) {
            try {
                if (shouldContinue) {
                    shouldContinue = f.get();
                } else {
                    f.cancel(false);
                }
            } catch (Exception e) {
                ProgressMonitorContext.maybeRethrowCanceled(e);
                if (log != null) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    private boolean processCommand(int size, @NotNull StatusMap monitor, @NotNull AtomicInteger index, @NotNull AtomicInteger done, @NotNull IProgressMonitor progress, @Nullable ILogger log, boolean clearCacheAfterEachCommand) {
        // The position is taken before the cancel check, so a canceled task still uses up one
        // index.
        int jdx = index.getAndAdd(1);
        try {

            // Checked before each command, so cancel() stops the run between commands rather than
            // inside one.
            if (progress.isCanceled()) {
                return false;
            }

            final IIndexHistoryCommand command = historyFillingCommands.get(jdx);
            // the status map uses 1-based command numbers
            monitor.begin(jdx + 1);
            boolean canContinue = decorateCommand(command, clearCacheAfterEachCommand, progress).runWEx();
            // A false result stops the run: the command is not ended in the status map, progress
            // does not advance, and callers skip the commands after it.
            if (!canContinue) {
                return false;
            }
            int doneCount = done.addAndGet(1);
            if (log != null) {
                log.info(String.format("Executed command #%d/%d %s", doneCount, size, command.toString()));
            }
            monitor.end(jdx + 1);
            progress.worked(1);


        } catch (Exception ex) {
            // Every exception is swallowed and the method still returns true; only when the status
            // file reads "Started OK" is the failure logged and the command recorded as failed.
            if ("Started OK".equals(StatusFile.getInstance().getStatus())) {
                if (log != null) {
                    log.error("Command execution failed", ex);
                }
                Logger.getLogger(DBHistoryCreator.class).error(ex.getMessage(), ex);
                monitor.addToFailed(jdx + 1);
                return true;
            }
        } finally {
            // Runs after every outcome (success, stop or exception), so the status map's
            // unfinished record is refreshed after each command.
            monitor.markUnfinishedCommands();
        }
        return true;
    }

    // Wraps the command in nested contexts: read-only tx, thread dump suppression, transaction and date cache, cache invalidation.
    private RunnableWEx<Boolean> decorateCommand(final IIndexHistoryCommand command, final boolean clearCacheAfterEachCommand, final IProgressMonitor progress) {
        // Innermost layer: the subclass per-command hooks bracket the command itself, and
        // endCommand runs even when the command throws.
        RunnableWEx<Boolean> commandRunner = new RunnableWEx<Boolean>() {
            @Override
            public Boolean runWEx() throws Exception {
                DBHistoryCreator.this.beginCommand();
                try {

                    return command.execute(objectIndex, progress);

                } finally {
                    DBHistoryCreator.this.endCommand();
                }
            }
        };
        RunnableWEx<Boolean> cacheClearRunner = new RunnableWEx<Boolean>() {
            @Override
            public Boolean runWEx() throws Exception {

                if (clearCacheAfterEachCommand) {
                    try (CacheInvalidatorContext context = new CacheInvalidatorContext()) {
                        return commandRunner.runWRet();
                    }
                } else {
                    return commandRunner.runWEx();
                }
            }
        };
        RunnableWEx<Boolean> transactionRunner = new RunnableWEx<Boolean>() {
            @Override
            public Boolean runWEx() throws Exception {
                ITransactionService txService = null;

                // A transaction is opened only for commands that ask for one and only once the
                // platform is initialized; the finally block ends it whether the command returns
                // or throws.
                if (command.needsTransaction() && PlatformContext.isInitialized()) {
                    txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
                    txService.beginTx();
                }

                try {
                    try (DateFieldsCacheContext context = new DateFieldsCacheContext();) {

                        return cacheClearRunner.runWEx();
                    }

                } finally {
                    if (txService != null) {
                        txService.endTx(true);
                    }
                }
            }
        };
        RunnableWEx<Boolean> dumpThreadsRunner = new RunnableWEx<Boolean>() {
            @Override
            public Boolean runWEx() throws Exception {
                // Thread dumps are suppressed for the command unless the subclass asks for them.
                if (shouldDumpThreads()) {
                    return transactionRunner.runWEx();
                } else {
                    try (DoNotDumpThreadsContext context = new DoNotDumpThreadsContext()) {
                        return transactionRunner.runWEx();
                    }
                }
            }
        };
        RunnableWEx<Boolean> roTxRunner = new RunnableWEx<Boolean>() {
            @Override
            public Boolean runWEx() throws Exception {
                try (InternalROTxContext context = new InternalROTxContext()) {
                    return dumpThreadsRunner.runWRet();
                }
            }
        };
        // The returned runner is the outermost layer, so each context is closed only after every
        // context inside it.
        return roTxRunner;
    }


    /**
     * Only flags the monitor of the run in progress, and commands check the flag before starting,
     * so a running command completes first; does nothing when idle.
     */
    public final synchronized void cancel() {
        if (current != null) {
            current.setCanceled(true);
        }
    }

    protected abstract void begin();

    protected abstract void end();

    protected abstract void beginCommand();

    protected abstract void endCommand();

    protected abstract void postDoCreate(IProgressMonitor progress, ILogger log);

    protected abstract boolean shouldDumpThreads();

    @Nullable
    protected abstract File getCommandsDir();

}
