package com.cydevia.subterra.persistence;

/**
 * Thrown by a persistence module that does not support the requested operation. It is a
 * PersistenceException, so callers of module methods that throw PersistenceException may catch it
 * on its own.
 */
public class UnsupportedOperationException extends PersistenceException {

    private static final long serialVersionUID = 3519404612366371825L;

    public UnsupportedOperationException() {
        super();
    }

    public UnsupportedOperationException(String message) {
        super(message);
    }
}
