/*
 * Attachment indexer whose commands live in a disk-backed ObjectList under a commands directory,
 * rather than in the shared queue used by the normal indexer. createImpl does the work inline only
 * when synchronous attachment indexing is forced. begin and end wake and sleep that list around
 * processing. beginCommand and endCommand mark the current thread so isRunningOnCurrentThread can
 * answer. Each instance registers a shutdown hook that cancels it.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.collection.buffered.ObjectList;
import com.cydevia.core.util.collection.buffered.RAFStorageFactory;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Indexer which is not queued; its commands are stored in files inside the commands directory.
 */
public class AttachmentIndexerReindex extends AttachmentIndexer {
    /**
     * Holds the running indexer only between beginCommand and endCommand on that thread; remove
     * clears it so the thread does not keep reporting itself as indexing.
     */
    static private final ThreadLocal<Object> runningTL = new ThreadLocal<Object>();
    
    private final File commandsDir;

    /**
     * @return <code>true</code> iff we are currently running inside the indexing thread.
     */
    public static boolean isRunningOnCurrentThread() {
    	if(runningTL.get() != null) {
    		return true;
    	}
    	return false;
    }

	protected AttachmentIndexerReindex(ObjectIndex objectIndex, File commandsDir) {
    	super(objectIndex, commandsDir);
		this.commandsDir = commandsDir;

		// The hook is registered per instance, so every reindexer created adds another one.
		if(PlatformContext.isInitialized()) {
    		IShutdownService ss = 
    			PlatformContext.getPlatform().lookupService(IShutdownService.class);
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

	@SuppressWarnings("unchecked")
	@Override
	protected List<IIndexHeadCommand> createCommandList(Object param) {
		// param is taken as the directory that holds the commands data file and its commands.ix
		// index file.
		File commands = new File((File)param, "commands");
		File commandsIx = new File((File)param, "commands.ix");
		return (List) new ObjectList(
				new RAFStorageFactory(2, commandsIx, 0),
				new RAFStorageFactory(4, commands, 0));
	}

	@Override
	protected void createImpl() {
		// Otherwise nothing runs here, and the commands stay in their files.
		if(synchronousAttachmentIndexingAlways()) {
			doCreate();
		}
	}
	
	@Override
	protected void begin() {
    	try {
			((ObjectList<?>)attachmentIndexingCommands).wakeup();
		} catch(IOException ioe) {
			// An I/O failure while waking the list aborts processing as an unchecked exception.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	protected void end() {
    	((ObjectList<?>)attachmentIndexingCommands).sleep();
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
