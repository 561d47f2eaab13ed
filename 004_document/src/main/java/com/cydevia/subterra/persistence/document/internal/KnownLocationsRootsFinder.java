/*
 * Picks a strategy for finding which of the given roots apply to a location, based on how many
 * roots there are.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class KnownLocationsRootsFinder {
    
    private static final int LOOP_SEARCH_LIMIT = 20;

    @NotNull
    public static KnownLocationsRootsFinder createForGivenRoots(@NotNull Collection<ILocation> roots) {
        // Fewer than 20 roots uses the loop search: 19 roots give LoopSearchRootsFinder, and 20
        // give TreeSearchRootsFinder.
        return (roots.size() < LOOP_SEARCH_LIMIT) ? new LoopSearchRootsFinder(roots) : new TreeSearchRootsFinder(roots);
    }

    @NotNull
    public abstract List<ILocation> getRoots(@NotNull ILocation loc);
    
}
