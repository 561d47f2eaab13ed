/*
 * Records, per path in the default repository, the revisions at which each location existed, so
 * that sub-location listings at a given revision can be answered from memory. created, deleted and
 * copied events update a tree of history nodes under the root, revisionClosed passes finished
 * revisions to the managed-locations record, and getSubLocations reads the tree only where that
 * record reports the location as cached at the revision. The tree and the record are loaded lazily
 * on first use and written back by save. When persisted data already exists, the instance is
 * read-only and records nothing. Every public operation is synchronized on the one shared
 * instance.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains information about existing (and not deleted) locations in given history, in other words
 * its state in commit time.
 * <p>
 * Takes a note about every actual create/copy/delete/revision-closed location process.
 * <p>
 * Supports {@link IFileStorage#getSubLocations(ILocation, boolean)}.
 */
public class LocationsHistoryCache {
    private static final Logger log = Logger.getLogger(LocationsHistoryCache.class);
    /**
     * The current revision of this location is read from the file storage by lastRevisionClosed.
     */
    private static final ILocation ROOT_LOCATION = Location.getLocationWithRepository("default", "/");

    private static final LocationsHistoryCache INSTANCE = new LocationsHistoryCache();

    @NotNull
    public static LocationsHistoryCache getInstance() {
        return INSTANCE;
    }

    private IFileStorage fileStorage = null;
    private LHCNode root = null;
    /**
     * Separate tree for copy sources that the main tree cannot supply; it is never persisted and
     * is replaced with an empty one on every save.
     */
    private LHCNode rootSnapshot = new LHCSnapshotNode("");
    private LHCManagedLocations managedLocs = new LHCManagedLocations();
    /**
     * Set when the class is loaded: if persisted data already exists, event recording is off from
     * the start, and load keeps it off.
     */
    private boolean readOnly = LHCPersistentData.exists();

    private LocationsHistoryCache() {
    }

    // just for unit testing
    public LocationsHistoryCache(boolean testOnly) {
    }

    public void setFileStorage(@Nullable IFileStorage fileStorage) {
        this.fileStorage = fileStorage;
    }

    /**
     * Also performs the lazy load on first use, so root is non-null whenever this returns true;
     * the helpers that call ObjectUtils.notNull(root) run only after this check.
     */
    private boolean isCacheEnabled() {
        if (Configuration.getInstance().platform().doNotUseLHC()) { // disable tracking history completely
            return false;
        }
        if (root == null) {
            load(); // on demand
        }
        return true;
    }

    /**
     * Returns the numeric revision only for absolute locations of the default repository that
     * carry a revision; all others give -1, which every caller treats as a reason to ignore the
     * call. A relative location throws IllegalStateException, and a revision that is not a decimal
     * number throws NumberFormatException from Long.parseLong.
     */
    private long checkLocation(@NotNull ILocation loc) {
        if (loc.isRelative()) {
            throw new IllegalStateException(loc.toString());
        }
        if (loc.hasRevision() && "default".equals(loc.getRepositoryName())) {
            return Long.parseLong(loc.getRevision());
        }
        return -1;
    }

    @NotNull
    private static LHCNode createLocation(@NotNull LHCNode root, @NotNull ILocation loc, long rev) {
        // Walks the path one component at a time, letting trackChild supply each node, and marks
        // only the final node as created at rev; the intermediate nodes get no create call.
        LHCNode node = root;
        for (String name : loc.getComponents()) {
            node = node.trackChild(name);
        }
        node.create(rev);
        return node;
    }

    @NotNull
    private LHCNode createLocation(@NotNull ILocation loc, long rev) {
        return createLocation(ObjectUtils.notNull(root), loc, rev);
    }

    @NotNull
    private LHCNode createLocationSnapshot(@NotNull ILocation loc, long rev) {
        return createLocation(rootSnapshot, loc, rev);
    }

