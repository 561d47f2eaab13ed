/*
 * Records where location subtrees moved, as events ordered by numeric revision, and rewrites a
 * location into its path at another revision by walking those events. A subclass supplies and
 * stores the event list; registerMoveEvent inserts into it under the write lock, and the lookups
 * read it under the read lock. hint, startOf and endOf find the run of events that share one
 * revision. fixLocationWithOldRevision undoes later moves, fixLocationWithNewRevision replays
 * earlier ones, and getCurrentLocation chooses between them by comparing the location's revision
 * with the current baseline revision. Revisions must parse as longs, and a missing revision counts
 * as Long.MAX_VALUE.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.BaselineContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a revision-sorted list of move events and maps locations between
 * revisions by replaying or reverting those events.
 */
public abstract class AbstractGlobalMovedMap
extends PersistentStateFile
implements IGlobalMovedMap {
    /**
     * One move of a location subtree: revision is the revision in which the move happened, oldRev
     * is the revision the source location carried, and both locations are held without revision.
     * Ordering uses only revision, while equals and hashCode also use both locations but ignore
     * oldRev.
     */
    protected static class MoveEvent implements Comparable<MoveEvent>, Serializable {
        private static final long serialVersionUID = -7031077051658062373L;
        @NotNull
        protected final String revision;
        @NotNull
        protected final ILocation oldLoc;
        @NotNull
        protected final ILocation newLoc;
        @NotNull
        protected final String oldRev;

        public MoveEvent(@NotNull String revision, @NotNull ILocation oldLoc, @NotNull ILocation newLoc, @NotNull String oldRev) {
            this.revision = revision;
            this.oldLoc = oldLoc;
            this.newLoc = newLoc;
            this.oldRev = oldRev;
        }

        @Override
        public int compareTo(MoveEvent me) {
            return compareRevs(revision, me.revision);
        }
        
        @Override
        public int hashCode() {
            return revision.hashCode() + oldLoc.hashCode() + newLoc.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MoveEvent)) {
                return false;
            }
            MoveEvent that = (MoveEvent) o;
            if (
                this.revision.equals(that.revision)
                &&
                this.oldLoc.equals(that.oldLoc)
                &&
                this.newLoc.equals(that.newLoc)
            ) {
                return true;
            }
            return false;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("r").append(revision).append(": ")
            .append(oldLoc).append(" -> ").append(newLoc).toString();
        }
    }
    
    /**
     * Placeholder location for the search keys built by hint; only the revision of such a key
     * takes part in the comparison.
     */
    protected static final ILocation DUMMY = Location.getLocation("");

    /**
     * Compares numerically, so "9" sorts before "10"; a revision that is not a decimal long throws
     * NumberFormatException.
     */
    protected static int compareRevs(@NotNull String rev1, @NotNull String rev2) {
        long r1 = Long.parseLong(rev1);
        long r2 = Long.parseLong(rev2);
        return r1 == r2 ? 0 : r1 > r2 ? 1 : -1;
    }

    /**
     * A missing revision becomes Long.MAX_VALUE, so it compares as newer than every numeric
     * revision.
     */
    protected static String fixRev(@Nullable String revision) {
        return revision == null ? String.valueOf(Long.MAX_VALUE) : revision;
    }

    public AbstractGlobalMovedMap(@NotNull File dir) {
        super();
        dir.mkdirs();
        // init runs inside this constructor, before any subclass field initializers have run, so
        // subclass fields set that way are not yet available in init.
        init(dir);
    }

    protected abstract void init(@NotNull File dir);
    
    /**
     * Every method here treats this list as sorted ascending by compareRevs on revision and
     * indexes into it directly.
     */
    @NotNull
    protected abstract List<MoveEvent> getMoveEvents();
    
    @Override
    public void registerMoveEvent(@NotNull ILocation oldLoc, @NotNull ILocation newLoc) {
        // The event is keyed by the new location's revision; the old location's revision is kept
        // apart as oldRev for getMovedFrom.
        MoveEvent me = new MoveEvent(
            newLoc.getRevision(), oldLoc.removeRevision(), newLoc.removeRevision(),
            oldLoc.getRevision()
        );
        writeLock().lock();
        try {
            List<MoveEvent> events = getMoveEvents();
            // A miss returns minus the insertion point minus one: with events at revisions 3 and
            // 7, a new event at 5 gives -2, so it goes to index 1.
            int ix = Collections.binarySearch(events, me);
            if (ix < 0) {
                ix = -ix - 1;
            } else {
                // A hit on a different move at the same revision still inserts, placing the new
                // event beside the existing one.
                if (me.equals(events.get(ix))) {
                    // already added, silently ignore
                    return;
                }
            }
            // Inserting at ix keeps the list sorted, which every binary search here depends on.
            updateMoveEvents(ix, me);
            dirty = true;
        } finally {
            writeLock().unlock();
        }
    }
    
    /**
     * Subclasses can override this hook; the default inserts into the live list returned by
     * getMoveEvents().
     */
    protected void updateMoveEvents(int ix, @NotNull MoveEvent me) {
        getMoveEvents().add(ix, me);
    }
    
    /**
     * Reverts the move events made after the location's revision, newest first.
     * @param loc location with revision
     * @return the mapped location with the same revision
     */
    @NotNull
    public ILocation fixLocationWithOldRevision(@NotNull ILocation loc) {
        String revision = loc.getRevision();
        if (revision == null) {
            return loc;
        }
        int hint, start;
        // The prefix tests below need the location without revision; the revision is put back on
        // the result.
        loc = loc.removeRevision();
        readLock().lock();
        try {
            hint = hint(revision);
            // Starts after every event at or before the revision: a hit moves past the run of
            // equal revisions, a miss uses the insertion point. With events at 3, 5, 5, 8 and
            // revision 5, start is 3, so only the event at 8 is reverted.
            start = hint < 0 ? -hint - 1 : endOf(revision, hint);
            List<MoveEvent> toIterate = getMoveEvents().subList(start, getMoveEvents().size());
            // Walks backwards so later moves are undone first: with r5 /a to /b and r8 /b to /c,
            // /c/x@3 becomes /b/x and then /a/x.
            for (ListIterator<MoveEvent> li = toIterate.listIterator(toIterate.size()); li.hasPrevious(); ) {
                MoveEvent me = li.previous();
                // Only locations at or below the moved root are rewritten, keeping their part
                // relative to it.
                if (loc.hasRootLocation(me.newLoc)) {
                    loc = loc.getRelativeLocation(me.newLoc);
                    loc = me.oldLoc.append(loc);
                }
            }
        } finally {
            readLock().unlock();
        }
        return loc.setRevision(revision);
    }
    
    /**
     * Applies the move events made up to and including the location's revision, oldest first.
     * @param loc location with revision
     * @return the mapped location with the same revision
     */
    @NotNull
    public ILocation fixLocationWithNewRevision(@NotNull ILocation loc) {
        String revision = loc.getRevision();
        if (revision == null) {
            return loc;
        }
        int hint, end;
        loc = loc.removeRevision();
        readLock().lock();
        try {
            hint = hint(revision);
            // end is exclusive and includes the events at the revision itself: with events at 3,
            // 5, 5, 8 and revision 5, the first three apply.
            end = hint < 0 ? -hint - 1 : endOf(revision, hint);
            // Oldest first, so /a/x@9 with r5 /a to /b and r8 /b to /c becomes /b/x and then /c/x.
            for (MoveEvent me : getMoveEvents().subList(0, end)) {
                if (loc.hasRootLocation(me.oldLoc)) {
                    loc = loc.getRelativeLocation(me.oldLoc);
                    loc = me.newLoc.append(loc);
                }
            }
        } finally {
            readLock().unlock();
        }
        return loc.setRevision(revision);
    }
    
    /**
     * Returns the location mapped to the current baseline revision, without revision.
     */
    @NotNull
    public ILocation getCurrentLocation(@NotNull ILocation loc) {
        String baseline = BaselineContext.getCurrentBaselineRevision();
        boolean hasRev = loc.hasRevision();
        // Without a revision and with a baseline set, the location comes back as is, with no
        // events applied.
        if (!hasRev && (baseline != null)) {
        	return loc;
        }
        String locRevision = fixRev(loc.getRevision());
        String sysRevision = fixRev(baseline);
        int c = compareRevs(locRevision, sysRevision);
        // The location carries the fixed revision, because both helpers return a location without
        // revision unchanged.
        loc = loc.setRevision(locRevision);
        // A location older than the baseline has the moves after its revision reverted; a newer
        // one has the moves up to its revision replayed.
        if (c < 0) {
            return fixLocationWithOldRevision(loc).removeRevision();
        } else if (c > 0) {
            return fixLocationWithNewRevision(loc).removeRevision();
        } else {
            // Here both revisions were null, so MAX_VALUE lies past every event and all moves are
            // replayed: /a/x with r5 /a to /b gives /b/x.
            if (!hasRev) {
                return fixLocationWithNewRevision(loc).removeRevision();
            }
            return loc.removeRevision();
        }
    }
    /**
     * Looks only at moves registered at exactly the location's revision and needs an exact match
     * on the moved root; the result carries no revision.
     */
    @Override
    @Nullable public ILocation getMovedTo(@NotNull ILocation loc) {
        String revision = loc.getRevision();
        if (revision == null) {
            return null;
        }
        loc = loc.removeRevision();
        readLock().lock();
        try {
            for (MoveEvent me : subList(revision)) {
                if (loc.equals(me.oldLoc)) {
                    return me.newLoc;
                }
            }
        } finally {
            readLock().unlock();
        }
        return null;
    }
    /**
     * Unlike getMovedTo, this also matches locations below the moved root and rebuilds the source
     * path tagged with oldRev: /b/x@5 with an r5 move from /a@4 to /b gives /a/x@4.
     */
    @Override
    @Nullable public ILocation getMovedFrom(@NotNull ILocation loc) {
        String revision = loc.getRevision();
        if (revision == null) {
            return null;
        }
        loc = loc.removeRevision();
        readLock().lock();
        try {
            for (MoveEvent me : subList(revision)) {
                if (loc.hasRootLocation(me.newLoc)) {
                    return me.oldLoc.append(loc.getRelativeLocation(me.newLoc)).setRevision(me.oldRev);
                }
            }
        } finally {
            readLock().unlock();
        }
        return null;
    }

    /**
     * The run of events whose revision equals the argument, or an empty list when there is none.
     */
    private List<MoveEvent> subList(String revision) {
        int hint = hint(revision);
        if (hint >= 0) {
            return getMoveEvents().subList(startOf(revision, hint), endOf(revision, hint));
        } else {
            return Collections.EMPTY_LIST;
        }
    }
    
    /**
     * The key event carries only the revision; when several events share it, the index of any one
     * of them may come back.
     */
    protected int hint(String revision) {
        return Collections.binarySearch(getMoveEvents(), new MoveEvent(revision, DUMMY, DUMMY, revision));
    }
    
    /**
     * Walks left from the hit to the first index of the same-revision run.
     */
    protected int startOf(String revision, int hint) {
        int start = hint - 1;
        while (
            (start >= 0)
            &&
            getMoveEvents().get(start).revision.equals(revision)
        ) {
            start -= 1;
        }
        return start + 1;
    }
    
    /**
     * Walks right from the hit and returns the exclusive end of the run: events at 3, 5, 5, 8 with
     * hint 1 give 3.
     */
    protected int endOf(String revision, int hint) {
        List<MoveEvent> events = getMoveEvents();
        int s = events.size(), end = hint + 1;
        while (
            (end < s)
            &&
            events.get(end).revision.equals(revision)
        ) {
            end += 1;
        }
        return end;
    }

    /**
     * Runs the inherited wakeup() under the write lock, so lookups holding the read lock cannot
     * interleave with it.
     */
    @Override
    protected void loadInternal() throws IOException {
        writeLock().lock();
        try {
            wakeup();
        } finally {
            writeLock().unlock();
        }
    }

}
