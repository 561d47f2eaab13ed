package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Global registry of moved locations.
 */
public interface IGlobalMovedMap extends IPersistentStateFile {

    /**
     * Returns Location from where given location was moved (or null).
     */
    @Nullable
    ILocation getMovedFrom(@NotNull ILocation loc);

    /**
     * Registers move event: moved from A at time T (now), moved to B.
     */
    void registerMoveEvent(@NotNull ILocation oldLoc, @NotNull ILocation newLoc);

    /**
     * Returns Location to where given location was moved (or null).
     */
    @Nullable
    ILocation getMovedTo(@NotNull ILocation loc);

}
