package com.cydevia.subterra.persistence;

/**
 * The base checked exception of the persistence engine and its modules.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = -2086532431752683514L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
