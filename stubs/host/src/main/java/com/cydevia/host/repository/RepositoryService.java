// Stand-in for the host platform's repository service (IRepositoryService), which reads the
// host's repository: here the local file storage.
package com.cydevia.host.repository;

import com.cydevia.platform.internal.service.repository.ReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.InputStream;
import java.util.Collection;

/**
 * Its read-only connections check locations out of the file storage, each location at its own
 * revision (the last one when it has none).
 */
public class RepositoryService implements IRepositoryService {

    private final IFileStorage storage;

    public RepositoryService(IFileStorage storage) {
        this.storage = storage;
    }

    /**
     * The storage holds all repositories, so the location does not choose the connection.
     */
    @Override
    public IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location) {
        return new ReadOnlyConnection() {
            @Override
            protected boolean isFile(ILocation loc) throws Exception {
                return storage.isFile(loc);
            }

            @Override
            protected boolean isFolder(ILocation loc) throws Exception {
                return storage.isFolder(loc);
            }

            @Override
            protected Collection<ILocation> getSubLocations(ILocation folder) throws Exception {
                return storage.getSubLocations(folder, false);
            }

            @Override
            protected InputStream getContent(ILocation file) throws Exception {
                return storage.getContent(file);
            }

            @Override
            public long getLatestRevision(ILocation loc) throws Exception {
                return Long.parseLong(storage.getLastChangedRevision(loc));
            }
        };
    }
}
