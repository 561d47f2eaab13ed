/*
 * Scopes a mutable holder for an AsyncIndexers instance to an open context. Code inside the
 * context sets and reads the instance through static methods, and closing the context runs
 * whatever was set. Every static accessor finds the holder under this class as key, so each one
 * needs an open context.
 */
package com.cydevia.subterra.index;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.threads.ThreadValueContext;
import com.cydevia.subterra.index.impl.AsyncIndexers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncIndexersContext extends ThreadValueContext<AsyncIndexersContext.AsyncIndexersHolder> {

    @NotNull
    private static final Class<AsyncIndexersContext> CTX_ID = AsyncIndexersContext.class;

    public AsyncIndexersContext() {
        super(new AsyncIndexersHolder());
    }

    @Override
    public void close() {
        // Runs the indexers before the base close, while the holder can still be found under the
        // class key.
        runAsyncIndexers();
        super.close();
    }

    public static boolean isIn() {
        if (getContextValue(CTX_ID) != null){
            return true;
        }
        return false;
    }

    @Nullable
    public static AsyncIndexers getAsyncIndexers() {
        return getAsyncIndexersHolder().asyncIndexers;
    }

    public static void setAsyncIndexers(@NotNull AsyncIndexers asyncIndexers) {
        getAsyncIndexersHolder().asyncIndexers = asyncIndexers;
    }

    private static void runAsyncIndexers() {
        AsyncIndexers asyncIndexers = getAsyncIndexers();
        // If no indexer was set, closing runs nothing.
        if (asyncIndexers != null){
            asyncIndexers.run(true);
        }
    }

    /**
     * Precondition: an AsyncIndexersContext is open, which isIn() checks.
     */
    @NotNull
    private static AsyncIndexersHolder  getAsyncIndexersHolder() {
        return ObjectUtils.notNull(getContextValue(CTX_ID));
    }

    /**
     * The context value is passed once to the constructor, so this holder gives the static setter
     * a slot it can change.
     */
    protected static class AsyncIndexersHolder{
        public AsyncIndexers asyncIndexers;
    }
}
