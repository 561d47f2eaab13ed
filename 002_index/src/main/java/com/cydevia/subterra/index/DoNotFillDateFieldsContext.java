/*
 * A context that carries no value: code calls isIn() to learn whether it runs inside an open
 * instance keyed by this class.
 */
package com.cydevia.subterra.index;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class DoNotFillDateFieldsContext  extends ThreadBasicContext {

    @NotNull
    private static final Class<DoNotFillDateFieldsContext> CTX_ID = DoNotFillDateFieldsContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }
}
