package com.cydevia.core.util;

import com.cydevia.core.util.threads.ThreadValueContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread context that disposes the objects registered in it when it is closed.
 */
public class DisposableContext extends ThreadValueContext<List<IDisposable>> {

    private final List<IDisposable> disposables;

    public DisposableContext() {
        this(new ArrayList<IDisposable>());
    }

    private DisposableContext(List<IDisposable> disposables) {
        super(disposables);
        this.disposables = disposables;
    }

    /**
     * @return whether the current thread is inside a disposable context
     */
    public static boolean isIn() {
        return isIn(DisposableContext.class);
    }

    /**
     * Registers the object with the innermost disposable context of the current thread.
     *
     * @throws IllegalStateException outside a disposable context
     */
    public static void register(IDisposable disposable) {
        List<IDisposable> disposables = getContextValue(DisposableContext.class);
        if (disposables == null) {
            throw new IllegalStateException("Not in a DisposableContext");
        }
        disposables.add(disposable);
    }

    /**
     * Disposes the registered objects, in the order of registration, then ends the context.
     */
    @Override
    public void close() {
        try {
            for (IDisposable disposable : disposables) {
                disposable.dispose();
            }
        } finally {
            super.close();
        }
    }
}
