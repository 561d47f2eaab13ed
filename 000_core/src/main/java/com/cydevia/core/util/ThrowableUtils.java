package com.cydevia.core.util;

/**
 * Throwable helpers.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Throws the exception itself when it is unchecked, otherwise the given wrapper.
     */
    public static void rethrowAsUnchecked(Exception e, RuntimeException wrapper) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw wrapper;
    }

    /**
     * @return an exception whose stack trace is that of the caller
     */
    public static Exception getTrace() {
        return new Exception("Stack trace");
    }
}
