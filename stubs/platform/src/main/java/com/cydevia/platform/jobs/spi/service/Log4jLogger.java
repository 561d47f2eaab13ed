// Stands in for the host platform's API: a job log written to log4j.
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.ILogger;

import org.apache.log4j.Logger;

/**
 * Writes a job's log to a log4j logger, each message after a prefix.
 */
public class Log4jLogger implements ILogger {

    private final Logger log;
    private final String prefix;

    public Log4jLogger(Logger log, String prefix) {
        this.log = log;
        this.prefix = prefix;
    }

    @Override
    public void info(String message) {
        log.info(prefix + message);
    }

    @Override
    public void error(String message, Throwable t) {
        log.error(prefix + message, t);
    }
}
