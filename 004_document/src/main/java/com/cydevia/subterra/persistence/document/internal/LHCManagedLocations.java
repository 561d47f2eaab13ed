/*
 * Maps location paths to the revision ranges held in cache, using a tree of LHCLocationNode.
 * Closing a revision creates the path, marks its last node managed and widens its range. Lookups
 * walk the path and use the first managed node found, so a managed location also covers everything
 * below it.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks locations managed by revision cache and their ranges of cached revisions.
 */
public class LHCManagedLocations implements Serializable {

    private static final long serialVersionUID = 167161340113452487L;

    private LHCLocationNode root = new LHCLocationNode();

    /**
     * Cached means the nearest managed node on the path has first <= rev <= last. A location with
     * no managed node on its path is never cached.
     */
    public boolean isLocationCached(@NotNull ILocation loc, long rev) {
        LHCLocationNode node = peekManagedLocation(loc);
        if (node == null) {
            return false;
        }
        if (node.getFirstCachedRevision() <= rev && rev <= node.getLastCachedRevision()) {
            return true;
        }
        return false;
    }

    /**
     * The first revision is set only once, and the last only moves up. Closing 10 and then 5
     * leaves the range at 10..10, while closing 5 and then 10 gives 5..10.
     */
    public void revisionClosed(@NotNull ILocation loc, long rev) {
        LHCLocationNode node = trackManagedLocation(loc);
        if (node.getFirstCachedRevision() < 0) {
            node.setFirstCachedRevision(rev);
        }
        if (node.getLastCachedRevision() <= rev) {
            node.setLastCachedRevision(rev);
        }
    }

    /**
     * Moves the last cached revision up to just before rev, returning false if the cache already
     * reaches rev or beyond. Returns true when nothing on the path is managed.
     */
    public boolean forwardLastCachedRevision(@NotNull ILocation loc, long rev) {
        LHCLocationNode node = peekManagedLocation(loc);
        if (node != null) {
            final long beforeEventRev = rev - 1;
            // With last 8 and rev 10, last becomes 9 and the result is true. With last 9, nothing
            // changes and the result is true. With last 12, the result is false.
            if (node.getLastCachedRevision() > beforeEventRev) {
                return false;
            } else {
                node.setLastCachedRevision(beforeEventRev);
            }
        }
        return true;
    }

    /**
     * Returns the first managed node on the path of the given location, or null.
     */
    private LHCLocationNode peekManagedLocation(@NotNull ILocation loc) {
        // The walk starts at the unmanaged root and checks each component's node, so the root's
        // own flag is never consulted.
        LHCLocationNode node = this.root;
        for (String name: loc.getComponents()) {
            node = node.peekChild(name);
            if (node == null) {
                return null;
            }
            if (node.isManaged()) {
                return node;
            }
        }
        return null;
    }

    @NotNull
    private LHCLocationNode trackManagedLocation(@NotNull ILocation loc) {
        // Creates any missing nodes along the full path and marks only the last one managed, not
        // its ancestors.
        LHCLocationNode node = this.root;
        for (String name: loc.getComponents()) {
            node = node.trackChild(name);
        }
        node.setManaged(true);
        return node;
    }

}
