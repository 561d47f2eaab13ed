package com.cydevia.subterra.base.internal.location;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * Answers questions about repository locations for a location cache.
 */
public interface ILocationCacheCallback {

    boolean exists(ILocation loc) throws Exception;

    boolean isFile(ILocation loc) throws Exception;

    boolean isFolder(ILocation loc) throws Exception;

    /**
     * @return the direct sub-locations of loc, each marked as folder or file
     */
    Collection<LocationWrapper> getSubLocations(ILocation loc) throws Exception;

    byte[] getContent(ILocation loc) throws Exception;

    long getLatestRevision(ILocation loc) throws Exception;
}
