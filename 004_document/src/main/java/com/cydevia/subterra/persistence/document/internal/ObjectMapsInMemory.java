/*
 * Keeps the document object maps as persistent maps, each backed by its own "cache.data" file and
 * named with the context id: primary locations per local id, revision contents per location plus
 * sublocations, the revision recorded per location, object properties per local id, and
 * promotions. A single rename map is shared by every instance. init builds the maps, and
 * initMovedMap must run before any rename-map use. Changing methods take the inherited write lock,
 * while queries and saveInternal take the read lock. Adding and removing a location updates the
 * location map first and then primary objects, returning the local ids whose primary entries
 * changed.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.collection.buffered.FileStorage;
import com.cydevia.core.util.collection.buffered.MapStorageFactoryImpl;
import com.cydevia.core.util.collection.buffered.PersistentMapImpl;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the object maps that is kept in memory and can be saved to the file when needed.
 */
public class ObjectMapsInMemory extends AbstractObjectMaps
{
    /**
     * Appended to this class's logger name; when that child logger has debug enabled, saveInternal
     * writes a dump before saving.
     */
    private static final String DUMP_LOG_QUALIFIER = "dump";

    /**
     * Appended to the absolute path of objMapsDir, so the dump file sits next to the maps
     * directory rather than inside it.
     */
    private static final String DUMP_FILE_EXT = ".dump";

    /**
     * Last promoted revision per location, stored under promotionLogDir rather than objMapsDir;
     * forgetHistoryImpl prunes it by revision.
     */
    private LocationRevisions promotions;

    /**
     * Per local id, a RevisionMap of the locations holding it as a primary object, ordered by
     * revisionComparator.
     */
    private PrimaryObjects primaryObjects;

    /**
     * Per revision-less location, a RevisionMap whose values are LocationInfo (local ids and
     * document format), together with the sublocations map.
     */
    private LocationObject locationObjMap;

    /**
     * Revision recorded for each revision-less location; getLastSeenRevision derives the newest
     * revision from it.
     */
    private LocationRevisions revisions;

    /**
     * Per local id, a RevisionMap of property maps, one per revision in which properties were
     * added.
     */
    private ObjectProperties objectProperties;

    /**
     * Static and shared by all instances; it stays null until the first initMovedMap call, so
     * getCurrentLocation, getRenameMap and saving depend on that call having happened.
     */
    private static GlobalMovedMapInMemory renameMap = null;

    /**
     * Appended to every persistent map's name so maps of different contexts can be told apart.
     */
    @NotNull
    private String contextId;

    @Override
    protected void initMovedMap(@NotNull File objMapsDir) {
        // The class lock guards the static field.
        synchronized (ObjectMapsInMemory.class) {
            // Only the first caller creates the map; later calls with a different directory reuse
            // the existing one.
            if (renameMap == null) {
                renameMap = new GlobalMovedMapInMemory(new File(objMapsDir.getParentFile(), "__renameMap"));
            }
        }
    }

    @NotNull
    public static ILocation getCurrentLocation(@NotNull ILocation location) {
        // Static, so the lookup goes through the shared rename map regardless of which instance
        // initialized it.
        return renameMap.getCurrentLocation(location);
    }

    public ObjectMapsInMemory(@NotNull File objMapsDir, @NotNull File promotionLogDir,
            @NotNull Comparator<String> revisionComparator, @NotNull IDocumentStorage documentStorage,
            @NotNull String contextId)
    {
        super(objMapsDir, promotionLogDir, revisionComparator, documentStorage);
        // Replaces the inherited logger so messages are logged under this class.
        log = Logger.getLogger(ObjectMapsInMemory.class);
        this.contextId = contextId;
    }

    @Override
    protected void init() {
        promotions = createPromotions(promotionLogDir, contextId);
        primaryObjects = createPrimaryObjects(objMapsDir, revisionComparator, contextId);
        locationObjMap = createLocationObjects(objMapsDir, contextId);
        revisions = createRevisions(objMapsDir, contextId);
        objectProperties = createObjectProperties(objMapsDir, contextId);
    }

