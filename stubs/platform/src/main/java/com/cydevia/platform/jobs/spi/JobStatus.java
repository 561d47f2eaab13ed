// Stands in for the host platform's API: the result of a job.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobStatus;

/**
 * The result of a job.
 */
public final class JobStatus implements IJobStatus {

    private final JobStatusType type;
    private final String message;

    public JobStatus(JobStatusType type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public JobStatusType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + (message != null ? ": " + message : "");
    }
}
