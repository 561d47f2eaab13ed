// Stands in for the host platform's API: a progress monitor that shows nothing.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IProgressMonitor;

/**
 * Ignores the progress; keeps only the request to cancel.
 */
public class NullProgressMonitor implements IProgressMonitor {

    private volatile boolean canceled;

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void worked(int work) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
