package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the given map without copying it, so every put and revert changes the caller's map
 * directly.
 */
public class LocationRevisionMap {
    @NotNull
    private Map<ILocation, LocationRevisionMap.Revision> map;

    /**
     * Holds only the current revision and the one before it. Each getNew drops the older previous
     * value, so at most one revert step is ever possible.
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
            // The reverted value has no previous revision. A second revert of the same revision
            // therefore removes the entry.
            return previous != null ? new Revision(previous, null) : null;
        }

        @Nullable
        public Revision getNew(@NotNull String newRevision) {
            // Example: "5 (3)" with getNew("7") gives "7 (5)", and revision 3 is lost.
            return new Revision(newRevision, current);
        }

        @NotNull
        private String current;
        private String previous;

        @Override
        public String toString() {
            return current + (previous != null ? " (" + previous + ")" : "");
        }
    }

    public LocationRevisionMap(@NotNull Map<ILocation, LocationRevisionMap.Revision> map) {
        this.map = map;
    }

    @NotNull
    public Map<ILocation, LocationRevisionMap.Revision> getMap() {
        return map;
    }

    /**
     * Putting the current revision again still shifts it: "5" followed by a put of "5" gives "5
     * (5)".
     */
    public void putRevision(@NotNull ILocation key, @NotNull String revision) {
        // Create/update location revision info
        Revision previous;
        if ((previous = map.get(key)) != null) {
            map.put(key, previous.getNew(revision));
        } else {
            map.put(key, new Revision(revision));
        }
    }

    @Nullable
    public String getRevision(ILocation key) {
        final Revision previous;
        return (previous = map.get(key)) != null ? previous.getRevision() : null;
    }

    /**
     * Revert locations whose current revision is the given revision.
     * <p>
     * For an entry with key {@code location} and value {@code revision}, here the next is done depending on
     * the currently stored revision (beware the two revisions: one <i>before</i> {@code revision} and one <i>from</i> {@code revision}):
     * <ul>
     *     <li>Revision <i>before</i> {@code revision} does not exist: the entry is removed</li>
     *     <li>Revision <i>before</i> {@code revision} exists: the <i>from</i> revision is removed and the <i>before</i> revision becomes the stored one</li>
     * </ul>
     *
     * @param revision the target revision information
     */
    public void revertRevision(@NotNull String revision) {
        // Entries are removed through the iterator and replaced through setValue, so the map is
        // never changed behind the iteration.
        Iterator<Map.Entry<ILocation, LocationRevisionMap.Revision>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ILocation, LocationRevisionMap.Revision> entry = iterator.next();

            // Only an exact match on the current revision counts. An entry whose previous revision
            // matches is left untouched.
            if (revision.equals(entry.getValue().getRevision())) {
                Revision reverted;
                if ((reverted = entry.getValue().getReverted()) != null) {
                    entry.setValue(reverted);
                } else {
                    iterator.remove();
                }
            }
        }
    }
}
