// Stands in for the host platform's API: the manager of running jobs.
package com.cydevia.platform.jobs;

/**
 * Makes jobs of job units.
 */
public interface IJobManager {

    /**
     * @param progress the monitor that the unit reports to, null for a monitor of the job's own
     */
    IJob spawnJob(IJobUnit unit, IProgressMonitor progress);
}
