// Stands in for the host platform's API: the work of a job.
package com.cydevia.platform.jobs;

/**
 * The work that a job does.
 */
public interface IJobUnit {

    IJobUnitFactory getFactory();

    /**
     * @return the units of work that the unit expects to do
     */
    int getWorkLength();

    /**
     * Called by the job manager with the job that runs the unit.
     */
    void setJob(IJob job);

    IJobStatus run(IProgressMonitor progress);
}
