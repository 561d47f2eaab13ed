package com.cydevia.core.util.threads;

/**
 * A thread context that carries a value; the value of the innermost open context of a class is
 * the one seen on the thread.
 */
public class ThreadValueContext<T> extends ThreadBasicContext {

    private final T value;

    protected ThreadValueContext(T value) {
        this.value = value;
    }

    /**
     * @return the value of the innermost open context of the given class on the current thread,
     * null outside such a context
     */
    @SuppressWarnings("unchecked")
    protected static <V> V getContextValue(Class<?> ctxId) {
        ThreadBasicContext ctx = getCurrent(ctxId);
        return ctx instanceof ThreadValueContext ? (V) ((ThreadValueContext<?>) ctx).value : null;
    }
}
