// Stands in for the host platform's API: the base of job units.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.service.Log4jLogger;

import org.apache.log4j.Logger;

/**
 * Base of job units: subclasses do their work in {@link #runInternal(IProgressMonitor)} and answer
 * with one of the statuses made here. The unit logs to the log4j logger
 * "com.cydevia.platform.jobs.&lt;factory name&gt;".
 */
public abstract class AbstractJobUnit implements IJobUnit {

    private final IJobUnitFactory factory;
    private final ILogger logger;
    private volatile IJob job;

    protected AbstractJobUnit(String name, IJobUnitFactory factory) {
        this.factory = factory;
        this.logger = new Log4jLogger(Logger.getLogger("com.cydevia.platform.jobs." + factory.getName()), name + ": ");
    }

    @Override
    public IJobUnitFactory getFactory() {
        return factory;
    }

    @Override
    public void setJob(IJob job) {
        this.job = job;
    }

    /**
     * @return the job that runs this unit
     */
    public IJob getJob() {
        return job;
    }

    public ILogger getLogger() {
        return logger;
    }

    @Override
    public final IJobStatus run(IProgressMonitor progress) {
        return runInternal(progress);
    }

    protected abstract IJobStatus runInternal(IProgressMonitor progress);

    protected IJobStatus getStatusOK(String message) {
        return new JobStatus(JobStatusType.STATUS_TYPE_OK, message);
    }

    protected IJobStatus getStatusCancelled(String message) {
        return new JobStatus(JobStatusType.STATUS_TYPE_CANCELLED, message);
    }

    protected IJobStatus getStatusFailed(String message, Throwable exception) {
        return new JobStatus(JobStatusType.STATUS_TYPE_FAILED, message);
    }
}
