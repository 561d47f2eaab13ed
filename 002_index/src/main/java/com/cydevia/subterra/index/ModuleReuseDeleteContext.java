/*
 * Carries a REUSE or DELETE action for code that runs while the context is open. Callers read the
 * action through getValue, which is nullable for use outside any such context, and isIn tests for
 * that case.
 */
package com.cydevia.subterra.index;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleReuseDeleteContext extends ThreadValueContext<ModuleReuseDeleteContext.ModuleAction> {

    public enum ModuleAction {REUSE, DELETE};

    @NotNull
    private static final Class<ModuleReuseDeleteContext> CTX_ID = ModuleReuseDeleteContext.class;

    public ModuleReuseDeleteContext(@NotNull ModuleAction action) {
        super(action);
    }

    public static boolean isIn() {
        if (getValue() != null){
            return true;
        }
        return false;
    }

    @Nullable
    public static ModuleAction getValue() {
        return getContextValue(CTX_ID);
    }
}
