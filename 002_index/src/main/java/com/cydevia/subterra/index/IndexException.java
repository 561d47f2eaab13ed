/*
 * Checked exception type for the index package; each of its four constructors passes the message
 * and cause on to Exception unchanged.
 */
package com.cydevia.subterra.index;

/**
 * The checked exception of index building, indexing and searching.
 */
public class IndexException extends Exception {

    private static final long serialVersionUID = 5417328096617093357L;

    public IndexException() {
        super();
    }

    public IndexException(String message) {
        super(message);
    }

    public IndexException(Throwable cause) {
        super(cause);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
