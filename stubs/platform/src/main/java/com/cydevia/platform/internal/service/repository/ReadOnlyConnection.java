// Stands in for the host platform's API: the platform's read-only connection to a repository.
package com.cydevia.platform.internal.service.repository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.subterra.base.location.ILocation;

/**
 * A read-only connection that checks repository content out to the disk. The host gives the
 * reading of the repository.
 */
public abstract class ReadOnlyConnection implements IRepositoryReadOnlyConnection {

    protected abstract boolean isFile(ILocation location) throws Exception;

    protected abstract boolean isFolder(ILocation location) throws Exception;

    /**
     * @return the files and folders directly in the folder
     */
    protected abstract Collection<ILocation> getSubLocations(ILocation folder) throws Exception;

    protected abstract InputStream getContent(ILocation file) throws Exception;

    /**
     * @return the last revision that changed the location
     */
    public abstract long getLatestRevision(ILocation location) throws Exception;

    /**
     * Writes each location, a folder with all it holds, into the directory under the location's
     * last name. A location that does not exist is skipped.
     */
    public void checkout(File directory, Collection<ILocation> locations) throws Exception {
        directory.mkdirs();
        for (ILocation loc : locations) {
            File target = new File(directory, loc.getLastComponent());
            if (isFolder(loc)) {
                checkout(target, getSubLocations(loc));
            } else if (isFile(loc)) {
                try (InputStream in = getContent(loc); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        }
    }
}
