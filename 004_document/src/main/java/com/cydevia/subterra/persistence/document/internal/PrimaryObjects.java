package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps, for each local id, a RevisionMap from revision to that object's location. A null location
 * means the object has no location from that revision on.
 */
interface PrimaryObjects extends PersistentStorageOperations {

    /**
     * Remove revision related datas from primary objects maps (id->location object maps).
     *
     * @param revision target revision
     */
    void removeRevision(@Nullable String revision);

    /**
     * Returns only the ids whose revision map was changed.
     */
    @NotNull
    Collection<ILocalId> removeLocations(@NotNull Collection<ILocalId> localIds, @NotNull ILocation location, @NotNull String revision, @Nullable ILocation newLocation);

    /**
     * The new location is recorded at the given revision. History from the other ids is copied
     * only when the object was moved.
     */
    void addLocation(@NotNull ILocalId localId, @NotNull Collection<ILocalId> existingIds, @Nullable ILocation movedFrom, @NotNull ILocation location, @NotNull String revision);

    /**
     * Ids that are no longer present get a null location at the revision. Returns only the ids
     * that changed.
     */
    @NotNull
    Collection<ILocalId> removeRevisions(@NotNull Collection<ILocalId> ids, @NotNull Collection<ILocalId> existingIds, @Nullable ILocation movedFrom, @NotNull ILocation location,
                                         @NotNull String revision);


    /**
     * Retrieve Primary Object (if exists) for specified ILocalId
     *
     * @param key the given ILocalId
     * @return Primary Object revision map or null if does not exists
     */
    @Nullable
    RevisionMap get(@NotNull ILocalId key);

    /**
     * Collect local ids of primary objects that have a location in the given revision.
     * Every visited local id is passed to the consumer.
     *
     * @param revision @Nullable revision to process
     * @return Collection of primary objects ids
     */
    @NotNull
    Collection<ILocalId> getAllPrimaryObjects(@Nullable String revision, @NotNull Consumer<ILocalId> consumer);

    /**
     * Forget history for specified ILocalIds.
     *
     * @param localIds       local ids to process
     * @param targetRevision barrier revision used as history cut off point
     */
    @NotNull
    Collection<ILocalId> forgetHistory(@NotNull Collection<ILocalId> localIds, @NotNull String targetRevision);
}
