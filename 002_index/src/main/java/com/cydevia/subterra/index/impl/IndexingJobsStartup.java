/*
 * Looks up the job service, then starts a background thread that schedules two jobs: one for
 * attachment indexing and one for DB history creation. In a cluster whose info service is the
 * ClusterInfoServiceImpl class, that thread first waits until this node has started up. Each job
 * is scheduled only when its synchronous mode is off, and a failure in one is logged without
 * stopping the other.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.info.internal.ClusterInfoServiceImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IndexingJobsStartup {

	@NotNull
	private static final Logger log = Logger.getLogger(IndexingJobsStartup.class);

	@NotNull
	private final IJobService jobsService;

	public IndexingJobsStartup() {
		// The final field is set before the thread starts, so the thread always sees the looked-up
		// service; the constructor returns without waiting for the thread.
		jobsService = PlatformContext.getPlatform().lookupService(IJobService.class);
		
		// Jobs are scheduled in a background thread, in a cluster only after this node has started.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ClusterService cluster = PlatformContext.getPlatform().lookupService(ClusterService.class);
				if (cluster.isCluster()) {
				    ClusterInfoService infService = cluster.info();
                    // With any other info service implementation there is no wait, and the jobs
                    // are scheduled at once.
                    if (infService instanceof ClusterInfoServiceImpl) {
                        ClusterInfoServiceImpl infServiceImpl = (ClusterInfoServiceImpl) infService;
                        infServiceImpl.waitUntilNodeStartup(infService.getThisNode());
                    }
				}
				
				// This call catches its own exceptions, so the history job is still scheduled if
				// this one fails.
				startAttachmentIndexerJob();
				startHistoryCreationJob();
			}
			
		});
		t.start();
	}

	/**
	 * Starts the attachment indexer job if needed.
	 */
	protected void startAttachmentIndexerJob() {
		// When attachments are always indexed synchronously, no background job is spawned.
		if (!AttachmentIndexer.synchronousAttachmentIndexingAlways()) {
			try {
				IJobUnitFactory factory = jobsService.getJobUnitRepository().getJobUnitFactory(
						"cydevia.jobs.attachment.indexer");

				IJob job = jobsService.getJobManager().spawnJob(
						factory.createJobUnit(AttachmentIndexerJob.JOB_LABEL), null);
				job.schedule();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
    
    /**
     * Starts the DB history creator job if needed.
     */
    protected void startHistoryCreationJob() {
        if (!DBHistoryCreator.synchronousHistoryCreationDuringReindex()) {
            try {
                IJobUnitFactory factory = jobsService.getJobUnitRepository().getJobUnitFactory(
                        "cydevia.jobs.db.history");

                IJob job = jobsService.getJobManager().spawnJob(
                        factory.createJobUnit(DBHistoryCreatorJob.JOB_LABEL), null);
                job.schedule();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
