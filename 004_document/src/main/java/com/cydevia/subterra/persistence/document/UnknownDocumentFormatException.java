package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * This exception is thrown if the data format of a parsed document is not recognized
 * by any of the document formatters that are involved by the executed action.
 */
public class UnknownDocumentFormatException extends PersistenceException {

    /**
     * Fixed serialization ID: serialized instances only deserialize against a class declaring the
     * same value, so change it only to make the serialized form incompatible on purpose.
     */
    private static final long serialVersionUID = -33904533395509161L;

    /**
     * @see com.cydevia.subterra.persistence.PersistenceException#PersistenceException()
     */
    public UnknownDocumentFormatException() {
        super();
    }

    /**
     * @param message
     * @see com.cydevia.subterra.persistence.PersistenceException#PersistenceException(java.lang.String)
     */
    public UnknownDocumentFormatException(String message) {
        super(message);
    }

    /**
     * @param cause
     * @see com.cydevia.subterra.persistence.PersistenceException#PersistenceException(java.lang.Throwable)
     */
    public UnknownDocumentFormatException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     * @see com.cydevia.subterra.persistence.PersistenceException#PersistenceException(java.lang.String, java.lang.Throwable)
     */
    public UnknownDocumentFormatException(String message, Throwable cause) {
        super(message, cause);
    }

}
