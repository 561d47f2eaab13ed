// Stands in for the host platform's API: the log of a job.
package com.cydevia.platform.jobs;

/**
 * The log of a job.
 */
public interface ILogger {

    void info(String message);

    void error(String message, Throwable t);
}
