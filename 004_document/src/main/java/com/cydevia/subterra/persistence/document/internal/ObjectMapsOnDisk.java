/*
 * Keeps the revisioned object index of the document store in six disk-backed maps, each a
 * CachedMap over a synchronized ObjectHashMap, and implements the add, remove, query, reindex,
 * save and dispose hooks of AbstractObjectMaps on top of them. Locations are stored as keys
 * without their revision, and per-revision state lives in RevisionMap values. addLocationImpl and
 * removeLocationImpl therefore write one revision into the location map, the primary object map
 * and the properties map together under the write lock. A parent-to-children sublocation map is
 * kept beside them. It is rebuilt from the location map on first load when empty, or filled
 * through a temporary in-memory map between reindexStart and reindexEndImpl. init builds the
 * serializers and maps that every later call uses, and callers change RevisionMap values in place
 * and then store them again through saveRevisionMap.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.collection.buffered.Dictionary;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;
import com.cydevia.core.util.collection.buffered.ObjectHashMap;
import com.cydevia.core.util.collection.buffered.SynchronizedMap;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectMapsOnDisk extends AbstractObjectMaps
{
    /**
     * Written only into the dump header; the on-disk maps are opened with NEW_SAVE_FILE_VERSION
     * instead.
     */
    private static final int FILE_VERSION = 7;

    /**
     * Format version handed to each ObjectHashMap opened in init.
     */
    private static final int NEW_SAVE_FILE_VERSION = 1;

    /**
     * Appended to this class's logger name; when that derived logger has debug enabled,
     * saveInternal writes a text dump before flushing.
     */
    private static final String DUMP_LOG_QUALIFIER = "dump";
    /**
     * Suffix added to the absolute path of objMapsDir, so the dump lands beside that directory,
     * not inside it: a maps directory /data/maps is dumped to /data/maps.dump.
     */
    private static final String DUMP_FILE_EXT = ".dump";

    /**
     * Callers change a RevisionMap in place and then pass it here. Putting it back under its key
     * lets the container store the changed value, and the dirty flag makes the next save flush it.
     */
    private void saveRevisionMap(@NotNull RevisionMap rm, @NotNull Map container, @NotNull Object key)
    {
        container.put(key, rm);
        dirty = true;
    }

    /**
     * Every instance after the first reuses the map created by the first call, even when its
     * objMapsDir has a different parent.
     */
    @Override
    protected void initMovedMap(@NotNull File objMapsDir)
    {
        // The rename map is static, so it is shared by all instances. It is created once, beside
        // objMapsDir under the name "__renameMap", under the class lock that guards the field.
        synchronized (ObjectMapsOnDisk.class)
        {
            if (renameMap == null)
            {
                renameMap = new GlobalMovedMapOnDisk(new File(objMapsDir.getParentFile(), "__renameMap"));
            }
        }
    }

    /**
     * Resolves through the static rename map, which stays null until initMovedMap has run on some
     * instance.
     */
    @NotNull
    public static ILocation getCurrentLocation(@NotNull ILocation location)
    {
        return renameMap.getCurrentLocation(location);
    }

    /**
     * Static and therefore shared by every instance; set once, under the class lock, in
     * initMovedMap.
     */
    private static AbstractGlobalMovedMap renameMap = null;

    /**
     * Location mapped to the revision of its last promotion; written by addLastPromoted and walked
     * by getKnownLocationsForGivenRootsImpl and forgetHistoryImpl. Its ObjectHashMap lives
     * directly in promotionLogDir rather than in objMapsDir.
     */
    LocationRevisionMap promotions;

    /**
     * Local id mapped to a RevisionMap whose value at each revision is the id's primary location
     * without revision, or null once the id has been removed from that location at that revision.
     */
    Map<ILocalId, RevisionMap> primaryObjMap;

    /**
     * removeLocationImpl stores an empty id set at the removed revision while keeping the format,
     * so a removed location keeps its entry.
     */
    Map<ILocation, RevisionMap> locationObjMap; // key: ILocation w/o revision, value: RM for LocationInfo

    /**
     * Location without revision mapped to the revision recorded by addLocationImpl;
     * getLastSeenRevision takes the greatest of its values, and forgetPendingRevision can revert
     * it.
     */
    LocationRevisionMap revisionsMap;

    /**
     * Local id mapped to a RevisionMap of property maps, one copy per revision at which
     * addLocationImpl received non-empty properties.
     */
    Map<ILocalId, RevisionMap> objPropertiesMap;

    /**
     * Parent location mapped to the set of its direct child locations, all without revision; a
     * location whose getParentLocation is null is never added to any set. While a reindex runs,
     * reindexSublocsMap takes its place for writes and reads.
     */
    private Map<ILocation, Set<ILocation>> sublocationsMap;

    /**
     * Kept as a field, unlike the other serializers, because wakeUp and disposePermanently reach
     * the LocationSerializer it wraps.
     */
    private CachingSerializer locationSerializer;

    /**
     * Stores a LocationInfo as four bytes taken from the dictionary encoding of its document
     * format, followed by the serialized set of local ids; deserialize reverses this split.
     */
    private static class LocInfoSerializer implements IObjectSerializer
    {
        @NotNull
        private final IObjectSerializer colSerializer;

        @NotNull
        private final IObjectSerializer dictSer;

        /**
         * Local ids are read back into a HashSet.
         */
        public LocInfoSerializer(@NotNull IObjectSerializer localIdSerializer, @NotNull IObjectSerializer dictSer)
        {
            colSerializer = new CollectionSerializer(HashSet.class, localIdSerializer);
            this.dictSer = dictSer;
        }

        /**
         * Null becomes an empty array, which deserialize turns back into null. Only the first four
         * bytes of the format encoding are copied, so that encoding must be at least four bytes
         * long. An empty one is replaced by a marker whose first byte, 0x7F, deserialize checks
         * for. Example: a four-byte format plus ids encoded in ten bytes gives a fourteen-byte
         * record.
         */
        @NotNull
        public byte[] serialize(@Nullable Object o) throws IOException
        {
            if (o == null)
                return EMPTY_BYTE_ARRAY;

            LocationInfo l = (LocationInfo) o;
            // don't emit zero length bytes
            byte[] b1 = dictSer.serialize(l.documentFormat);
            if (b1.length == 0)
                b1 = new byte[] { (byte) (0x7F), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

            byte[] b2 = colSerializer.serialize(l.localIds);
            byte[] ret = new byte[4 + b2.length];
            System.arraycopy(b1, 0, ret, 0, 4);
            System.arraycopy(b2, 0, ret, 4, b2.length);

            return ret;
        }

        /**
         * Expects the layout written by serialize. It clears the top bit of the first byte in the
         * given array itself, so the caller's array is changed, and then splits the array at
         * offset four. A first byte of 127 after that means the format was empty, so the
         * dictionary serializer receives an empty array.
         */
        @Nullable
        public Object deserialize(@NotNull byte[] bytes) throws IOException, ClassNotFoundException
        {
            if (bytes.length == 0)
                return null;

            bytes[0] &= ~0x80;
            byte[] b1 = new byte[4];
            byte[] b2 = new byte[bytes.length - 4];
            System.arraycopy(bytes, 0, b1, 0, 4);
            System.arraycopy(bytes, 4, b2, 0, bytes.length - 4);

            if (b1[0] == 127)
                b1 = EMPTY_BYTE_ARRAY;

            return new LocationInfo(ObjectUtils.notNull((Collection) colSerializer.deserialize(b2)), (String) dictSer
                    .deserialize(b1));
        }
    }

    /**
     * Sets the inherited logger to this class's logger, so messages go under this class's name.
     */
    public ObjectMapsOnDisk(@NotNull File objMapsDir, @NotNull File promotionLogDir,
            @NotNull Comparator<String> revisionComparator, @NotNull IDocumentStorage documentStorage)
    {
        super(objMapsDir, promotionLogDir, revisionComparator, documentStorage);
        log = Logger.getLogger(ObjectMapsOnDisk.class);
    }

    /**
     * One Dictionary in promotionLogDir backs the location, local-id and format serializers, so
     * all six maps share its codes. The location and local-id serializers are wrapped in
     * CachingSerializer and reused across maps. Value serializers differ per map:
     * RevisionMapSerializer wraps locations for the primary map, LocInfoSerializer for the
     * location map, and a HashMap serializer with dictionary-coded keys for properties.
     */
    protected void init()
    {
        Dictionary dict = new Dictionary(new File(promotionLogDir, "dict"));

        locationSerializer = new CachingSerializer(new LocationSerializer(dict), 100);
        IObjectSerializer dictSer = new DictionarySerializer(dict);
        IObjectSerializer locColSerializer = new IObjectSerializer.CollectionSerializer(LinkedHashSet.class,
                locationSerializer);
        IObjectSerializer propMapSerializer = new IObjectSerializer.MapSerializer(HashMap.class, dictSer,
                new DocumentStorage.RMDPMSerializer(locationSerializer));
        IObjectSerializer localIdSerializer = new CachingSerializer(new LocalIdSerializer(dict), 100);
        IObjectSerializer locInfoSerializer = new LocInfoSerializer(localIdSerializer, dictSer);

        // promotions and revisionsMap wrap their CachedMap in LocationRevisionMap, so other code
        // reaches the raw map through getMap().
        promotions = new LocationRevisionMap(new CachedMap(new ObjectHashMap(promotionLogDir, 0, 0, locationSerializer,
                IObjectSerializer.DEFAULT, NEW_SAVE_FILE_VERSION, true, true).synchronizedMap()));
        primaryObjMap = new CachedMap(new ObjectHashMap(new File(objMapsDir, "primaryObjMap"), 0, 0,
                localIdSerializer, new RevisionMapSerializer(revisionComparator, locationSerializer),
                NEW_SAVE_FILE_VERSION, true, true).synchronizedMap());
        locationObjMap = new CachedMap(new ObjectHashMap(new File(objMapsDir, "locationObjMap"), 0, 0,
                locationSerializer, new RevisionMapSerializer(revisionComparator, locInfoSerializer),
                NEW_SAVE_FILE_VERSION, true, true).synchronizedMap());
        revisionsMap = new LocationRevisionMap(new CachedMap(new ObjectHashMap(new File(objMapsDir, "revisionsMap"),
                0, 0, locationSerializer, IObjectSerializer.DEFAULT, NEW_SAVE_FILE_VERSION, true).synchronizedMap()));
        objPropertiesMap = new CachedMap(new ObjectHashMap(new File(objMapsDir, "objPropertiesMap"), 0, 0,
                localIdSerializer, new RevisionMapSerializer(revisionComparator, propMapSerializer),
                NEW_SAVE_FILE_VERSION, true, true).synchronizedMap());
        // Sublocation sets are read back as LinkedHashSet.
        sublocationsMap = new CachedMap(new ObjectHashMap(new File(objMapsDir, "sublocationsMap"), 0, 0,
                locationSerializer, locColSerializer, NEW_SAVE_FILE_VERSION, true, true).synchronizedMap());
    }

    /**
     * Drops the newest revision seen in revisionsMap when it is later than the last fully
     * processed one, then saves at once. Example: last processed r5 and last seen r6 remove every
     * r6 entry from the three revisioned maps and revert r6 in revisionsMap and promotions. With
     * r6 and r6, or when either value is null, nothing changes.
     */
    protected void forgetPendingRevision() throws IOException
    {
        String lastProcessedRevision = getLastProcessedRevision();
        String lastSeenRevision = getLastSeenRevision();
        if (lastProcessedRevision == null || lastSeenRevision == null)
            return;
        if (revisionComparator.compare(lastProcessedRevision, lastSeenRevision) < 0)
        {
            log.info("Discarding pending revision: " + lastSeenRevision + " (last processed: " + lastProcessedRevision
                    + ")");
            removeRevision(primaryObjMap, lastSeenRevision);
            removeRevision(locationObjMap, lastSeenRevision);
            removeRevision(objPropertiesMap, lastSeenRevision);
            revisionsMap.revertRevision(lastSeenRevision);
            promotions.revertRevision(lastSeenRevision);
            dirty = true;
            saveIfNeeded();
        }
    }

    /**
     * Visits every entry of the map; an entry is written back through setValue only when
     * removeRevisions reports a change, so the backing map stores the trimmed RevisionMap.
     */
    private void removeRevision(Map<?, RevisionMap> map, String revision)
    {
        for (Map.Entry<?, RevisionMap> entry : map.entrySet())
        {
            RevisionMap revisionMap = entry.getValue();
            if (revisionMap.removeRevisions(revision))
                entry.setValue(revisionMap);
        }
    }

    protected void addLastPromoted(@NotNull ILocation loc, @NotNull String revision)
    {
        promotions.putRevision(loc, revision);
    }

    /**
     * Sets dirty only when the location was present, so removing an unknown location causes no
     * save.
     */
    protected void removeLocationFromPromotions(@NotNull ILocation loc)
    {
        if (promotions.getMap().containsKey(loc))
        {
            promotions.getMap().remove(loc);
            dirty = true;
        }
    }

    @Nullable
    protected String getLastPromotedRevision(@NotNull ILocation loc)
    {
        return promotions.getRevision(loc);
    }

    /**
     * Groups every promoted location under each root the finder reports for it, so a location may
     * appear under several roots, and roots without promoted locations are absent. When a root
     * carries a revision, the location is listed with that revision, otherwise as stored. The
     * outer map is unmodifiable; the lists inside it are not.
     */
    @NotNull
    protected Map<ILocation, Collection<ILocation>> getKnownLocationsForGivenRootsImpl(
            @NotNull Collection<ILocation> roots)
    {
        readLock().lock();
        try
        {
            KnownLocationsRootsFinder rootsFinder = KnownLocationsRootsFinder.createForGivenRoots(roots);

            Map<ILocation, Collection<ILocation>> ret = new HashMap<ILocation, Collection<ILocation>>();
            for (ILocation loc : promotions.getMap().keySet())
            {
                // Null keys in promotions are skipped.
                if (loc == null)
                    continue;
                for (ILocation root : rootsFinder.getRoots(loc))
                {
                    Collection col = ret.get(root);
                    if (col == null)
                        ret.put(root, col = new ArrayList<ILocation>());
                    String revision = root.getRevision();
                    col.add((revision != null) ? loc.setRevision(revision) : loc);
                }
            }
            return Collections.unmodifiableMap(ret);
        }
        finally
        {
            readLock().unlock();
        }
    }

    /**
     * Records that loc stops holding objects at its revision and moves each of its objects'
     * primary location to movedTo, or to null when movedTo is null. Returns the local ids whose
     * primary location was changed. The location map's id set is only emptied when movedTo is
     * null; for a move the stored set is left as it was.
     */
    @NotNull
    protected Collection removeLocationImpl(@NotNull ILocation loc, @Nullable ILocation movedTo,
            boolean checkSublocations)
    {
        writeLock().lock();
        try
        {
            if (log.isDebugEnabled())
                log.debug("removeLocation: loc=" + loc);

            // The revision is required because every map below is updated at that revision, while
            // keys are stored without it.
            if (loc.getRevision() == null)
                throw new IllegalArgumentException("Location " + loc + " does not have revision");

            Collection changedPrimaryLocalIds = new ArrayList();

            String revision = loc.getRevision();
            loc = loc.removeRevision();

            Collection ids = Collections.EMPTY_SET;
            String format = null;

            {
                // A missing entry is created and stored so that the revision recorded below has a
                // map to live in; with movedTo set, the new empty map is still stored.
                RevisionMap revMap = getRevisionsFromLocationMap(loc);
                if (revMap == null)
                {
                    revMap = new RevisionMap(revisionComparator);
                    locationObjMap.put(loc, revMap);
                }
                if (checkSublocations)
                    checkSublocations(loc, false);

                // The entry's value may be null, in which case ids stays the empty set and the
                // loop below does nothing.
                RevisionMap.Entry revMapEntry = revMap.get(revision);
                LocationInfo locInfo = (LocationInfo) revMapEntry.getValue();
                if (locInfo != null)
                {
                    ids = locInfo.getLocalIds();
                    format = locInfo.getDocumentFormat();
                }

                if (movedTo == null)
                {
                    // An empty id set, not null, records the removal at this revision while
                    // keeping the format.
                    revMap.put(revision, new LocationInfo(Collections.EMPTY_SET, format));
                    saveRevisionMap(revMap, locationObjMap, loc);
                    dirty = true;
                }
            }

            for (Iterator iter = ids.iterator(); iter.hasNext();)
            {
                ILocalId localId = (ILocalId) iter.next();

                RevisionMap primaryRevMap = getRevisionsFromPrimaryMap(localId);
                if (primaryRevMap != null)
                {
                    RevisionMap.Entry primaryRevMapEntry = primaryRevMap.get(revision);
                    ILocation primaryLoc = (ILocation) primaryRevMapEntry.getValue();

                    // Only ids whose primary location at this revision is loc, or already movedTo,
                    // are repointed; any other id is logged at debug level and left as it is.
                    if (!loc.equals(primaryLoc) && (movedTo == null || !movedTo.equals(primaryLoc)))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("INTERNAL ERROR in removeLocation(): Broken object maps: loc=" + loc
                                    + ", localId=" + localId + ", primaryLoc=" + primaryLoc);
                        }
                        continue;
                    }

                    changedPrimaryLocalIds.add(localId);
                    // With movedTo null this stores null, which getAllPrimaryObjectsImpl reads as
                    // the object having no primary location at this revision.
                    primaryRevMap.put(revision, movedTo);
                    saveRevisionMap(primaryRevMap, primaryObjMap, localId);
                }
                else
                    log.error("INTERNAL ERROR in removeLocation(): Broken object maps: loc=" + loc + ", localId="
                            + localId + ", primaryRevMap is null");
            }

            return Collections.unmodifiableCollection(changedPrimaryLocalIds);

        }
        finally
        {
            writeLock().unlock();
        }
    }

    /**
     * Records that loc, at its revision, holds exactly ids with the given document format, points
     * each id's primary location to loc, and returns the ids whose membership changed. Example,
     * not moved: stored ids {A, B} and new ids {B, C} return C (new) and then A (primary set to
     * null), while B's primary is rewritten but not returned. With movedFrom set, history is taken
     * from the old location and ids missing from the new set are not nulled.
     */
    @NotNull
    protected Collection<ILocalId> addLocationImpl(@NotNull ILocation loc, @Nullable ILocation movedFrom,
            @NotNull Collection<ILocalId> ids, @NotNull String documentFormat, @Nullable Map primObjProperties)
    {
        writeLock().lock();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("addLocation: loc=" + loc + ", ids=" + ids + ", documentFormat=" + documentFormat
                        + ", primObjProperties=" + primObjProperties);
            }

            String revision = loc.getRevision();
            if (revision == null)
                throw new IllegalArgumentException("Location " + loc + " lacks revision");

            // Local ids must come without revision because they are used as keys across all
            // revisions.
            for (Iterator iter = ids.iterator(); iter.hasNext();)
            {
                ILocalId localId = (ILocalId) iter.next();
                if (localId.getRevision() != null)
                    throw new IllegalArgumentException("local id " + localId + " has revision");
            }

            loc = loc.removeRevision();
            Collection<ILocalId> changedPrimaryLocalIds = new ArrayList<ILocalId>();

            // revisionsMap records this revision for loc; forgetPendingRevision can later undo it
            // through revertRevision.
            revisionsMap.putRevision(loc, revision);
            dirty = true;

            RevisionMap revMap = null;
            // A moved location starts from a clone of the source's RevisionMap, so its earlier
            // revisions carry over; the clone is stored under loc only at the end, by
            // saveRevisionMap. If the source has no map, loc's own map is used as usual.
            if (movedFrom != null)
            {
                RevisionMap oldRevMap = getRevisionsFromLocationMap(movedFrom);
                if (oldRevMap != null)
                    revMap = oldRevMap.clone();
                else if (log.isDebugEnabled())
                    log.debug("null revMap for movedFrom: " + movedFrom);
            }
            if (revMap == null)
            {
                revMap = getRevisionsFromLocationMap(loc);
                if (revMap == null)
                {
                    revMap = new RevisionMap(revisionComparator);
                    locationObjMap.put(loc, revMap);
                }
            }

            // Registers loc under its parent in the active sublocation map.
            checkSublocations(loc, true);

            RevisionMap.Entry revMapEntry = revMap.get(revision);
            LocationInfo locInfo = (LocationInfo) revMapEntry.getValue();
            // For a move, these are the ids the source held at this revision.
            Collection existingIds = (locInfo != null) ? locInfo.getLocalIds() : Collections.emptyList();

            for (Iterator iter = ids.iterator(); iter.hasNext();)
            {
                ILocalId localId = (ILocalId) iter.next();
                // Each id gets its own HashMap copy of the properties, so replacing entries in one
                // does not reach the others or the caller's map.
                if (primObjProperties != null && !primObjProperties.isEmpty())
                {
                    RevisionMap objPropsMap = objPropertiesMap.get(localId);
                    if (objPropsMap == null)
                    {
                        objPropsMap = new RevisionMap(revisionComparator);
                        objPropertiesMap.put(localId, objPropsMap);
                    }
                    objPropsMap.put(revision, new HashMap(primObjProperties));
                    saveProperties(objPropsMap, localId);
                }

                RevisionMap primaryRevMap = getRevisionsFromPrimaryMap(localId);
                // A new primary map for a moved id is seeded with every revision of each id the
                // source held. When the source held several ids, a later id's entries overwrite
                // earlier ones at the same revision.
                if (primaryRevMap == null)
                {
                    primaryRevMap = new RevisionMap(revisionComparator);
                    primaryObjMap.put(localId, primaryRevMap);
                    if (movedFrom != null)
                    {
                        for (Iterator exIter = existingIds.iterator(); exIter.hasNext();)
                        {
                            ILocalId existing = (ILocalId) exIter.next();
                            RevisionMap exRevMap = getRevisionsFromPrimaryMap(existing);
                            if (exRevMap != null)
                            {
                                for (String rev : exRevMap.getRevisions())
                                    primaryRevMap.put(rev, exRevMap.getExact(rev));
                            }
                        }
                    }
                }

                // The entry at this revision is then set to loc, overriding anything copied above.
                primaryRevMap.put(revision, loc);
                saveRevisionMap(primaryRevMap, primaryObjMap, localId);

                // Only ids that were not already present count as changed; for a move they are
                // also added to lastIdCache when one exists.
                boolean existed = existingIds.contains(localId);
                if (!existed)
                {
                    changedPrimaryLocalIds.add(localId);
                    if (movedFrom != null)
                    {
                        if (lastIdCache != null)
                            lastIdCache.add(localId);
                    }
                }
            }

            for (Iterator iter = existingIds.iterator(); iter.hasNext();)
            {
                ILocalId localId = (ILocalId) iter.next();

                // Ids dropped from the location lose their primary location at this revision; on a
                // move this step is skipped.
                if (!ids.contains(localId) && movedFrom == null)
                {
                    RevisionMap primaryRevMap = getRevisionsFromPrimaryMap(localId);
                    if (primaryRevMap != null)
                    {
                        primaryRevMap.put(revision, null);
                        saveRevisionMap(primaryRevMap, primaryObjMap, localId);
                        changedPrimaryLocalIds.add(localId);
                    }
                    else
                    {
                        log.error("INTERNAL ERROR in addLocation(): Broken object maps: loc=" + loc + ", localId="
                                + localId + ", primaryRevMap is null");
                    }
                }
            }

            // A HashSet copy, so later changes to the caller's collection do not alter the stored
            // info.
            Collection newIds = new HashSet(ids);
            revMap.put(revision, new LocationInfo(newIds, documentFormat));
            saveRevisionMap(revMap, locationObjMap, loc);

            return Collections.unmodifiableCollection(changedPrimaryLocalIds);
        }
        finally
        {
            writeLock().unlock();
        }
    }

    @Nullable
    protected String getRevisionForLocation(@NotNull ILocation loc)
    {
        return revisionsMap.getRevision(loc);
    }

    /**
     * Returns the greatest revision in revisionsMap by revisionComparator, or null when the map is
     * empty; on ties the first one seen is kept. Example: values r3, r7, r5 give r7.
     */
    @Nullable
    private String getLastSeenRevision()
    {
        String last = null;
        for (LocationRevisionMap.Revision value : revisionsMap.getMap().values())
        {
            String revision = value.getRevision();
            if (last != null && revisionComparator.compare(last, revision) >= 0)
                continue;
            last = revision;
        }
        return last;
    }

    @Nullable
    protected RevisionMap getRevisionsFromLocationMap(@NotNull ILocation loc)
    {
        return locationObjMap.get(loc);
    }

    @Nullable
    protected RevisionMap getRevisionsFromPrimaryMap(@NotNull ILocalId localId)
    {
        return primaryObjMap.get(localId);
    }

    /**
     * Goes to reindexSublocsMap instead of the persistent map while a reindex runs.
     */
    protected void checkSublocationsImpl(@NotNull Collection<ILocation> locs, boolean added)
    {
        checkSublocations(getActiveSublocationsMap(), locs, added);
    }

    @NotNull
    private Map getActiveSublocationsMap()
    {
        return reindexSublocsMap != null ? reindexSublocsMap : sublocationsMap;
    }

    /**
     * Copies locs into a LinkedHashSet to drop nulls and duplicates without touching the caller's
     * collection. When added, each location is recorded, without its revision, under its parent.
     * Otherwise every key for which hasRootLocation holds against any given location is removed,
     * together with its child set and its place in its parent's set. The keys are copied first, so
     * removing them during the loop is allowed.
     */
    private static void checkSublocations(@NotNull Map sMap, @NotNull Collection<ILocation> locs, boolean added)
    {
        locs = new LinkedHashSet<ILocation>(locs);
        locs.remove(null);

        if (locs.isEmpty())
            return;

        if (added)
        {
            for (ILocation loc : locs)
            {
                loc = (loc.hasRevision() ? loc.removeRevision() : loc);
                addAsSubloc(sMap, loc);
            }
        }
        else
        {
            for (Iterator iter = new ArrayList(sMap.keySet()).iterator(); iter.hasNext();)
            {
                ILocation other = (ILocation) iter.next();
                for (ILocation loc : locs)
                {
                    if (other.hasRootLocation(loc))
                        removeAsSubloc(sMap, other);
                }
            }
        }
    }

    /**
     * The set is put back even when it came from the map, so maps that store values by serializing
     * them also see the change.
     */
    private static void addAsSubloc(@NotNull Map sMap, @Nullable ILocation loc)
    {
        if (loc != null)
        {
            ILocation parent = loc.getParentLocation();
            if (parent != null)
            {
                Set sublocs = (Set) sMap.get(parent);
                if (sublocs == null)
                    sublocs = new HashSet();
                sublocs.add(loc);
                sMap.put(parent, sublocs);
            }
        }
    }

    /**
     * Removes loc's own child set and removes loc from its parent's set; an emptied parent set is
     * removed rather than stored empty. Children of loc keep their own keys.
     */
    private static void removeAsSubloc(@NotNull Map sMap, @NotNull ILocation loc)
    {
        sMap.remove(loc);
        ILocation parent = loc.getParentLocation();
        if (parent != null)
        {
            Set sublocs = (Set) sMap.get(parent);
            if (sublocs != null)
            {
                sublocs.remove(loc);
                if (sublocs.isEmpty())
                    sMap.remove(parent);
                else
                    sMap.put(parent, sublocs);
            }
        }
    }

    /**
     * Looks up loc without revision and returns its children in set order, each carrying loc's
     * revision when one was given. A child that has no location map is returned as stored, without
     * revision; a child whose info at that revision is missing or has no ids is skipped. An empty
     * set is stored for loc when none existed.
     */
    @NotNull
    protected Collection getSublocationsImpl(@NotNull ILocation loc)
    {
        readLock().lock();
        try
        {
            String revision = loc.getRevision();
            if (revision != null)
                loc = loc.removeRevision();

            Set ret = new LinkedHashSet();
            Set sublocs = (Set) getActiveSublocationsMap().get(loc);

            if (sublocs == null)
            {
                sublocs = new HashSet();
                getActiveSublocationsMap().put(loc, sublocs);
            }

            for (Iterator iter = sublocs.iterator(); iter.hasNext();)
            {
                ILocation subloc = (ILocation) iter.next();

                RevisionMap revMap = getRevisionsFromLocationMap(subloc);
                if (revMap == null)
                {
                    ret.add(subloc);
                    continue;
                }

                LocationInfo locInfo = (LocationInfo) revMap.get(revision).getValue();
                if (locInfo == null || locInfo.getLocalIds().isEmpty())
                    continue;

                if (revision != null)
                    subloc = subloc.setRevision(revision);
                ret.add(subloc);
            }

            return ret;

        }
        finally
        {
            readLock().unlock();
        }
    }

    @NotNull
    protected IGlobalMovedMap getRenameMap()
    {
        return renameMap;
    }

    /**
     * Returns every local id whose primary location at the given revision is not null. With
     * initLastIdCache, a fresh LastIdCache is built first and receives every key of the primary
     * map, including ids whose value is null.
     */
    @NotNull
    protected Collection getAllPrimaryObjectsImpl(@Nullable String revision, boolean initLastIdCache)
    {
        if (initLastIdCache)
            lastIdCache = new LastIdCache();

        Collection localIds = new ArrayList();
        readLock().lock();
        try
        {
            for (Iterator iter = primaryObjMap.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                ILocalId localId = (ILocalId) entry.getKey();
                if (initLastIdCache)
                    ObjectUtils.notNull(lastIdCache).add(localId);

                RevisionMap revMap = (RevisionMap) entry.getValue();
                if (revMap != null)
                {
                    RevisionMap.Entry revMapEntry = revMap.get(revision);
                    if (revMapEntry.getValue() != null)
                        localIds.add(localId);
                }
            }
        }
        finally
        {
            readLock().unlock();
        }
        return Collections.unmodifiableCollection(localIds);
    }

    @Nullable
    protected RevisionMap getRevisionsFromObjectProperties(@NotNull ILocalId localId)
    {
        return objPropertiesMap.get(localId);
    }

    /**
     * Lets callers store a properties RevisionMap after changing it in place.
     */
    protected void saveProperties(@NotNull RevisionMap objPropsMap, @NotNull ILocalId localId)
    {
        saveRevisionMap(objPropsMap, objPropertiesMap, localId);
    }

    /**
     * Empties all six maps and marks them dirty, so the next save writes the empty state;
     * reindexSublocsMap is left as it is.
     */
    protected void clearImpl()
    {
        writeLock().lock();
        try
        {
            promotions.getMap().clear();
            primaryObjMap.clear();
            locationObjMap.clear();
            revisionsMap.getMap().clear();
            objPropertiesMap.clear();
            sublocationsMap.clear();
            dirty = true;
        }
        finally
        {
            writeLock().unlock();
        }
    }

    /**
     * Non-null only between reindexStart and reindexEndImpl; while set, sublocation writes and
     * reads use it instead of sublocationsMap.
     */
    private Map<ILocation, Set<ILocation>> reindexSublocsMap = null;

    /**
     * Loads with firstTime true, which lets wakeUp rebuild a missing sublocation map.
     */
    protected void loadInternalImpl() throws IOException
    {
        writeLock().lock();
        try
        {
            wakeUp(true, true);
        }
        finally
        {
            writeLock().unlock();
        }
    }

    /**
     * Builds parent-to-children sets from every key of the location map in a plain HashMap first,
     * then copies them into sublocationsMap and flushes it at once, so the rebuilt map reaches
     * disk without waiting for a save.
     */
    private void constructSublocationsMap(@NotNull Map locObjMap)
    {
        Map sMap = new HashMap();
        checkSublocations(sMap, locObjMap.keySet(), true);
        sublocationsMap.putAll(sMap);
        ((CachedMap) sublocationsMap).flush();
    }

    /**
     * Passes the same flag to the location serializer and to each map's wakeUp: true on load and
     * wake, false on sleep. Only when firstTime is set does an empty sublocation map get rebuilt
     * from a non-empty location map.
     */
    @SuppressWarnings("RedundantCast")
    private void wakeUp(boolean wakeup, boolean firstTime) throws IOException
    {
        ((LocationSerializer) locationSerializer.getCachedSerializer()).wakeUp(wakeup);

        wakeUp(promotions.getMap(), "promotions", wakeup);
        wakeUp(primaryObjMap, "primaryObjMap", wakeup);
        wakeUp(locationObjMap, "locationObjMap", wakeup);

        wakeUp(revisionsMap.getMap(), "revisionsMap", wakeup);

        wakeUp(objPropertiesMap, "objPropertiesMap", wakeup);
        wakeUp(sublocationsMap, "sublocationsMap", wakeup);

        if (firstTime && sublocationsMap.isEmpty() && !locationObjMap.isEmpty())
            constructSublocationsMap(locationObjMap);
    }

    protected void wakeup() throws IOException
    {
        wakeUp(true, false);
    }

    /**
     * Puts the serializer and maps to sleep; firstTime is false, so no rebuild happens.
     */
    protected void sleep() throws IOException
    {
        wakeUp(false, false);
    }

    /**
     * Drops only the in-memory caches of the six maps; no flush happens here and the dirty flag is
     * not touched.
     */
    protected void clearCaches()
    {
        ((CachedMap) promotions.getMap()).clearCache();
        ((CachedMap) primaryObjMap).clearCache();
        ((CachedMap) locationObjMap).clearCache();
        ((CachedMap) revisionsMap.getMap()).clearCache();
        ((CachedMap) objPropertiesMap).clearCache();
        ((CachedMap) sublocationsMap).clearCache();
    }

    /**
     * Writes the optional dump and then flushes each map under the read lock, which keeps writers
     * out while other readers continue.
     */
    protected void saveInternal() throws IOException
    {
        readLock().lock();
        try
        {
            if (Logger.getLogger(ObjectMapsOnDisk.class.getName() + '.' + DUMP_LOG_QUALIFIER).isDebugEnabled())
                dump();

            ((CachedMap) promotions.getMap()).flush();
            ((CachedMap) primaryObjMap).flush();
            ((CachedMap) locationObjMap).flush();
            ((CachedMap) revisionsMap.getMap()).flush();
            ((CachedMap) objPropertiesMap).flush();
            ((CachedMap) sublocationsMap).flush();
        }
        finally
        {
            readLock().unlock();
        }
    }

    /**
     * Prints each key and then one indented line per revision of its RevisionMap, in the order of
     * the backing sorted map; a null value prints as null.
     */
    private void dumpMapWithRevisionsMap(@NotNull PrintWriter writer, @NotNull Map map)
    {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            RevisionMap revMap = (RevisionMap) entry.getValue();
            if (revMap != null)
            {
                writer.println("  " + key + ": ");
                for (Iterator revMapIter = revMap.getBackingSortedMap().entrySet().iterator(); revMapIter.hasNext();)
                {
                    Map.Entry sortedEntry = (Map.Entry) revMapIter.next();
                    String revision = (String) sortedEntry.getKey();
                    Object value = sortedEntry.getValue();
                    writer.println("    " + revision + ": " + value);
                }
            }
            else
                writer.println("  " + key + ": " + "null");
        }
    }

    private void dumpMap(@NotNull PrintWriter writer, @NotNull Map map)
    {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            writer.println("  " + key + ": " + value);
        }
    }

    /**
     * Writes a readable text image of every map to the dump file. Failures, including errors the
     * PrintWriter reports only through checkError after close, are logged at debug level and never
     * thrown.
     */
    public void dump()
    {
        readLock().lock();
        try
        {
            File dumpFile = new File(objMapsDir.getAbsolutePath() + ObjectMapsOnDisk.DUMP_FILE_EXT);
            if (log.isDebugEnabled())
                log.debug("dumping to " + dumpFile);
            try
            {
                PrintWriter writer = new PrintWriter(new FileWriter(dumpFile));
                try
                {
                    writer.println("File version: " + FILE_VERSION);
                    writer.println("Last processed revision: " + lastProcessedRevision);

                    writer.println("Primary object map:");
                    dumpMapWithRevisionsMap(writer, primaryObjMap);

                    writer.println("Location map:");
                    dumpMapWithRevisionsMap(writer, locationObjMap);

                    writer.println("Revisions map:");
                    dumpMap(writer, revisionsMap.getMap());

                    writer.println("Object properties map:");
                    dumpMapWithRevisionsMap(writer, objPropertiesMap);

                    writer.println("Sublocations map:");
                    dumpMap(writer, sublocationsMap);

                    writer.println("Promotions map:");
                    dumpMap(writer, promotions.getMap());
                }
                finally
                {
                    writer.close();
                    if (writer.checkError())
                        throw new IOException("Unknown error");
                }
            }
            catch (IOException e)
            {
                if (log.isDebugEnabled())
                    log.debug("dumping to " + dumpFile + " failed", e);
            }
        }
        finally
        {
            readLock().unlock();
        }
    }

    /**
     * Starts routing sublocation updates into a fresh in-memory map; reindexEndImpl merges it into
     * the persistent map.
     */
    public void reindexStart()
    {
        reindexSublocsMap = new HashMap<ILocation, Set<ILocation>>(); // It's temporary
    }

    /**
     * Merges each parent's collected children into sublocationsMap, adding to existing sets rather
     * than replacing them, and then stops routing to the temporary map. A wake-up follows with
     * firstTime set to wasEmpty, so the rebuild check runs when the maps were empty before; an
     * IOException from it is logged, not thrown. Returns at once when no reindex was started.
     */
    protected void reindexEndImpl(boolean wasEmpty)
    {
        if (reindexSublocsMap == null)
            return;

        for (Map.Entry<ILocation, Set<ILocation>> e : reindexSublocsMap.entrySet())
        {
            Set<ILocation> sublocs = sublocationsMap.get(e.getKey());
            if (sublocs == null)
                sublocs = new HashSet<ILocation>();
            sublocs.addAll(e.getValue());
            sublocationsMap.put(e.getKey(), sublocs);
        }
        reindexSublocsMap = null;

        try
        {
            wakeUp(true, wasEmpty);
        }
        catch (IOException ioe)
        {
            log.error(ioe.getMessage(), ioe);
        }
    }

    /**
     * Disables saving first so no save runs against files being removed. It then disposes the
     * location serializer and each map's ObjectHashMap, reached by unwrapping CachedMap and
     * SynchronizedMap. Only after that are objMapsDir and promotionLogDir deleted, which also
     * removes the dictionary file kept there.
     */
    @SuppressWarnings("RedundantCast")
    public void disposePermanently()
    {
        writeLock().lock();
        try
        {
            disableSave();

            ((LocationSerializer) locationSerializer.getCachedSerializer()).dispose();

            ((ObjectHashMap) ((SynchronizedMap) ((CachedMap) promotions.getMap()).getCachedMap()).getBackingMap())
                    .dispose();
            ((ObjectHashMap) ((SynchronizedMap) ((CachedMap) primaryObjMap).getCachedMap()).getBackingMap()).dispose();
            ((ObjectHashMap) ((SynchronizedMap) ((CachedMap) locationObjMap).getCachedMap()).getBackingMap())
                    .dispose();
            ((ObjectHashMap) ((SynchronizedMap) ((CachedMap) revisionsMap.getMap()).getCachedMap()).getBackingMap())
                    .dispose();
            ((ObjectHashMap) ((SynchronizedMap) ((CachedMap) objPropertiesMap).getCachedMap()).getBackingMap())
                    .dispose();
            ((ObjectHashMap) ((SynchronizedMap) ((CachedMap) sublocationsMap).getCachedMap()).getBackingMap())
                    .dispose();

            StreamUtils.recursiveDelete(objMapsDir);
            StreamUtils.recursiveDelete(promotionLogDir);
        }
        finally
        {
            writeLock().unlock();
        }
    }

    /**
     * Drops every promotion whose revision is older than the given one. For each local id held by
     * such a location, according to its location map at get(null), it trims the id's older
     * revisions when the id's last revision is not older than the cutoff. Otherwise it removes the
     * id from the primary map and reports it. Example with cutoff r10: a promotion at r8 is
     * dropped; an id last at r12 is trimmed, while one last at r9 is removed and returned.
     */
    @NotNull
    protected Collection<ILocalId> forgetHistoryImpl(@NotNull String revision)
    {
        writeLock().lock();
        try
        {
            Collection<ILocalId> removedPrimaryIds = new ArrayList<ILocalId>();
            Iterator<Map.Entry<ILocation, LocationRevisionMap.Revision>> iter = promotions.getMap().entrySet()
                    .iterator();
            while (iter.hasNext())
            {
                Map.Entry<ILocation, LocationRevisionMap.Revision> entry = iter.next();
                ILocation location = entry.getKey();
                String locRevision = entry.getValue().getRevision();
                if (isOlderRevision(locRevision, revision))
                {
                    // Removed through the iterator, so the promotions map can change while it is
                    // walked.
                    iter.remove();
                    dirty = true;
                    RevisionMap locRevMap = getRevisionsFromLocationMap(location);

                    RevisionMap.Entry locRevMapEntry = locRevMap.get(null);
                    LocationInfo locInfo = (LocationInfo) locRevMapEntry.getValue();
                    if (locInfo != null)
                    {
                        for (ILocalId localId : locInfo.getLocalIds())
                        {
                            RevisionMap primaryRevMap = getRevisionsFromPrimaryMap(localId);
                            if (primaryRevMap != null)
                            {
                                RevisionMap.Entry primaryRevMapEntry = primaryRevMap.get(null);
                                String lastRevision = primaryRevMapEntry.getRevision();
                                if ((lastRevision != null) && !isOlderRevision(lastRevision, revision))
                                {
                                    primaryRevMap.removeOlderRevisions(revision);
                                    saveRevisionMap(primaryRevMap, primaryObjMap, localId);
                                }
                                else
                                {
                                    removedPrimaryIds.add(localId);
                                    primaryObjMap.remove(localId);
                                }
                            }
                        }
                    }
                }
            }
            return Collections.unmodifiableCollection(removedPrimaryIds);
        }
        finally
        {
            writeLock().unlock();
        }
    }

    protected void forceSaveInternal() throws IOException
    {
        save();
    }
}
