/*
 * Job factory that runs the shared reindex history creator as a hidden job. The run waits for
 * server startup and for attachment indexing, then calls doCreate with cache clearing after each
 * command and maps its result to a job status. A static field keeps more than one such run from
 * going at once.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;

public class DBHistoryCreatorJob implements IJobUnitFactory {

    public static final String JOB_NAME = "cydevia.jobs.db.history";
    /**
     * Resolved once, when the class loads.
     */
    public static final String JOB_LABEL = Localization.getString(JOB_NAME);

    @Override
    public String getName() {
        return JOB_NAME;
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    /**
     * Set under the class lock while a job unit runs, and shared by all units of this factory.
     */
    private static IJob runningInstance;

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {

        // Returns the shared reindex creator; the null arguments take effect only if none exists
        // yet.
        final DBHistoryCreator creator = DBHistoryCreator.getInstance(null, null, true, null);
        return new AbstractJobUnit(JOB_LABEL, this) {
            @Override
            public int getWorkLength() {
                return creator.getCommandsCount();
            }

            @Override
            protected IJobStatus runInternal(IProgressMonitor progress) {

                synchronized (DBHistoryCreatorJob.class) {
                    if (runningInstance != null) {
                        // A second unit started while one is running ends at once as cancelled.
                        return getStatusCancelled(null);
                    }
                    runningInstance = getJob();
                }

                JobStatusType done;
                try {
                    StatusFile.getInstance().waitUntilStartedOk();
                    AttachmentIndexerJob.waitUntilFinished();


                    done = creator.doCreate(progress, getLogger(), true);
                } finally {
                    synchronized (DBHistoryCreatorJob.class) {
                        runningInstance = null;
                    }
                }
                // Any result other than CANCELLED or OK, including FAILED, is reported as failed,
                // with a pointer to the logs.
                if (done.equals(JobStatusType.STATUS_TYPE_CANCELLED)) {
                    return getStatusCancelled(null);
                } else if (done.equals(JobStatusType.STATUS_TYPE_OK)) {
                    return getStatusOK(null);
                } else {
                    return getStatusFailed(Localization.getString("core.job.dbHistoryCreator.failed.seeLogs"), null);
                }

            }
        };
    }


}
