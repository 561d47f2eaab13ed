// Stands in for the host platform's security service.
package com.cydevia.platform.security;

import java.security.PrivilegedAction;

/**
 * Knows only the system user, whom every thread runs as, so an action runs directly on the calling
 * thread.
 */
public class SecurityService implements ISecurityService {

    @Override
    public <T> T doAsSystemUser(PrivilegedAction<T> action) {
        return action.run();
    }
}
