package com.cydevia.core.util.collection.buffered;

/**
 * Thrown when a collection is used after it was disposed (or deleted).
 */
public class AlreadyDisposedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlreadyDisposedException(String message) {
        super(message);
    }
}
