/*
 * Pairs a repository location with a folder flag; location cache callbacks return a collection of
 * these for sub-locations.
 */
package com.cydevia.subterra.base.internal.location;

import com.cydevia.subterra.base.location.ILocation;

/**
 * A location together with whether it is a folder.
 */
public class LocationWrapper {

    private final ILocation location;

    private final boolean folder;

    public LocationWrapper(ILocation location, boolean isFolder) {
        this.location = location;
        this.folder = isFolder;
    }

    public ILocation getLocation() {
        return location;
    }

    public boolean isFolder() {
        return folder;
    }
}
