/*
 * Indexes root locations in trees keyed by path components, so that getRoots returns every root
 * whose components form a prefix of a location's components. Relative and absolute roots live in
 * separate trees. Roots with an empty path sit in a list that is appended to every relative
 * lookup, whatever kind of root they are.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class TreeSearchRootsFinder extends KnownLocationsRootsFinder {

    private List<ILocation> emptyPathRootLocations = new LinkedList<>();
    private LocationNode relativeRootLocationsTree = new LocationNode();
    private LocationNode absoluteRootLocationsTree = new LocationNode();

    public TreeSearchRootsFinder(@NotNull Collection<ILocation> roots) {
        for (ILocation root : roots) {
            if (root.getLocationPath().isEmpty()) {
                this.emptyPathRootLocations.add(root);
            } else if (root.isRelative()) {
                this.trackRootLocation(this.relativeRootLocationsTree, root);
            } else {
                this.trackRootLocation(this.absoluteRootLocationsTree, root);
            }
        }
    }

    @Override
    @NotNull
    public List<ILocation> getRoots(@NotNull ILocation loc) {
        List<ILocation> roots;
        if (loc.isRelative()) {
            roots = this.findRootLocations(this.relativeRootLocationsTree, loc);
            // Empty-path roots are added after the tree matches, with no repository filter.
            roots.addAll(this.emptyPathRootLocations);
        } else {
            roots = this.findRootLocations(this.absoluteRootLocationsTree, loc);
        }
        return roots;
    }

    @NotNull
    private List<ILocation> findRootLocations(@NotNull LocationNode tree, @NotNull ILocation loc) {
        List<ILocation> rootLocations = new LinkedList<>();
        LocationNode node = tree;
        // Roots are collected at each matched node, shortest prefix first, and the walk stops at
        // the first missing child. Example: with roots a and a/b/c, the location a/b/d yields [a].
        for (String name : loc.getComponents()) {
            node = node.peekChild(name);
            if (node == null) {
                break;
            }
            // When loc names a repository, a root matches only if it names none or names the same
            // one.
            if (!loc.containsRepositoryName()) {
                rootLocations.addAll(node.getRootLocations());
            } else {
                for (ILocation rootLoc : node.getRootLocations()) {
                    if (!rootLoc.containsRepositoryName() || loc.getRepositoryName().equals(rootLoc.getRepositoryName())) {
                        rootLocations.add(rootLoc);
                    }
                }
            }
        }
        return rootLocations;
    }

    @NotNull
    private LocationNode trackRootLocation(@NotNull LocationNode tree, @NotNull ILocation loc) {
        LocationNode node = tree;
        // Roots with equal component paths end at the same node and are all returned together.
        for (String name : loc.getComponents()) {
            node = node.trackChild(name);
        }
        node.addRootLocation(loc);
        return node;
    }
}
