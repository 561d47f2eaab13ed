/*
 * Answers which roots out of a fixed set contain a given location by scanning lists, so each
 * lookup takes time linear in the number of roots. The constructor sorts the roots once into three
 * lists: roots with an empty path, relative roots and absolute roots, with the empty-path check
 * made first. getRoots then compares a relative location only with relative roots and an absolute
 * one only with absolute roots, using hasRootLocation, and builds a new list on every call.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds root locations in lists.
 * <p>
 * It is not so fast, but still useful:
 * <ul>
 * <li>fast enough for small amounts of root locations</li>
 * <li>makes no conflicts/problems as requires no configuration</li>
 * </ul>
 */
class LoopSearchRootsFinder extends KnownLocationsRootsFinder {

    private List<ILocation> emptyPathRootLocations = new LinkedList<>();
    private List<ILocation> relativeRootLocations = new LinkedList<>();
    private List<ILocation> absoluteRootLocations = new LinkedList<>();

    public LoopSearchRootsFinder(@NotNull Collection<ILocation> roots) {
        for (ILocation root : roots) {
            if (root.getLocationPath().isEmpty())
                emptyPathRootLocations.add(root);
            else if (root.isRelative())
                relativeRootLocations.add(root);
            else
                absoluteRootLocations.add(root);
        }
    }

    @NotNull
    @Override
    public List<ILocation> getRoots(@NotNull ILocation loc) {
        List<ILocation> roots;
        if (loc.isRelative()) {
            roots = findRootLocations(relativeRootLocations, loc);
            // Empty-path roots are added to every relative lookup without a check, after the
            // matched roots, and are never added to absolute lookups.
            roots.addAll(emptyPathRootLocations);
        } else {
            roots = findRootLocations(absoluteRootLocations, loc);
        }
        return roots;
    }

    @NotNull
    private List<ILocation> findRootLocations(@NotNull List<ILocation> rootLocList, @NotNull ILocation loc) {
        List<ILocation> rootLocations = new LinkedList<>();
        for (ILocation rootLoc : rootLocList) {
            if (loc.hasRootLocation(rootLoc))
                rootLocations.add(rootLoc);
        }
        return rootLocations;
    }
}
