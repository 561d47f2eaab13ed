/*
 * Wraps a log4j logger and forwards each logging and level-check call to it; the two static
 * factories are the only way to get one, and the enabled checks let callers skip building costly
 * messages.
 */
package com.cydevia.core.util.logging;

/**
 * The logger of the product's code: hands every call on to log4j.
 */
public final class Logger {

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    /**
     * Names the logger after the owner's runtime class, so a subclass instance logs under the
     * subclass; a null owner throws NullPointerException.
     */
    public static Logger getLogger(Object owner) {
        return getLogger(owner.getClass());
    }

    public void debug(Object message) {
        log.debug(message);
    }

    public void debug(Object message, Throwable t) {
        log.debug(message, t);
    }

    public void info(Object message) {
        log.info(message);
    }

    public void warn(Object message) {
        log.warn(message);
    }

    public void warn(Object message, Throwable t) {
        log.warn(message, t);
    }

    public void error(Object message, Throwable t) {
        log.error(message, t);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * True when the effective log4j level is WARN or finer.
     */
    public boolean isWarnEnabled() {
        return log.isEnabledFor(org.apache.log4j.Level.WARN);
    }

    public boolean isErrorEnabled() {
        return log.isEnabledFor(org.apache.log4j.Level.ERROR);
    }
}
