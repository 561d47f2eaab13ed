/*
 * Builds a tree with one node per location path component, found by the component's name. Each
 * node carries a managed flag and a cached revision range whose ends start at -1, meaning unset.
 * LHCManagedLocations walks and grows this tree through the two child lookups.
 */
package com.cydevia.subterra.persistence.document.internal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node that represents location in LHCManagedLocations. Index (map) from location to
 * range of cached revisions.
 */
class LHCLocationNode implements Serializable {

    private static final long serialVersionUID = 618553176553460316L;

    /**
     * Set on the node for the exact location whose revision was closed, so lookups can stop at the
     * first managed node on a path.
     */
    private boolean managed = false;
    /**
     * Both ends start at -1 until the first closed revision sets them, and the range is read
     * inclusively at both ends.
     */
    private long firstCachedRevision = -1;
    private long lastCachedRevision = -1;
    private Map<String, LHCLocationNode> children = new HashMap<>();

    public boolean isManaged() {
        return this.managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public long getFirstCachedRevision() {
        return this.firstCachedRevision;
    }

    public void setFirstCachedRevision(long rev) {
        this.firstCachedRevision = rev;
    }

    public long getLastCachedRevision() {
        return this.lastCachedRevision;
    }

    public void setLastCachedRevision(long rev) {
        this.lastCachedRevision = rev;
    }

    public boolean hasChildren() {
        if (this.children.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lookup only: returns null for an unknown name, never adds a node, and is used for read-only
     * walks.
     */
    @Nullable
    public LHCLocationNode peekChild(@NotNull String name) {
        return this.children.get(name);
    }

    /**
     * Creates and keeps an empty child on first use, so later calls with the same name return the
     * same node.
     */
    @NotNull
    public LHCLocationNode trackChild(@NotNull String name) {
        LHCLocationNode node = this.children.get(name);
        if (node == null) {
            node = new LHCLocationNode();
            this.children.put(name, node);
        }
        return node;
    }

}
