// Stands in for the host platform's API: the platform's security service.
package com.cydevia.platform.security;

import java.security.PrivilegedAction;

/**
 * The platform's security service.
 */
public interface ISecurityService {

    /**
     * Runs the action as the system user.
     *
     * @return the action's result
     */
    <T> T doAsSystemUser(PrivilegedAction<T> action);
}
