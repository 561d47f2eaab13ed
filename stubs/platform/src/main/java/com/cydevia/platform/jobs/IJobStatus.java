// Stands in for the host platform's API: the result of a job.
package com.cydevia.platform.jobs;

/**
 * The result of a job.
 */
public interface IJobStatus {

    enum JobStatusType {
        STATUS_TYPE_OK, STATUS_TYPE_CANCELLED, STATUS_TYPE_FAILED
    }

    JobStatusType getType();
}
