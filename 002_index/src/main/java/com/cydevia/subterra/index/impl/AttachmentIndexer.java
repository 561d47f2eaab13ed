/*
 * Queues attachment indexing commands and runs them in a resumable way with progress tracking.
 * getInstance returns one shared reindex variant, or a fresh normal variant. Subclasses supply the
 * command list, the begin/end guard around list access, per-command hooks and the status
 * directory. doCreate reads a StatusMap to find where an earlier run stopped, resubmits unfinished
 * commands, runs the rest on parallel workers for reindexing or inline otherwise, then records
 * completion. The current field allows one doCreate per instance at a time and lets cancel flag
 * the running monitor.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.threads.DaemonThreadFactory;
import com.cydevia.core.util.threads.ParallelWorkers;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.internal.LoggingThreadFactory;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.security.DoAsUserThreadFactory;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.spi.cache.DoNotDumpThreadsContext;
import com.cydevia.platform.spi.cache.InternalROTxContext;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AttachmentIndexer
{
    /**
     * Created lazily under the class lock; once it exists, later reindexing calls to getInstance
     * return it and ignore their objectIndex and tmpDir.
     */
    private static AttachmentIndexerReindex reindexInstance = null;
    private final ObjectIndex objectIndex;
    protected final List<IIndexHeadCommand> attachmentIndexingCommands;
    /**
     * Progress monitor of the running doCreate, or null when idle. It is guarded by this
     * instance's lock and used both to refuse a second run and by cancel.
     */
    private IProgressMonitor current;

    public static AttachmentIndexer getInstance(ObjectIndex objectIndex, boolean reindexing, File tmpDir)
    {
        if (reindexing)
        {
            synchronized (AttachmentIndexer.class)
            {
                if (reindexInstance == null)
                {
                    reindexInstance = new AttachmentIndexerReindex(objectIndex, tmpDir);
                }
                return reindexInstance;
            }
        }
        return new AttachmentIndexerNormal(objectIndex);
    }

    /**
     * Being static synchronized, it shares the class lock with the creation block in getInstance,
     * and it does nothing before a reindex instance exists.
     */
    public synchronized static void cancelReindexInstance()
    {
        if (reindexInstance != null)
        {
            reindexInstance.cancel();
        }
    }

    public static boolean isRunningOnCurrentThread()
    {
        return AttachmentIndexerNormal.isRunningOnCurrentThread() || AttachmentIndexerReindex.isRunningOnCurrentThread();
    }

    protected static boolean synchronousAttachmentIndexingAlways()
    {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case.
        return Boolean.getBoolean("com.cydevia.platform.sql.synchronousAttachmentIndexingAlways");
    }

    protected AttachmentIndexer(ObjectIndex objectIndex, Object param)
    {
        this.objectIndex = objectIndex;
        // createCommandList runs inside this constructor, so a subclass override runs before the
        // subclass's own fields are initialized.
        attachmentIndexingCommands = createCommandList(param);
    }

    public abstract boolean isFromReindex();

    protected abstract List<IIndexHeadCommand> createCommandList(Object param);

    public final synchronized void addCommand(IIndexHeadCommand command)
    {
        try
        {
            // begin and end bracket every access to the command list, and end runs even when the
            // access throws.
            begin();
            attachmentIndexingCommands.add(command);
        }
        finally
        {
            end();
        }
    }

    public final synchronized int getCommandsCount()
    {
        try
        {
            begin();
            return attachmentIndexingCommands.size();
        }
        finally
        {
            end();
        }
    }

    public final void create()
    {
        createImpl();
    }

    protected abstract void createImpl();

    protected final void doCreate()
    {
        // Runs with a no-op progress monitor and no logger, and drops the resulting status.
        doCreate(new NullProgressMonitor(), null);
    }

    public final IJobStatus.JobStatusType doCreate(IProgressMonitor progress, ILogger log)
    {
        synchronized (this)
        {
            // A call made while a run is in progress returns cancelled at once and leaves the
            // queue untouched.
            if (current != null)
            {
                if (log != null)
                {
                    log.info("Attachment Indexer is already running!");
                }
                return IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED;
            }
            current = progress;
        }
        final StatusMap monitor = new StatusMap(getCommandsDir());
        LoggingThreadFactory loggingThreadFactory = null;
        ParallelWorkers<Boolean> workers = null;

        // The start index comes from the last finished position, or else from one past the highest
        // unfinished one. Example: lastDone 4 gives first 5; lastDone -1 with unfinished {2, 7}
        // gives 8; neither gives 0.
        Collection<Integer> unfinished = monitor.readUnfinishedCommands();
        int lastDone = monitor.getFirstToProcess();
        int first = 0;

        if (lastDone > -1)
        {
            first = (lastDone + 1);
        }
        else if (!unfinished.isEmpty())
        {
            first = Collections.max(unfinished) + 1;
        }

        try
        {
            begin();
            int size = attachmentIndexingCommands.size();
            int numOfWorkers = 1;
            // reindexing runs commands on parallel workers, otherwise they run on the calling thread
            if (this instanceof AttachmentIndexerReindex)
            {
                numOfWorkers = StartupConfig.getNumOfWorkersAttachmentIndexer();
                loggingThreadFactory = new LoggingThreadFactory(DoAsUserThreadFactory.doAsSystemUser(new DaemonThreadFactory("AttachmentIndexer")));
                workers = new ParallelWorkers<>(numOfWorkers, loggingThreadFactory);
            }
            // One unit per command, the first of them done before and worked at once. The extra unit
            // of work is the final worked(1) after postDoCreate.
            progress.beginTask("Attachment Indexing", size + 1);
            // Commands before first are counted as already done.
            progress.worked(first);
            boolean shouldContinue;
            for (Integer fidx : unfinished)
            {
                // Each unfinished index gets its own counter, so the task runs exactly that
                // command; these tasks are submitted before the main sequence.
                Callable<Boolean> task = getTask(size, monitor, new AtomicInteger(fidx), progress, log);
                // Inline, a task returns false once progress is cancelled, and that stops any
                // further submission.
                shouldContinue = addToWorkers(workers, task);
                if (!shouldContinue)
                {
                    break;
                }
            }
            // One counter is shared by the main loop. Each task claims the next index when it
            // runs, not when it is submitted, so the loop only decides how many tasks exist.
            AtomicInteger ai = new AtomicInteger(first);
            for (int idx = first; idx < size; idx++)
            {
                Callable<Boolean> task = getTask(size, monitor, ai, progress, log);
                shouldContinue = addToWorkers(workers, task);
                if (!shouldContinue)
                {
                    break;
                }
            }
            if (workers != null)
            {
                waitForFutures(workers, log);
            }
            // postDoCreate still runs after a cancellation; only marking the queue done is
            // skipped.
            postDoCreate(progress, log);
            progress.worked(1);
            progress.done();
            if (progress.isCanceled())
            {
                return IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED;
            }
            // The queue is marked finished only when the run was not cancelled, and the StatusMap
            // then supplies the returned status.
            monitor.markDone(size - 1);
            return monitor.getStatus();
        }
        catch (Exception e)
        {
            if (log != null)
            {
                log.error(e.getMessage(), e);
            }
            Logger.getLogger(AttachmentIndexer.class).error(e.getMessage(), e);
            return IJobStatus.JobStatusType.STATUS_TYPE_FAILED;
        }
        finally
        {
            // current is cleared before end and before the workers are disposed, so a new doCreate
            // can start while cleanup is still going on.
            synchronized (this)
            {
                current = null;
            }
            end();
            if (workers != null)
            {
                workers.dispose();
            }
            if (loggingThreadFactory != null)
            {
                loggingThreadFactory.waitTillAllAreLogged();
            }
            if (isFromReindex())
            {
                TxLogger.logGlobalSummary("Summary after AttachmentIndexer");
            }
        }
    }

    private boolean addToWorkers(@Nullable ParallelWorkers<Boolean> workers, @NotNull Callable<Boolean> task) throws Exception
    {
        // Inline, the task runs on the calling thread and its exceptions reach doCreate's catch,
        // which fails the whole run.
        if (workers == null)
        {
            boolean shouldContinue = task.call();
            if (!shouldContinue)
            {
                return false;
            }
        }
        else
        {
            workers.addTask(task);
        }
        return true;
    }

    @NotNull
    private Callable<Boolean> getTask(final int size, @NotNull final StatusMap monitor, @NotNull final AtomicInteger ai, @NotNull final IProgressMonitor progress, @Nullable final ILogger log)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // Cancellation is checked before an index is claimed, so a cancelled task leaves
                // the counter unchanged.
                if (progress.isCanceled())
                {
                    return false;
                }
                processCommand(size, monitor, ai, progress, log);
                progress.worked(1);
                return true;
            }
        };
    }

    private void waitForFutures(final ParallelWorkers<Boolean> workers, final ILogger log)
    {
        boolean shouldContinue = true;
        // Futures are awaited in order; after the first false, the rest are cancelled without
        // interrupting them. Exceptions are logged and the loop goes on, unless
        // ProgressMonitorContext rethrows a cancellation.
        for (Future<Boolean> f : workers.getAllFutures())
        {
            try
            {
                if (shouldContinue)
                {
                    shouldContinue = f.get();
                }
                else
                {
                    f.cancel(false);
                }
            }
            catch (Exception e)
            {
                ProgressMonitorContext.maybeRethrowCanceled(e);
                if (log != null)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    private void processCommand(int size, @NotNull final StatusMap monitor, @NotNull AtomicInteger ai, @NotNull IProgressMonitor progress, @Nullable ILogger log)
    {
        // getAndAdd lets concurrent workers each claim a distinct list index.
        int jdx = ai.getAndAdd(1);
        try
        {
            IIndexHeadCommand command = attachmentIndexingCommands.get(jdx);
            // The StatusMap is given one-based positions, so the command at list index 0 is
            // recorded as 1.
            monitor.begin(jdx + 1);
            executeCommand(command, progress);
            if (log != null)
            {
                log.info(String.format("Executed command #%d/%d %s", jdx + 1, size, command.toString()));
            }
            monitor.end(jdx + 1);
        }
        catch (Exception ex)
        {
            // Failures are logged and recorded as failed only once the server status reads
            // "Started OK"; otherwise the exception is dropped. In neither case is monitor.end
            // called.
            if ("Started OK".equals(StatusFile.getInstance().getStatus()))
            {
                if (log != null)
                {
                    log.error("Command execution failed", ex);
                }
                Logger.getLogger(AttachmentIndexer.class).error(ex.getMessage(), ex);
                monitor.addToFailed(jdx + 1);
            }
        }
        finally
        {
            // The unfinished set is saved after every command, whether it succeeded or failed, so
            // a later run can resume from it.
            monitor.markUnfinishedCommands();
        }
    }

    private void executeCommand(@NotNull IIndexHeadCommand command, @NotNull IProgressMonitor progress) throws Exception
    {
        // Each command runs in an internal read-only transaction context, and thread dumping is
        // suppressed unless shouldDumpThreads allows it.
        try (InternalROTxContext internalROTxContext = new InternalROTxContext())
        {
            if (shouldDumpThreads())
            {
                executeCommandInternal(command, progress);
            }
            else
            {
                try (DoNotDumpThreadsContext ignored = new DoNotDumpThreadsContext())
                {
                    executeCommandInternal(command, progress);
                }
            }
        }
    }

    private void executeCommandInternal(@NotNull IIndexHeadCommand command, @NotNull IProgressMonitor progress) throws Exception
    {
        // Each command gets a fresh cache context, so cached values never carry over between
        // commands. beginCommand and endCommand bracket execute even when it throws.
        try (AttachmentIndexerCacheContext context = new AttachmentIndexerCacheContext())
        {
            beginCommand();
            try
            {
                command.execute(objectIndex, progress);
            }
            finally
            {
                endCommand();
            }
        }
    }


    /**
     * Only flags the monitor; running tasks notice it at their next isCanceled check.
     */
    public final synchronized void cancel()
    {
        if (current != null)
        {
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
