/*
 * Factory for a hidden job that runs the shared reindex attachment indexer. The unit waits for the
 * server to report a successful start, runs doCreate, and maps the result to a job status.
 * runningInstance keeps to one such job at a time and lets waitUntilFinished join it.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;

public class AttachmentIndexerJob implements IJobUnitFactory
{
    public static final String JOB_NAME = "cydevia.jobs.attachment.indexer";
    public static final String JOB_LABEL = Localization.getString("cydevia.jobs.attachment.indexer");
    /**
     * The job currently running, or null; it is read and written only under the class lock.
     */
    private static IJob runningInstance;

    static void waitUntilFinished()
    {
        IJob j;
        // The reference is copied under the lock and joined outside it, so the running job can
        // take the lock to clear the field without a deadlock.
        synchronized (AttachmentIndexerJob.class)
        {
            j = runningInstance;
        }
        if (j != null)
        {
            try
            {
                j.join();
            }
            catch (InterruptedException ie)
            {
                // An interrupted wait surfaces as a RuntimeException that wraps the
                // InterruptedException.
                throw new RuntimeException(ie);
            }
        }
    }

    public String getName()
    {
        return JOB_NAME;
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit)
    {
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException
    {
        // With reindexing true, an existing shared instance is returned; the null objectIndex and
        // tmpDir matter only if the instance is created here.
        final AttachmentIndexer indexer = AttachmentIndexer.getInstance(null, true, null);
        return new AbstractJobUnit(JOB_LABEL, AttachmentIndexerJob.this)
        {
            public int getWorkLength()
            {
                // Reports the current queue size, which can change while the job runs.
                return indexer.getCommandsCount();
            }

            protected IJobStatus runInternal(IProgressMonitor progress)
            {
                synchronized (AttachmentIndexerJob.class)
                {
                    if (runningInstance != null)
                    {
                        // A second concurrent run ends as cancelled without touching the indexer.
                        return getStatusCancelled(null);
                    }
                    runningInstance = getJob();
                }
                IJobStatus.JobStatusType done;
                try
                {
                    StatusFile.getInstance().waitUntilStartedOk();
                    done = indexer.doCreate(progress, getLogger());
                }
                finally
                {
                    synchronized (AttachmentIndexerJob.class)
                    {
                        // Cleared in finally, so a failed run does not block later ones.
                        runningInstance = null;
                    }
                }
                if (done.equals(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED))
                {
                    return getStatusCancelled(null);
                }
                if (done.equals(IJobStatus.JobStatusType.STATUS_TYPE_OK))
                {
                    return getStatusOK(null);
                }
                // Any result other than cancelled or OK ends as failed, with a localized message
                // pointing to the logs.
                return getStatusFailed(Localization.getString("core.job.attachmentIndexer.failed.seeLogs"), null);
            }
        };
    }
}
