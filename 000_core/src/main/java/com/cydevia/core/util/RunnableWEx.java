package com.cydevia.core.util;

/**
 * A piece of work that returns a value and may throw a checked exception.
 */
public abstract class RunnableWEx<T> {

    public abstract T runWEx() throws Exception;

    /**
     * Runs {@link #runWEx()}; a checked exception is rethrown wrapped in a RuntimeException.
     */
    public T runWRet() {
        try {
            return runWEx();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
