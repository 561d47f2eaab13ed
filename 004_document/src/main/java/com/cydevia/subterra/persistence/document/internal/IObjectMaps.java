package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IObjectMaps extends IPersistentStateFile {

    void setLastPromoted(@NotNull ILocation location);

    void removeLocationInPromotionLog(@NotNull ILocation location);

    @Nullable
    String getLastPromoted(@NotNull ILocation location);

    @NotNull
    Map<ILocation, Collection<ILocation>> getKnownLocationsForGivenRoots(@NotNull Collection<ILocation> roots);

    /**
     * Never returns null; the element type is not fixed by this signature.
     */
    @NotNull
    Collection removeLocation(@NotNull ILocation location, @Nullable ILocation movedTo, boolean checkSublocations);

    /**
     * movedFrom and primObjProperties may be null. The result is never null.
     */
    @NotNull
    Collection<ILocalId> addLocation(
                                     @NotNull ILocation location,
                                     @Nullable ILocation movedFrom,
                                     @NotNull Collection<ILocalId> ids,
                                     @NotNull String documentFormat,
                                     @Nullable Map primObjProperties
    );

    @Nullable
    String getLastRevision(@NotNull ILocation location);

    /**
     * Returns last processed (global) revision.
     */
    @Nullable
    String getLastProcessedRevision();

    /**
     * Sets last processed (global) revision.
     */
    void setLastProcessedRevision(@NotNull String revision);

    /**
     * Adds to the given collection instead of returning a new one.
     */
    void collectRevisions(@NotNull ILocalId localId, @NotNull Collection<String> revisions);

    @Nullable
    Collection getLocalIdsForLocation(@NotNull ILocation location);

    /**
     * This overload accepts a null location; the collection overload requires non-null.
     */
    void checkSublocations(@Nullable ILocation location, boolean added);

    void checkSublocations(@NotNull Collection<ILocation> locations, boolean added);

    @NotNull
    Collection getSublocations(@NotNull ILocation location);

    @Nullable
    String getDocumentFormatForLocation(@NotNull ILocation location);

    @Nullable
    ILocation getPrimaryObjectLocation(@NotNull ILocalId localId);

    @Nullable
    Collection getPrimaryObjectLocations(@NotNull ILocalId localId);

    @Nullable
    List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId);

    @NotNull
    Collection getAllPrimaryObjects();

    @NotNull
    Collection getAllPrimaryObjects(@Nullable String revision);

    @Nullable
    Object[] getPrimaryObjectProperty(@NotNull ILocalId localId, @NotNull String propName);

    /**
     * Clears everything.
     */
    void clear();

    /**
     * Registers move event: moved from A at time T (now), moved to B in given Object Map. 
     */
    void registerMoveEvent(@NotNull ILocation oldLoc, @NotNull ILocation newLoc);

    /**
     * Returns Location to where given location was moved in given Object Map (or null). 
     */
    @Nullable
    ILocation getMovedTo(@NotNull ILocation location);

    void loadInternal() throws IOException;

    /**
     * Saves the maps to disk (if enabled).
     */
    @Override
    void saveIfNeeded() throws IOException;

    /**
     * Enables saving if disabled before.
     */
    @Override
    void enableSave();

    /**
     * Disables saving. Anyhow data will still be updated in a memory.
     */
    @Override
    void disableSave();

    /**
     * Any of created, modified and removed may be null.
     */
    void getPrimaryRevisionChanges(
                                   @NotNull ILocation loc,
                                   @Nullable Collection created,
                                   @Nullable Collection modified,
                                   @Nullable Collection removed
    );

    void dump();

    /**
     * Pairs with reindexEnd(boolean), which is told whether the maps were filled from empty.
     */
    void reindexStart();

    /**
     * Called at end of the reindex operation. wasEmpty tells whether it filled the maps from empty.
     */
    void reindexEnd(boolean wasEmpty);

    /**
     * Disposes any resources held by this map. It cannot be used anymore.
     */
    void disposePermanently();

    /**
     * Forgets history older than the given revision and returns the affected local ids.
     */
    @NotNull
    public Collection<ILocalId> forgetHistory(@NotNull String revision);

    /**
     * Checks provided ID.
     * 
     * @param id ID to check
     * @param skipGaps true to check the ID against the highest ID seen only, and record it; false to
     *            check that no object holds it now
     */
    boolean checkNewObjectId(@NotNull ILocalId id, boolean skipGaps);

}
