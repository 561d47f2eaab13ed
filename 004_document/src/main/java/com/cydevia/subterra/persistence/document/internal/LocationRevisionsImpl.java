/*
 * Keeps, for each location, its current revision and the one before it, in the given persistent
 * map wrapped in an AsynchronousSavingPersistentMapImpl inside a TimeBasedPersistentMap, and
 * answers revision queries over it. putRevision moves the old current revision into the previous
 * slot. revertRevision undoes one such step for every entry at a given revision. Bulk reads and
 * removals walk the entries through iterateEntries, whose callback advances the iterator by one
 * entry per call. save, forceSaveSynchronous, clear, delete and removeIfExists are passed straight
 * to the wrapper, and dump prints its entries under the store's name.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.buffered.AsynchronousSavingPersistentMapImpl;
import com.cydevia.core.util.collection.buffered.PersistentMap;
import com.cydevia.core.util.collection.buffered.TimeBasedPersistentMap;
import com.cydevia.subterra.base.location.ILocation;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationRevisionsImpl implements LocationRevisions {
    /**
     * Wraps the map given to the constructor; every method here reads and writes only through this
     * wrapper.
     */
    @NotNull
    private final TimeBasedPersistentMap<ILocation, LocationRevisionsImpl.Revision> map;
    /**
     * Used only as the heading line written by dump.
     */
    @NotNull
    private final String name;


    /**
     * Holds at most two revisions, the current one and the one it replaced, and anything older is
     * dropped. Example: put 5 gives 5, put 7 gives 7 (5), put 9 gives 9 (7), and 5 is gone.
     */
    public static class Revision implements Serializable {
        private static final long serialVersionUID = -4449663563131103991L;

        public Revision(@NotNull String current) {
            this(current, null);
        }

        private Revision(@NotNull String current, @Nullable String previous) {
            this.current = current;
            this.previous = previous;
        }

        @NotNull
        public String getRevision() {
            return current;
        }

        @Nullable
        public Revision getReverted() {
            // The reverted value has no previous revision, so a second revert of the same entry
            // removes it instead of going further back: 9 (7) reverts to 7, and reverting 7 then
            // deletes the entry.
            return previous != null ? new Revision(previous, null) : null;
        }

        @Nullable
        public Revision getNew(@NotNull String newRevision) {
            // Returns a new object and leaves this one unchanged; the stored entry changes only
            // when the caller puts the result back.
            return new Revision(newRevision, current);
        }

        @NotNull
        private String current;
        private String previous;

        @Override
        public String toString() {
            // Prints as 7 (5) when a previous revision exists, or just 7 otherwise; this is the
            // value text that dump shows.
            return current + (previous != null ? " (" + previous + ")" : "");
        }
    }

    public LocationRevisionsImpl(@NotNull PersistentMap<ILocation, LocationRevisionsImpl.Revision> map, @NotNull String name) {
        this.name = name;
        this.map = new TimeBasedPersistentMap<>(new AsynchronousSavingPersistentMapImpl<>(map));
    }

    @Override
    public void putRevision(@NotNull ILocation key, @NotNull String revision) {
        // Create/update location revision info
        Revision previous;
        // A first put for a key stores a revision with no previous one, and later puts replace the
        // entry with one whose previous is the old current. Putting the same revision twice gives
        // 7 (7), and a revert of 7 then leaves 7 instead of removing the entry.
        if ((previous = map.get(key)) != null) {
            map.put(key, previous.getNew(revision));
        } else {
            map.put(key, new Revision(revision));
        }
    }

    @Override
    @Nullable
    public String getRevision(@NotNull ILocation key) {
        final Revision previous;
        // Only the current revision is returned; the previous one is never visible through this
        // method.
        return (previous = map.get(key)) != null ? previous.getRevision() : null;
    }

    /**
     * This class is just a helper for {@linkplain LocationRevisionsImpl#revertRevision(String)} implementation.
     * <p>
     * Encapsulates revision reverting logic.
     *
     * @see LocationRevisionsImpl#revertRevision(String)
     */
    private static class RevertRevision {
        @NotNull
        private final PersistentMap<ILocation, LocationRevisionsImpl.Revision> targetMap;
        @NotNull
        private final String targetRevision;

        public RevertRevision(@NotNull PersistentMap<ILocation, LocationRevisionsImpl.Revision> targetMap, @NotNull String targetRevision) {
            this.targetMap = targetMap;
            this.targetRevision = targetRevision;
        }

        public void apply() {

            revertRevision();
        }

        /**
         * Revert locations whose current revision is the target revision.
         */
        private void revertRevision() {
            // Only entries whose current revision equals the target are touched, and an entry
            // whose previous revision equals the target is left as it is. Replacement goes through
            // setValue on the visited entry and removal through the iterator, not through the
            // map's put or remove.
            targetMap.iterateEntries(it -> {
                Map.Entry<ILocation, LocationRevisionsImpl.Revision> entry = it.next();
                LocationRevisionsImpl.Revision value = entry.getValue();

                if (targetRevision.equals(value.getRevision())) {
                    LocationRevisionsImpl.Revision reverted;
                    if ((reverted = value.getReverted()) != null) {
                        entry.setValue(reverted);
                    } else {
                        it.remove();
                    }
                }
            });
        }
    }

    @Override
    public void revertRevision(@NotNull String revision) {
        // A new helper is built for each call; it holds the wrapped map and the target revision
        // only for the length of that call.
        new RevertRevision(map, revision).apply();
    }

    @Override
    public boolean removeIfExists(@NotNull ILocation keyLocation) {
        return map.removeIfExists(keyLocation);
    }

    @NotNull
    @Override
    public Map<ILocation, Collection<ILocation>> getKnowLocationForGivenRoots(@NotNull Collection<ILocation> roots) {
        // Maps each given root to the stored locations lying under it. A location under several
        // roots appears in each of their lists, and roots with no matching location get no key.
        // When a root carries a revision, each listed location takes that revision, so a stored
        // location under a root at revision 12 is listed with revision 12.
        KnownLocationsRootsFinder rootsFinder = KnownLocationsRootsFinder.createForGivenRoots(roots);
        Map<ILocation, Collection<ILocation>> result = new HashMap<ILocation, Collection<ILocation>>();

        map.iterateEntries(it -> {
            final ILocation loc = it.next().getKey();

            for (ILocation root : rootsFinder.getRoots(loc)) {
                Collection col = result.get(root);
                if (col == null)
                    result.put(root, col = new ArrayList<>());

                String revision = root.getRevision();
                col.add(revision != null ? loc.setRevision(revision) : loc);
            }
        });
        return result;
    }

    @Override
    public void clear() {
        map.clear();
    }
    @Override
    public void forceSaveSynchronous() {
        map.forceSaveSynchronous();
    }

    @Override
    public void save() {
        map.save();
    }

    @Override
    public void dump(@NotNull PrintWriter w) {
        // Output is the name and a colon on one line, followed by one two-space indented line per
        // entry, as MapDumper prints them.
        w.write(name);
        w.println(":");
        new MapDumper<>(map).dump(w);
    }

    @Override
    public void delete() {
        map.delete();
    }

    @Override
    public void removeOlderRevisions(@NotNull String targetRevision, Consumer<ILocation> removedAction) {
        // Each entry that AbstractObjectMaps.isOlderRevision reports as older than the target is
        // removed first, and its key is then passed to removedAction, once per removed entry.
        map.iterateEntries(it -> {
            Map.Entry<ILocation, Revision> entry = it.next();
            String locationRevision = entry.getValue().getRevision();
            if (AbstractObjectMaps.isOlderRevision(locationRevision, targetRevision)) {
                it.remove();
                removedAction.accept(entry.getKey());
            }
        });
    }

    @Nullable
    @Override
    public String getLastSeenRevision(@NotNull Comparator<String> revisionComparator) {
        // A one-element array is used because the lambda cannot assign a local variable. It starts
        // as null, so an empty map returns null; otherwise it keeps the largest revision under the
        // comparator, e.g. 3, 10, 7 with a numeric comparator gives 10. On ties the first one seen
        // is kept, since only a strictly greater revision replaces it.
        final String[] last = new String[1];
        map.iterateEntries(it -> {
            Revision value = it.next().getValue();
            String revision = value.getRevision();
            if (last[0] == null || revisionComparator.compare(last[0], revision) < 0) {
                last[0] = revision;
            }
        });
        return last[0];
    }
}
