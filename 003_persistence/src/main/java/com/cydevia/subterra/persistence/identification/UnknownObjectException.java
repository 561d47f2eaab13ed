package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * This exception is thrown by the persistence engine whenever an operation is requested on an unknown object identifier.
 *
 */
public class UnknownObjectException extends PersistenceException {

	/**
	 * Fixed serial version; changing it stops previously serialized instances from being
	 * deserialized.
	 */
	private static final long serialVersionUID = 4391324178309834900L;
	
private final Object objectId;

    /**
     * Creates the exception for the given object identifier.
     *
     * @param id The requested object identifier.
     */
    public UnknownObjectException(Object id) {
		// toString() makes a null id throw NullPointerException here and in the cause-only
		// constructor.
		super(id.toString());
		this.objectId = id;
	}
	
    /**
     * Creates the exception for the given object identifier and detail message.
     *
     * @param id The requested object identifier.
     * @param message The detail message.
     */
    public UnknownObjectException(Object id, String message) {
		// Concatenation renders a null id as "null", unlike the constructors without a message.
		super(message + ": " + id);
		this.objectId = id;
	}
    
    /**
     * Creates the exception for the given object identifier and cause.
     *
     * @param id The requested object identifier.
     * @param cause The cause of this exception.
     */
    public UnknownObjectException(Object id, Throwable cause) {
		super(id.toString(), cause);
		this.objectId = id;
	}
    
    /**
     * Creates the exception for the given object identifier, detail message and cause.
     *
     * @param id The requested object identifier.
     * @param message The detail message.
     * @param cause The cause of this exception.
     */
    public UnknownObjectException(Object id, String message, Throwable cause) {
		super(message + ": " + id, cause);
		this.objectId = id;
	}

    /**
     * @return The unknown object identifier which produced this exception.
     */
    public Object getObjectId() {
        return objectId;
    }
}
