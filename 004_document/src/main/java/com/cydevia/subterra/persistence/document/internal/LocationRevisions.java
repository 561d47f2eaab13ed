package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Map that stores the the locations and they revision information (revision and previous revision to it)
 * <p>
 * To improve the performance the store is asynchronous and optimised for a high frequent access (e.g. batch append operations)
 */
public interface LocationRevisions extends PersistentStorageOperations {
    /**
     * Add new target revision of a location
     *
     * @param key      the target location
     * @param revision the new target revision
     */
    void putRevision(@NotNull ILocation key, @NotNull String revision);

    /**
     * Get target revision of location
     *
     * @param key the target location
     * @return the target revision or {@code null} if no entry for given location exists
     */
    @Nullable
    String getRevision(@NotNull ILocation key);

    /**
     * Revert target revisions which refer to given target revision: if the location has a revision before the current, then that revision
     * becomes current, otherwise the entry is removed.
     *
     * @param revision the target revision information
     */
    void revertRevision(@NotNull String revision);

    /**
     * Remove entry of given location only if it exists
     *
     * @param keyLocation target location
     * @return {@code true} if entry was removed; {@code false} otherwise
     */
    boolean removeIfExists(@NotNull ILocation keyLocation);

    /**
     * Groups stored locations under each given root that contains them. A location under several
     * roots appears in each group.
     */
    @NotNull Map<ILocation, Collection<ILocation>> getKnowLocationForGivenRoots(@NotNull Collection<ILocation> roots);

    /**
     * Removes entries whose current revision is older than targetRevision. Each removed location
     * is passed to removedAction.
     */
    void removeOlderRevisions(@NotNull String targetRevision, Consumer<ILocation> removedAction);

    /**
     * Returns the greatest current revision under the comparator, or null when nothing is stored.
     */
    @Nullable
    String getLastSeenRevision(@NotNull Comparator<String> revisionComparator);
}
