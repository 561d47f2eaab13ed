package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.RunnableWEx;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IPersistentStateFile {

    /**
     * Returns whatever the action returns, which may be null.
     */
    @Nullable
    Object runLockedR(@NotNull RunnableWEx action);

    @Nullable
    Object runLockedRW(@NotNull RunnableWEx action);

    /**
     * Unlike saveIfNeeded(), this is not described as depending on the save-enabled flag.
     */
    void save() throws IOException;

    void load() throws IOException;

    boolean isSaveDisabled();

    /**
     * Saves the maps to disk (if enabled).
     */
    void saveIfNeeded() throws IOException;

    /**
     * Enables saving if disabled before.
     */
    void enableSave();

    /**
     * Disables saving. Anyhow data will still be updated in a memory.
     */
    void disableSave();

    /**
     * Forces a save.
     */
    void forceSave() throws IOException;

}