    @NotNull
    private ObjectProperties createObjectProperties(@NotNull File objMapsDir, @NotNull String contextId) {
        return new ObjectPropertiesImpl(new com.cydevia.core.util.collection.buffered.PersistentMapImpl<>(
                new MapStorageFactoryImpl(FileStorage.create(new File(new File(objMapsDir, "objPropertiesMap"),
                        "cache.data").toPath())),
                "objectProperties " + contextId));
    }

    @NotNull
    private LocationRevisions createRevisions(@NotNull File objMapsDir, @NotNull String contextId) {
        MapStorageFactoryImpl revisionsStorageFactory = new MapStorageFactoryImpl(FileStorage.create(
            new File(new File(objMapsDir, "revisionsMap"), "cache.data").toPath()));

        return new LocationRevisionsImpl(new PersistentMapImpl<>(revisionsStorageFactory,
                "revisions " + contextId), "Revisions map");
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private LocationObject createLocationObjects(@NotNull File objMapsDir, @NotNull String contextId) {
        // Location contents and sublocations are kept in two separate files and combined into one
        // LocationObject.
        PersistentMapImpl<ILocation, RevisionMap> locationMap = new PersistentMapImpl<>(new MapStorageFactoryImpl(FileStorage.create(new File(new File(objMapsDir, "locationObjMap"),
                "cache.data").toPath())),
                "locationObjects " + contextId);
        PersistentMapImpl<ILocation, Set<ILocation>> sublocationsMap = new PersistentMapImpl<>(new MapStorageFactoryImpl(FileStorage.create(
                new File(new File(objMapsDir, "sublocationsMap"), "cache.data").toPath())),
                "sublocations " + contextId);
        return new LocationObjectImpl(locationMap, sublocationsMap);
    }

    @NotNull
    private PrimaryObjects createPrimaryObjects(@NotNull File objMapsDir,
            @NotNull Comparator<String> revisionComparator, @NotNull String contextId)
    {
        final File primaryObjectsStorageFile = new File(new File(objMapsDir, "primaryObjMap"), "cache.data");
        return new PrimaryObjectsImpl(new PersistentMapImpl<>(new MapStorageFactoryImpl(FileStorage.create(primaryObjectsStorageFile.toPath())),
                "primaryObjects " + contextId), revisionComparator);
    }

    @NotNull
    private LocationRevisions createPromotions(@NotNull File promotionLogDir, @NotNull String contextId) {
        return new LocationRevisionsImpl(new PersistentMapImpl<>(
                new MapStorageFactoryImpl(FileStorage.create(new File(promotionLogDir, "cache.data").toPath())),
                "promotions " + contextId), "Promotions map");
    }

    @Override
    protected void forgetPendingRevision() throws IOException {
        String lastProcessedRevision = getLastProcessedRevision();
        String lastSeenRevision = getLastSeenRevision();
        if (lastProcessedRevision == null || lastSeenRevision == null) {
            return;
        } else if (revisionComparator.compare(lastProcessedRevision, lastSeenRevision) < 0) {
            log.info("Discarding pending revision: " + lastSeenRevision + " (last processed: " + lastProcessedRevision
                    + ")");
            primaryObjects.removeRevision(lastSeenRevision);
            locationObjMap.removeRevision(lastSeenRevision);
            objectProperties.removeRevision(lastSeenRevision);
            revisions.revertRevision(lastSeenRevision);
            promotions.revertRevision(lastSeenRevision);
            // Marks the maps changed before saveIfNeeded so the rollback is written out.
            dirty = true;
            saveIfNeeded();
        }
    }

    //
    // Promotions
    //

    @Override
    protected void addLastPromoted(@NotNull ILocation loc, @NotNull String revision) {
        promotions.putRevision(loc, revision);
    }

    @Override
    protected void removeLocationFromPromotions(@NotNull ILocation loc) {
        // Only an actual removal marks the maps dirty; removing an unknown location leaves them
        // clean.
        if (promotions.removeIfExists(loc)) {
            dirty = true;
        }
    }

    @Override
    @Nullable
    protected String getLastPromotedRevision(@NotNull ILocation loc) {
        return promotions.getRevision(loc);
    }

    @Override
    @NotNull
    protected Map<ILocation, Collection<ILocation>> getKnownLocationsForGivenRootsImpl(
            @NotNull Collection<ILocation> roots)
    {
        readLock().lock();
        try {
            // The lookup runs under the read lock, and the caller gets a read-only view of the
            // result.
            Map<ILocation, Collection<ILocation>> result = promotions.getKnowLocationForGivenRoots(roots);
            return Collections.unmodifiableMap(result);
        } finally {
            readLock().unlock();
        }
    }


    //
    // Removal
    //

    @Override
    @NotNull
    public Collection removeLocation(@NotNull ILocation loc, @Nullable ILocation movedTo, boolean checkSublocations) {
        try {
            // Marks the start and end of the transaction, even when removal throws.
            TxLogger.began("ObjectMaps", "removeLocation");
            return removeLocationImpl(loc, movedTo, checkSublocations);
        } finally {
            TxLogger.ended("ObjectMaps", "removeLocation");
        }
    }

    @Override
    @NotNull
    protected Collection removeLocationImpl(@NotNull ILocation location, @Nullable ILocation movedTo,
            boolean checkSublocations)
    {
        // All maps are changed under the write lock so readers never see a half-removed location.
        writeLock().lock();
        try {
            if (log.isDebugEnabled()) {
                log.debug("removeLocation: loc=" + location);
            }

            // The location must carry a revision; the maps themselves are keyed by the
            // revision-less location, and the revision goes separately.
            if (location.getRevision() == null) {
                throw new IllegalArgumentException("Location " + location + " does not have revision");
            }

            String revision = location.getRevision();
            ILocation locationWithoutRevision = location.removeRevision();

            if (checkSublocations) {
                // false signals a removal to the sublocation bookkeeping.
                checkSublocations(locationWithoutRevision, false);
            }
            // The location map returns the local ids it held; primary objects then drop this
            // location for those ids and report which ids changed.
            Collection<ILocalId> ids = locationObjMap.removeLocation(locationWithoutRevision, revision, movedTo, revisionComparator);
            return Collections.unmodifiableCollection(primaryObjects.removeLocations(ids, locationWithoutRevision, revision, movedTo));
        } finally {
            writeLock().unlock();
        }
    }

    //
    // Addition
    //

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    protected Collection<ILocalId> addLocationImpl(@NotNull ILocation location, @Nullable ILocation movedFrom,
            @NotNull Collection<ILocalId> ids, @NotNull String documentFormat, @Nullable Map primObjProperties)
    {
        writeLock().lock();
        // Records one revision of a location under the write lock and returns the ids whose
        // primary entry is new or changed.
        try {
            if (log.isDebugEnabled()) {
                log.debug("addLocation: loc=" + location + ", ids=" + ids
                        + ", documentFormat=" + documentFormat + ", primObjProperties=" + primObjProperties);
            }
            String revision = location.getRevision();
            if (revision == null) {
                throw new IllegalArgumentException("Location " + location + " lacks revision");
            }

            // Every local id must be revision-less; a single id with a revision rejects the whole
            // call before any map is changed.
            for (ILocalId localId : ids) {
                if (localId.getRevision() != null) {
                    throw new IllegalArgumentException("local id " + localId + " has revision");
                }
            }
            ILocation locWithoutRevision = location.removeRevision();
            Collection<ILocalId> changedPrimaryLocalIds = new ArrayList<>();

            // remember location for this revision
            revisions.putRevision(locWithoutRevision, revision);
            dirty = true;

            // Gets the revision map for the location, with movedFrom passed through, then
            // registers the location as added in the sublocation bookkeeping.
            RevisionMap revMap = locationObjMap.addLocation(locWithoutRevision, movedFrom, revisionComparator);
            checkSublocations(locWithoutRevision, true);

            RevisionMap.Entry revMapEntry = revMap.get(revision);
            // With no LocationInfo for this revision, existing ids are empty, so every given id
            // counts as new.
            LocationInfo locInfo = (LocationInfo) revMapEntry.getValue();
            Collection<ILocalId> existingIds = locInfo != null ? locInfo.getLocalIds() : Collections.emptyList();

            // For each id, properties are recorded and its primary entry is updated. Ids not
            // already listed for this revision are reported as changed, and after a move they are
            // also added to lastIdCache when that cache exists.
            for (ILocalId localId : ids) {
                objectProperties.addProperties(localId, primObjProperties, revision, revisionComparator);
                primaryObjects.addLocation(localId, existingIds, movedFrom, locWithoutRevision, revision);
                boolean existed = existingIds.contains(localId);

                if (!existed) {
                    changedPrimaryLocalIds.add(localId);
                    if (movedFrom != null && lastIdCache != null) {
                        lastIdCache.add(localId);
                    }
                }
            }

            // Also collects the ids that primaryObjects.removeRevisions reports, given both the
            // new and previous id sets.
            changedPrimaryLocalIds.addAll(primaryObjects.removeRevisions(ids, existingIds,
                    movedFrom, locWithoutRevision, revision));
            // The copy drops duplicate ids and keeps the stored LocationInfo independent of the
            // caller's collection. The revision map is then put back so the persistent map records
            // the change.
            Collection<ILocalId> newIds = new HashSet<>(ids);
            revMap.put(revision, new LocationInfo(newIds, documentFormat));
            locationObjMap.put(locWithoutRevision, revMap);
            return Collections.unmodifiableCollection(changedPrimaryLocalIds);
        } finally {
            writeLock().unlock();
        }
    }

    @Override
    @Nullable
    protected String getRevisionForLocation(@NotNull ILocation loc) {
        return revisions.getRevision(loc);
    }

    @Nullable
    private String getLastSeenRevision() {
        // The newest revision among those recorded per location, as ordered by revisionComparator.
        return revisions.getLastSeenRevision(revisionComparator);
    }

    @Override
    @Nullable
    protected RevisionMap getRevisionsFromPrimaryMap(@NotNull ILocalId localId) {
        return primaryObjects.get(localId);
    }

    @Override
    @Nullable
    protected RevisionMap getRevisionsFromLocationMap(@NotNull ILocation loc) {
        return locationObjMap.get(loc);
    }

    @Override
    protected void checkSublocationsImpl(@NotNull Collection<ILocation> locs, boolean added) {
        locationObjMap.checkSublocations(locs, added);
    }

    @Override
    @NotNull
    protected Collection getSublocationsImpl(@NotNull ILocation loc) {
        readLock().lock();
        try {
            return locationObjMap.getSublocations(loc);
        } finally {
            readLock().unlock();
        }
    }

    @Override
    @NotNull
    protected IGlobalMovedMap getRenameMap() {
        return renameMap;
    }

    @Override
    @NotNull
    protected Collection getAllPrimaryObjectsImpl(@Nullable String revision, boolean initLastIdCache) {
        // A fresh cache is created before the read lock is taken. The callback then fills it with
        // each local id that getAllPrimaryObjects visits.
        if (initLastIdCache) {
            lastIdCache = new LastIdCache();
        }
        readLock().lock();
        try {
            return Collections.unmodifiableCollection(primaryObjects.getAllPrimaryObjects(revision, localId -> {
                if (initLastIdCache) {
                    ObjectUtils.notNull(lastIdCache).add(localId);
                }
            }));
        } finally {
            readLock().unlock();
        }
    }

    @Override
    @Nullable
    protected RevisionMap getRevisionsFromObjectProperties(@NotNull ILocalId localId) {
        return objectProperties.get(localId);
    }

    @Override
    protected void saveProperties(@NotNull RevisionMap objPropsMap, @NotNull ILocalId localId) {
        // Marks the maps dirty so the next save writes the replaced properties.
        dirty = true;
        objectProperties.put(localId, objPropsMap);
    }

    @Override
    protected void clearImpl() {
        writeLock().lock();
        try {
            promotions.clear();
            primaryObjects.clear();
            revisions.clear();
            objectProperties.clear();
            locationObjMap.clear();

            dirty = true;
        } finally {
            writeLock().unlock();
        }
    }

    @Override
    protected void loadInternalImpl() {
        writeLock().lock();
        try {
            wakeUp(true);
        } finally {
            writeLock().unlock();
        }
    }

    /**
     * Only a first-time call does any work, rebuilding the sublocations map; wakeup and sleep pass
     * false and so change nothing.
     */
    private void wakeUp(boolean firstTime) {
        if (firstTime) {
            locationObjMap.constructSublocationsMap();
        }
    }

    @Override
    protected void wakeup() throws IOException {
        wakeUp(false);
    }

    @Override
    protected void sleep() throws IOException {
        wakeUp(false);
    }

    @Override
    protected void saveInternal() throws IOException {
        readLock().lock();
        try {
            if (Logger.getLogger(ObjectMapsInMemory.class.getName() + '.' + DUMP_LOG_QUALIFIER).isDebugEnabled()) {
                dump();
            }
            primaryObjects.save();
            promotions.save();
            renameMap.save();
            locationObjMap.save();
            objectProperties.save();
            revisions.save();
        } finally {
            readLock().unlock();
        }
    }

    @Override
    protected void forceSaveInternal() throws IOException {
        primaryObjects.forceSaveSynchronous();
        promotions.forceSaveSynchronous();
        renameMap.forceSave();
        locationObjMap.forceSaveSynchronous();
        objectProperties.forceSaveSynchronous();
        revisions.forceSaveSynchronous();
    }

    @Override
    public void dump() {
        readLock().lock();
        try {
            File dumpFile = new File(objMapsDir.getAbsolutePath() + DUMP_FILE_EXT);
            if (log.isDebugEnabled()) {
                log.debug("dumping to " + dumpFile);
            }
            try {
                PrintWriter w = new PrintWriter(new FileWriter(dumpFile));
                try {
                    w.println("Last processed revision: " + lastProcessedRevision);

                    primaryObjects.dump(w);
                    locationObjMap.dump(w);
                    revisions.dump(w);
                    objectProperties.dump(w);
                    promotions.dump(w);

                } finally {
                    w.close();
                    // PrintWriter swallows write errors, so checkError after close turns them into
                    // an IOException, which the catch below logs.
                    if (w.checkError()) {
                        throw new IOException("Unknown error");
                    }
                }
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug("dumping to " + dumpFile + " failed", e);
                }
            }
        } finally {
            readLock().unlock();
        }
    }

