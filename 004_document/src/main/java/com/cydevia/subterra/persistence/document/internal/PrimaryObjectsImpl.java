/*
 * Keeps, for each local id, a RevisionMap from revision to that primary object's location, where a
 * null value marks a revision with no location. The given persistent map is wrapped in
 * AsynchronousSavingPersistentMapImpl and then TimeBasedPersistentMap, and every method goes
 * through that wrapper. A RevisionMap is a mutable value, so each method that edits one puts it
 * back under its id. Incoming locations must carry no revision, because the revision is the
 * RevisionMap key instead.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.buffered.AsynchronousSavingPersistentMapImpl;
import com.cydevia.core.util.collection.buffered.PersistentMap;
import com.cydevia.core.util.collection.buffered.TimeBasedPersistentMap;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PrimaryObjectsImpl implements PrimaryObjects {

    @NotNull
    private TimeBasedPersistentMap<ILocalId, RevisionMap> map;
    /**
     * Used for every RevisionMap created in addLocation, so all maps here order revisions the same
     * way.
     */
    @NotNull
    private Comparator<String> revisionComparator;

    public PrimaryObjectsImpl(@NotNull PersistentMap<ILocalId, RevisionMap> map, @NotNull Comparator<String> revisionComparator) {
        this.map = new TimeBasedPersistentMap<>(new AsynchronousSavingPersistentMapImpl<>(map));
        this.revisionComparator = revisionComparator;
    }

    @Override
    public void removeRevision(@Nullable String revision) {
        new RemoveRevisionFromRevisionMap<>(map, revision).apply();
    }

    @Override
    @NotNull
    public Collection<ILocalId> removeLocations(@NotNull Collection<ILocalId> localIds, @NotNull ILocation loc, @NotNull String revision, @Nullable ILocation movedTo) {
        temporarySafetyCheck(loc);
        Collection<ILocalId> changedPrimaryLocalIds = new ArrayList<>();
        for (Iterator<ILocalId> iter = localIds.iterator(); iter.hasNext();) {
            ILocalId localId = iter.next();
            RevisionMap primaryRevMap = map.get(localId);
            if (primaryRevMap != null) {
                // get falls back to the newest revision at or before this one, so the entry is
                // never null. Its location may come from an earlier revision.
                RevisionMap.Entry primaryRevMapEntry = primaryRevMap.get(revision);
                ILocation primaryLoc = (ILocation) primaryRevMapEntry.getValue();
                // On a match this revision is set to movedTo, and later revisions without their
                // own key then inherit it. Example: with a comparator ordering r1 before r3 and
                // r4, an id holds r1→loc; removing at r3 with movedTo null stores r3→null, and
                // get(r4) then yields null.
                if (loc.equals(primaryLoc) || (movedTo != null && movedTo.equals(primaryLoc))) {
                    changedPrimaryLocalIds.add(localId);
                    primaryRevMap.put(revision, movedTo);
                    map.put(localId, primaryRevMap);
                } else if (AbstractObjectMaps.log.isDebugEnabled()) {
                    AbstractObjectMaps.log.debug("INTERNAL ERROR in removeLocation(): Broken object maps: loc=" + loc + ", localId=" + localId + ", primaryLoc=" + primaryLoc);
                }
            } else {
                AbstractObjectMaps.log.error("INTERNAL ERROR in removeLocation(): Broken object maps: loc=" + loc + ", localId=" + localId + ", primaryRevMap is null");
            }
        }
        return changedPrimaryLocalIds;
    }

    @Override
    public void addLocation(@NotNull ILocalId localId, @NotNull Collection<ILocalId> existingIds, @Nullable ILocation movedFrom, @NotNull ILocation location, @NotNull String revision) {
        temporarySafetyCheck(location);
        // The callback fills the computed map. When movedFrom is set, every exact revision entry
        // of each existing id is copied in, and if two existing ids share a revision, the later
        // one in iteration order wins.
        RevisionMap revisionMap = this.map.computeIfNull(localId, function -> new RevisionMap(this.revisionComparator),
                computedRevisionMap -> {
                    if (movedFrom != null) {
                        for (ILocalId existing : existingIds) {
                            RevisionMap exRevMap = this.map.get(existing);
                            if (exRevMap != null) {
                                for (String rev : exRevMap.getRevisions()) {
                                    computedRevisionMap.put(rev, exRevMap.getExact(rev));
                                }
                            }
                        }
                    }
                });
        // The new location overwrites any value copied in for this same revision.
        ObjectUtils.notNull(revisionMap).put(revision, location);
        // Put back so the persistent map records the change to an existing revision map.
        this.map.put(localId, revisionMap);
    }

    @Override
    @NotNull
    public Collection<ILocalId> removeRevisions(@NotNull Collection<ILocalId> ids, @NotNull Collection<ILocalId> existingIds, @Nullable ILocation movedFrom, @NotNull ILocation location, @NotNull String revision) {
        temporarySafetyCheck(location);
        Collection<ILocalId> changedPrimaryLocalIds = new ArrayList<>();
        for (ILocalId localId : existingIds) {
            // Acts only when movedFrom is null. Each existing id that is absent from ids gets a
            // null location at this revision and is reported as changed. Example: existingIds {a,
            // b} and ids {b} clears only a.
            if (!ids.contains(localId) && movedFrom == null) {
                RevisionMap primaryRevMap = this.map.get(localId);
                if (primaryRevMap != null) {
                    primaryRevMap.put(revision, null);
                    this.map.put(localId, primaryRevMap);
                    changedPrimaryLocalIds.add(localId);
                } else {
                    AbstractObjectMaps.log.error("INTERNAL ERROR in addLocation(): Broken object maps: loc=" + location + ", localId=" + localId + ", primaryRevMap is null");
                }
            }
        }
        return changedPrimaryLocalIds;
    }

    private void temporarySafetyCheck(@NotNull ILocation location) {
        if (location.getRevision() != null) {
            throw new IllegalArgumentException("localId " + location + " has revision");
        }
    }

    @Override
    @Nullable
    public RevisionMap get(@NotNull ILocalId key) {
        return this.map.get(key);
    }

    @Override
    @NotNull
    public Collection<ILocalId> getAllPrimaryObjects(@Nullable String revision, @NotNull Consumer<ILocalId> consumer) {
        Collection<ILocalId> localIds = new ArrayList<>();
        this.map.forEach((localId, revMap) -> {
            consumer.accept(localId);
            if (revMap != null) {
                RevisionMap.Entry revMapEntry = revMap.get(revision);
                if (revMapEntry.getValue() != null) {
                    localIds.add(localId);
                }
            }
        });
        return localIds;
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public void dump(@NotNull PrintWriter w) {
        w.println("Primary object map:");
        new MapWithRevisionsMapDumper<>(this.map).dump(w);
    }

    @Override
    public void delete() {
        this.map.delete();
    }

    @Override
    @NotNull
    public Collection<ILocalId> forgetHistory(@NotNull Collection<ILocalId> localIds, @NotNull String targetRevision) {
        Collection<ILocalId> removedPrimaryIds = new ArrayList<>();
        for (ILocalId localId : localIds) {
            RevisionMap primaryRevMap = this.map.get(localId);
            if (primaryRevMap != null) {
                // get(null) yields the newest entry, so lastRevision is the latest revision, or
                // null for an empty map.
                RevisionMap.Entry primaryRevMapEntry = primaryRevMap.get(null);
                String lastRevision = primaryRevMapEntry.getRevision();
                // An empty map, or a latest revision older than the target, removes the id
                // entirely and reports it. Otherwise only the keys before targetRevision are
                // dropped; headMap excludes the target key, so the target itself survives.
                if (lastRevision == null || AbstractObjectMaps.isOlderRevision(lastRevision, targetRevision)) {
                    removedPrimaryIds.add(localId);
                    this.map.remove(localId);
                } else {
                    primaryRevMap.removeOlderRevisions(targetRevision);
                    this.map.put(localId, primaryRevMap);
                }
            }
        }
        return removedPrimaryIds;
    }

    @Override
    public void save() {
        this.map.save();
    }

    @Override
    public void forceSaveSynchronous() {
        this.map.forceSaveSynchronous();
    }

}
