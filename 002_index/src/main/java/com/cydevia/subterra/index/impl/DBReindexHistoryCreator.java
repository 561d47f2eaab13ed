/*
 * Runs history creation during a reindex, storing commands on disk in an ObjectList backed by two
 * files in a commands directory. A per-instance shutdown hook cancels the run. createImpl runs
 * doCreate inline only when synchronous creation during reindex is on; otherwise it does nothing.
 * begin and end bracket the run by adding and then clearing the features that are not indexed and
 * by waking and sleeping the list. beginCommand and endCommand mark the current thread so
 * isRunningOnCurrentThread can report it, and postDoCreate preloads baseline views before flagging
 * history as available.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.collection.buffered.ObjectList;
import com.cydevia.core.util.collection.buffered.RAFStorageFactory;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.jobs.spi.service.Log4jLogger;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.ext.AbstractDocumentCreator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class DBReindexHistoryCreator extends DBHistoryCreator {

    /**
     * Holds this creator only between beginCommand and endCommand on a given thread; remove in
     * endCommand keeps it from staying set on that thread.
     */
    private static final ThreadLocal<Object> runningTL = new ThreadLocal<>();

    private final File commandsDir;

    public static boolean isRunningOnCurrentThread() {
        if (runningTL.get() != null)
            return true;
        return false;
    }

    private static Collection<String> getNotIndexedFeatures() {
        // With the system property set to true, three comment features are excluded from history
        // indexing; otherwise the set is empty and begin adds nothing.
        if (Boolean.getBoolean("com.cydevia.platform.sql.doNotIndexWIsCommentsInHistory")) {
            return Arrays.asList("comments.text", "comments.title", "comments.author.id");
        }
        return Collections.emptySet();
    }

    protected DBReindexHistoryCreator(IDb db, ObjectIndex objectIndex, File commandsDir) {
        super(db, objectIndex, commandsDir);
        this.commandsDir = commandsDir;

        if (PlatformContext.isInitialized()) {
            IShutdownService ss = PlatformContext.getPlatform().lookupService(IShutdownService.class);
            // Each instance registers its own hook, so every creator built while the platform is
            // initialized is cancelled at shutdown.
            ss.registerShutdownHook(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            });
        }
    }

    @Override
    public boolean isFromReindex() {
        return true;
    }

    @Override
    protected List<IIndexHistoryCommand> createCommandList(Object param) {
        // The parameter must be a File naming the directory that holds the two backing files.
        File commands = new File((File) param, "commands");
        File commandsIx = new File((File) param, "commands.ix");
        return new ObjectList(new RAFStorageFactory(2, commandsIx, 0), new RAFStorageFactory(4, commands, 0));
    }

    @Override
    protected void createImpl() {
        // When this check fails, nothing is created here; the caller must start creation some
        // other way.
        if (synchronousHistoryCreationDuringReindex()) {
            MeasureTime mt = new MeasureTime();
            Logger startupLog = Logger.getLogger("com.cydevia.platform.startup");
            startupLog.info(" -- Creating historical database...");
            // The boolean passed as false and the NullProgressMonitor mean progress is not
            // reported; messages go to the startup logger with an indent prefix.
            doCreate(new NullProgressMonitor(), new Log4jLogger(startupLog, " -- -- "), false);
            startupLog.info(" -- Creating historical database... DONE in " + mt);
        }
    }

    @Override
    protected void begin() {
        // Added once per run; end clears the whole set, so anything else put in it during the run
        // is removed as well.
        AbstractDocumentCreator.NOT_INDEXED_FEATURES.get().addAll(getNotIndexedFeatures());
        try {
            ((ObjectList) historyFillingCommands).wakeup();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    protected void end() {
        ((ObjectList) historyFillingCommands).sleep();
        // Cleared after the list is put to sleep, reversing the order of begin.
        AbstractDocumentCreator.NOT_INDEXED_FEATURES.get().clear();
    }

    @Override
    protected void beginCommand() {
        runningTL.set(this);
    }

    @Override
    protected void endCommand() {
        runningTL.remove();
    }

    @Override
    protected void postDoCreate(IProgressMonitor progress, ILogger log) {
        // Preload runs first, so history is flagged available only after preloading returns
        // without throwing.
        db.preloadBaselineViewsCache(progress, log);
        db.setHistoryAvailable();
    }

    @Override
    protected boolean shouldDumpThreads() {
        return false;
    }

    @Override
    @Nullable
    protected File getCommandsDir() {
        return commandsDir;
    }

}
