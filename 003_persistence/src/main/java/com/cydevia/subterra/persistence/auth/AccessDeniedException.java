/*
 * Persistence exception that records the location to which access was refused. Each constructor
 * stores that location and builds the message from it, prefixed by an optional explanation and a
 * colon.
 */
package com.cydevia.subterra.persistence.auth;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

public class AccessDeniedException extends PersistenceException {

    private static final long serialVersionUID = -1196654439875155965L;
    private final ILocation resource;

    /**
     * The location must be non-null here, because its toString() builds the message.
     */
    public AccessDeniedException(ILocation resource) {
        super(resource.toString());
        this.resource = resource;
    }

    /**
     * For example, explanation "read" and location L give the message "read: " followed by L's
     * string form.
     */
    public AccessDeniedException(ILocation resource, String explanation) {
        super(explanation + ": " + resource);
        this.resource = resource;
    }

    public AccessDeniedException(ILocation resource, Throwable cause) {
        super(resource.toString(), cause);
        this.resource = resource;
    }

    public AccessDeniedException(ILocation resource, String explanation, Throwable cause) {
        super(explanation + ": " + resource, cause);
        this.resource = resource;
    }

    public ILocation getResource() {
        return resource;
    }
}
