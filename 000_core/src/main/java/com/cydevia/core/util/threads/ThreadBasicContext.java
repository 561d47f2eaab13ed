package com.cydevia.core.util.threads;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A context of the current thread, open from its creation until {@link #close()}. Contexts are
 * told apart by their class; contexts of one class nest, the last opened is the current one.
 */
public class ThreadBasicContext implements AutoCloseable {

    /**
     * Context class to its open contexts on this thread, the innermost first.
     */
    private static final ThreadLocal<Map<Class<?>, LinkedList<ThreadBasicContext>>> contexts =
            ThreadLocal.withInitial(HashMap::new);

    protected ThreadBasicContext() {
        contexts.get().computeIfAbsent(getClass(), k -> new LinkedList<ThreadBasicContext>()).addFirst(this);
    }

    @Override
    public void close() {
        Map<Class<?>, LinkedList<ThreadBasicContext>> map = contexts.get();
        LinkedList<ThreadBasicContext> open = map.get(getClass());
        if (open != null) {
            open.remove(this);
            if (open.isEmpty()) {
                map.remove(getClass());
            }
        }
    }

    /**
     * @return whether a context of the given class is open on the current thread
     */
    protected static boolean isIn(Class<?> ctxId) {
        return contexts.get().containsKey(ctxId);
    }

    /**
     * @return the innermost open context of the given class on the current thread, or null
     */
    static ThreadBasicContext getCurrent(Class<?> ctxId) {
        LinkedList<ThreadBasicContext> open = contexts.get().get(ctxId);
        return open != null ? open.getFirst() : null;
    }
}
