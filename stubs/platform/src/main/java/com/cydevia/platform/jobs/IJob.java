// Stands in for the host platform's API: a job that runs a job unit.
package com.cydevia.platform.jobs;

/**
 * A job spawned for a job unit.
 */
public interface IJob {

    /**
     * Starts the unit on a thread of its own.
     */
    void schedule();

    /**
     * Waits until the unit has run.
     */
    void join() throws InterruptedException;

    /**
     * @return the unit's result, null until it has run
     */
    IJobStatus getStatus();
}
