// Stands in for the host platform's API: a read-only connection to a repository.
package com.cydevia.platform.service.repository;

/**
 * A read-only connection to a repository; the platform's connections are
 * {@link com.cydevia.platform.internal.service.repository.ReadOnlyConnection}s.
 */
public interface IRepositoryReadOnlyConnection {
}
