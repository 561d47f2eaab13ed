// Stands in for the host platform's API: helpers for repository locations.
package com.cydevia.platform.internal.service.repository;

import java.util.Collection;

import com.cydevia.subterra.base.location.ILocation;

/**
 * Helpers for repository locations.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * @return true if a change at the location touches one of the locations: it lies in one of
     *         them, or one of them lies in it. The revision of the location is ignored.
     */
    public static boolean isLocationAffective(ILocation location, Collection<ILocation> locations) {
        ILocation loc = location.removeRevision();
        for (ILocation l : locations) {
            if (loc.hasRootLocation(l) || l.hasRootLocation(loc)) {
                return true;
            }
        }
        return false;
    }
}
