// Stands in for the host platform's API: the platform's repository service.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * The platform's repository service.
 */
public interface IRepositoryService {

    /**
     * @return a read-only connection to the repository of the location
     */
    IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location);
}
