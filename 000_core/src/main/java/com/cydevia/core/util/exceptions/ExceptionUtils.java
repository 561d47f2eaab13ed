package com.cydevia.core.util.exceptions;

/**
 * Exception helpers.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return the last throwable of the cause chain, the given one if it has no cause
     */
    public static Throwable findDeapestCause(Throwable t) {
        Throwable deepest = t;
        while (deepest.getCause() != null && deepest.getCause() != deepest) {
            deepest = deepest.getCause();
        }
        return deepest;
    }
}