    @Nullable
    private static LHCNode peekLocation(@NotNull LHCNode root, @NotNull ILocation loc) {
        // Unlike createLocation this never adds nodes; the first missing component ends the walk
        // with null.
        LHCNode node = root;
        for (String name : loc.getComponents()) {
            node = node.peekChild(name);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    @Nullable
    private LHCNode peekLocation(@NotNull ILocation loc) {
        return peekLocation(ObjectUtils.notNull(root), loc);
    }

    @Nullable
    private LHCNode findLocation(@NotNull ILocation loc, long rev) {
        LHCNode node = peekLocation(ObjectUtils.notNull(root), loc);
        // A node that is present in the tree but does not exist at rev counts as not found.
        if (node != null && node.exists(rev)) {
            return node;
        }
        return null;
    }

    @Nullable
    private LHCNode findLocationSnapshot(@NotNull ILocation loc, long rev) {
        LHCNode node = peekLocation(rootSnapshot, loc);
        if (node != null && node.exists(rev)) {
            return node;
        }
        return null;
    }

    /**
     * Last resort for a copy source: lists everything under from in the file storage and records
     * from and each listed location as created at fromRev in the snapshot tree. Returns null when
     * the storage is not set or the listing fails, and the copy then records only the destination.
     */
    @Nullable
    private LHCNode createLocationSnapshotFromSvn(@NotNull ILocation from, long fromRev) {
        if (fileStorage != null) {
            try {
                // Listed first, so a failed listing leaves no empty source node in the snapshot.
                Collection<ILocation> locations = fileStorage.getSubLocations(from, true);
                LHCNode src = createLocationSnapshot(from, fromRev);
                for (ILocation location : locations) {
                    createLocationSnapshot(location, fromRev); // it can be printed as created, but indeed this state existed before "from"
                }
                return src;
            } catch (PersistenceException e) {
                log.error(String.format("Create location snapshot from SVN FAILED! (from: %s, fromRev: %d)", from.getLocationPath(), fromRev), e);
            }
        } else {
            log.error("File storage not initialized!");
        }
        return null;
    }

    /**
     * Returns -1 when the storage is not set or the call fails; a revision string that is not a
     * number throws NumberFormatException instead.
     */
    private long getCurrentRevision() {
        if (fileStorage != null) {
            try {
                String curRev = fileStorage.getCurrentRevision(LocationsHistoryCache.ROOT_LOCATION);
                return Long.parseLong(curRev);
            } catch (PersistenceException e) {
                log.error("Get current revision FAILED!", e);
            }
        } else {
            log.error("File storage not initialized!");
        }
        return -1;
    }

    /**
     * The guards come in one order: read-only or disabled, then a location that is not tracked,
     * then managedLocs.forwardLastCachedRevision; an event that any guard rejects leaves the tree
     * unchanged.
     */
    public synchronized void created(@NotNull ILocation loc) {
        if (readOnly || !isCacheEnabled()) {
            return;
        }
        long rev = checkLocation(loc);
        if (rev < 0) {
            return;
        }
        if (!managedLocs.forwardLastCachedRevision(loc, rev)) {
            return;
        }
        createLocation(loc, rev);
    }

    public synchronized void deleted(@NotNull ILocation loc) {
        if (readOnly || !isCacheEnabled()) {
            return;
        }
        long rev = checkLocation(loc);
        if (rev < 0) {
            return;
        }
        if (!managedLocs.forwardLastCachedRevision(loc, rev)) {
            return;
        }
        // A delete for a path never created in the tree is ignored instead of adding a node for
        // it.
        LHCNode node = peekLocation(loc);
        if (node != null) {
            node.delete(rev);
        }
    }

    public synchronized void copied(@NotNull ILocation from, @NotNull ILocation to) {
        if (readOnly || !isCacheEnabled()) {
            return;
        }
        long toRev = checkLocation(to);
        if (toRev < 0) {
            return;
        }
        long fromRev = checkLocation(from);
        if (fromRev < 0) {
            return;
        }
        // Only the destination's revision is checked against managedLocs. The destination node is
        // created before the source is looked up, so it stays in the tree even when no source is
        // found.
        if (!managedLocs.forwardLastCachedRevision(to, toRev)) {
            return;
        }
        LHCNode dst = createLocation(to, toRev);
        LHCNode src = null;
        // Sources are looked up in this order: the main tree if managedLocs holds from at fromRev,
        // then the snapshot tree, then a new snapshot built from the file storage.
        boolean cached = managedLocs.isLocationCached(from, fromRev);
        if (cached) {
            src = findLocation(from, fromRev);
            if (src == null) {
                // cached, but the source location is not known, just log it
                log.error(String.format("Copy from not existing location! (from: %s, fromRev: %d)", from.getLocationPath(), fromRev));
            }
        }
        if (src == null) {
            // not cached or no exists -> try snapshot
            src = findLocationSnapshot(from, fromRev);
            if (src == null) {
                src = createLocationSnapshotFromSvn(from, fromRev);
            }
        }
        if (src != null) {
            src.copyTo(fromRev, dst, toRev);
        }
    }

    /**
     * The revision is taken as given, not from the locations, and only locations of the default
     * repository are forwarded to managedLocs.
     */
    public synchronized void revisionClosed(@NotNull Collection<ILocation> locs, long rev) {
        if (readOnly || !isCacheEnabled()) {
            return;
        }
        for (ILocation loc : locs) {
            if ("default".equals(loc.getRepositoryName())) {
                managedLocs.revisionClosed(loc, rev);
            }
        }
    }

    public synchronized void lastRevisionClosed(@NotNull Collection<ILocation> locs) {
        if (readOnly || !isCacheEnabled()) {
            return;
        }
        // Uses the storage's current revision of the repository root; if it cannot be read,
        // nothing is marked as closed.
        long rev = getCurrentRevision();
        if (rev < 0) {
            return;
        }
        revisionClosed(locs, rev);
    }

    /**
     * Works even when read-only, since only recording is blocked. null means the cache gives no
     * answer: disabled, not a tracked revision, or not cached at that revision. An empty list
     * means the answer is known and there are no children, which includes the case where loc did
     * not exist at rev. Only children existing at rev are listed, each built by appending its name
     * to loc.
     */
    @Nullable
    public synchronized Collection<ILocation> getSubLocations(@NotNull ILocation loc) {
        if (!isCacheEnabled()) {
            return null;
        }
        long rev = checkLocation(loc);
        if (rev < 0) {
            return null;
        }
        boolean cached = managedLocs.isLocationCached(loc, rev);
        if (!cached) {
            return null;
        }
        LHCNode node = findLocation(loc, rev);
        if (node == null) {
            return Collections.emptyList(); // not null, but empty
        }
        Collection<ILocation> result = new ArrayList<>();
        for (LHCNode child : node.children()) {
            if (child.exists(rev)) {
                result.add(loc.append(child.name()));
            }
        }
        return result;
    }

    /**
     * Persists the tree and the managed-locations record only if they were loaded. Either way the
     * snapshot tree is discarded and the instance becomes read-only, so events after a save are no
     * longer recorded.
     */
    public synchronized void save() {
        if (root != null) { // load/save was already called (for example @Test version of cache)
            LHCPersistentData data = new LHCPersistentData();
            data.setHistoryRoot(root);
            data.setManagedLocs(managedLocs);
            LHCPersistentData.save(data);
        }
        // reset
        rootSnapshot = new LHCSnapshotNode("");
        readOnly = true;
    }

    /**
     * With persisted data the instance becomes read-only; without it, recording starts from an
     * empty root and the initial empty managed-locations record.
     */
    private void load() {
        LHCPersistentData data = LHCPersistentData.load();
        if (data != null) {
            root = data.getHistoryRoot();
            managedLocs = data.getManagedLocs();
            readOnly = true;
        } else {
            root = new LHCHistoryNode("");
            readOnly = false;
        }
    }
}
