/*
 * Queues attachment indexers onto one shared daemon worker thread, or runs them inline when
 * synchronous attachment indexing is forced. createImpl appends an indexer to the static queue and
 * notifies the worker. The worker takes entries in FIFO order and calls doCreate, as the system
 * user when the platform is initialized. The queue's monitor guards queue and running and carries
 * the wake-ups between createImpl, the worker and waitUntilEverythingIsProcessed. A platform
 * shutdown hook sets shutdown and wakes all waiters.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Indexer which queues itself to be processed by a background daemon thread, unless synchronous
 * attachment indexing is forced.
 */
public class AttachmentIndexerNormal extends AttachmentIndexer {
    static final Logger log = Logger.getLogger(AttachmentIndexerNormal.class);
    
    /* package */ static final List<AttachmentIndexerNormal> queue = new ArrayList<AttachmentIndexerNormal>();
    /* package */ static volatile boolean shutdown = false;
    /** True while the worker runs an indexer it took from the queue; guarded by the queue. */
    /* package */ static boolean running = false;
    
    private static final Thread t = new Thread(new Runnable() {
		@Override
		public void run() {
	    	while(! shutdown) {
	    		final AttachmentIndexerNormal indexer;
	    		synchronized(queue) {
	    			// Before each wait the worker clears running and notifies, which is how
	    			// waitUntilEverythingIsProcessed learns that the previous indexer finished.
	    			while(! (shutdown || ! queue.isEmpty())) {
	    				running = false;
	    				queue.notifyAll();
	    				try {
	    					queue.wait();
	    				} catch(InterruptedException ie) {
	    					throw new RuntimeException(ie);
	    				}
	    			}
	    			// Null only when shutdown wakes the worker with an empty queue. If shutdown is
	    			// set while entries remain, one more is taken and run, then the outer loop
	    			// exits and the rest stay queued.
	    			indexer = queue.isEmpty() ? null : queue.remove(0);
	    			// Setting running before the lock is released keeps waiters from treating the
	    			// now-empty queue as done while this indexer still runs.
	    			running = indexer != null;
	    		}
	    		if(indexer != null) {
	    			PrivilegedAction<Void> action = new PrivilegedAction<Void>() {
	    				@Override
	    				public Void run() {
	    					try {
	    						indexer.doCreate();
	    					} catch(Throwable th) {
	    						// Lets the progress-monitor context rethrow what it treats as a
	    						// cancellation; any other failure is only logged, so the worker
	    						// keeps serving the queue.
	    						ProgressMonitorContext.maybeRethrowCanceled(th);
	    						log.error(th.getMessage(), th);
	    					}
	    					return null;
	    				}
	    			};
	    			// Without an initialized platform there is no security service, so the action
	    			// runs directly on the worker.
	    			if(PlatformContext.isInitialized()) {
		    			ISecurityService security = 
	    					PlatformContext.getPlatform().lookupService(ISecurityService.class);
	    				security.doAsSystemUser(action);
	    			} else {
	    				action.run();
	    			}
	    		}
	    	}
		}
    }, "AttachmentIndexerNormal");

    static {
    	t.setDaemon(true);
    	t.start();
    	if(PlatformContext.isInitialized()) {
    		IShutdownService ss = 
    			PlatformContext.getPlatform().lookupService(IShutdownService.class);
    		ss.registerShutdownHook(new Runnable() {
				@Override
				public void run() {
					shutdown = true;
					synchronized(queue) {
						queue.notifyAll();
					}
				}
    		});
    	}
    }

    public static void waitUntilEverythingIsProcessed() {
    	synchronized(queue) {
    		boolean logged = false;
			// Returns once shutdown is set, or once the queue is empty and the worker holds no
			// indexer; the item count is logged only before the first wait.
			while(! (shutdown || (queue.isEmpty() && ! running))) {
				if(! logged) {
					log.info("Waiting until " + queue.size() + " items are processed.");
					logged = true;
				}
    			try {
    				queue.wait();
    			} catch(InterruptedException ie) {
    				throw new RuntimeException(ie);
    			}
    		}
			if(logged) {
				log.info("Waiting finished.");
			}
    	}
    }

    /**
     * @return <code>true</code> iff we are currently running inside the special indexing thread.
     */
    public static boolean isRunningOnCurrentThread() {
    	return Thread.currentThread().equals(t);
    }

    protected AttachmentIndexerNormal(ObjectIndex objectIndex) {
    	super(objectIndex, null);
	}

	@Override
	public boolean isFromReindex() {
		return false;
	}
	
	@Override
	protected List<IIndexHeadCommand> createCommandList(Object param) {
		return new ArrayList<IIndexHeadCommand>();
	}

	@Override
	protected void createImpl() {
		// With no commands nothing is queued, so the worker never receives an empty indexer.
		if(attachmentIndexingCommands.isEmpty()) {
			return;
		}
		if(! synchronousAttachmentIndexingAlways()) {
    		synchronized(queue) {
    			queue.add(this);
    			queue.notifyAll();
    		}
		} else {
			doCreate();
		}
	}

	@Override protected void begin() {}
	@Override protected void end() {}
	@Override protected void beginCommand() {}
	@Override protected void endCommand() {}
	@Override protected void postDoCreate(IProgressMonitor progress, ILogger log) {}
	
	@Override
	protected boolean shouldDumpThreads() {
		return true;
	}

	@Override
	@Nullable
	protected File getCommandsDir() {
		return null;
	}

}