    @Override
    public void reindexStart() {
        // NOOP
    }

    @Override
    protected void reindexEndImpl(boolean wasEmpty) {
        try {
            save();
        } catch (IOException e) {
            log.error("Could not save object maps", e);
        }
    }

    @Override
    public void disposePermanently() {
        writeLock().lock();
        try {
            disableSave();
            promotions.delete();
            primaryObjects.delete();
            revisions.delete();
            locationObjMap.delete();
            objectProperties.delete();

            StreamUtils.recursiveDelete(objMapsDir);
            StreamUtils.recursiveDelete(promotionLogDir);
        } finally {
            writeLock().unlock();
        }
    }

    @Override
    protected void clearCaches() {
    }

    //
    // History
    //

    @Override
    @NotNull
    protected Collection<ILocalId> forgetHistoryImpl(@NotNull String targetRevision) {
        writeLock().lock();
        try {
            Collection<ILocalId> removedPrimaryIds = new ArrayList<>();
            // The callback runs for each location removed from promotions. It requires the
            // location map to hold that location, and it reads the location's entry for a null
            // revision to find which ids' history to forget.
            promotions.removeOlderRevisions(targetRevision, removedLocation -> {
                dirty = true;
                RevisionMap locRevMap = ObjectUtils.notNull(locationObjMap.get(removedLocation));
                RevisionMap.Entry locRevMapEntry = locRevMap.get(null);
                LocationInfo locInfo = (LocationInfo) locRevMapEntry.getValue();

                if (locInfo != null) {
                    removedPrimaryIds.addAll(primaryObjects.forgetHistory(locInfo.getLocalIds(), targetRevision));
                }
            });
            return Collections.unmodifiableCollection(removedPrimaryIds);
        } finally {
            writeLock().unlock();
        }
    }
}
