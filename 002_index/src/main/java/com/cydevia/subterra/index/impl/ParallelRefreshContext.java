package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;

/*
 * Thread context that allows disabling parallelism in refreshing index.
 */
public class ParallelRefreshContext  extends ThreadValueContext<Boolean> {
    
    @NotNull
    private final static Class CTX_ID = ParallelRefreshContext.class;
    
    public ParallelRefreshContext(boolean allowed) {
        super(allowed);
    }
    
    // index by default is allowed to use multiple threads
    public static boolean isParallelRefreshAllowed() {
        // Without a context on the current thread, parallel refresh is allowed.
        Boolean allowed = (Boolean) getContextValue(CTX_ID);
        return allowed != null ? allowed.booleanValue() : true;
    }
    
}
