// Stands in for the host platform's API: the progress monitor of a job.
package com.cydevia.platform.jobs;

/**
 * Takes the progress of a task and carries the request to cancel it.
 */
public interface IProgressMonitor {

    void beginTask(String name, int totalWork);

    void worked(int work);

    void done();

    boolean isCanceled();

    void setCanceled(boolean canceled);
}
