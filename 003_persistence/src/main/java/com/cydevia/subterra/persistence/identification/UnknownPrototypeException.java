package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * This exception is thrown by the persistence engine whenever an operation is requested on an unknown prototype identifier.
 *
 */
public class UnknownPrototypeException extends PersistenceException {

	/**
	 * Fixed serial version; changing it stops previously serialized instances from being
	 * deserialized.
	 */
	private static final long serialVersionUID = 7315783361013688354L;

private final Object prototype;

	/**
     * Creates the exception for the given prototype identifier.
	 * @param prototype the requested prototype identifier.
	 */
	public UnknownPrototypeException(Object prototype) {
		// toString() makes a null prototype throw NullPointerException here and in the cause-only
		// constructor.
		super(prototype.toString());
		this.prototype = prototype;
	}
	
	/**
     * Creates the exception for the given prototype identifier and detail message.
	 * @param prototype the requested prototype identifier.
	 * @param message the detail message.
	 */
	public UnknownPrototypeException(Object prototype, String message) {
		// Concatenation renders a null prototype as "null", unlike the constructors without a
		// message.
		super(message + ": " + prototype);
		this.prototype = prototype;
	}
	
    /**
     * Creates the exception for the given prototype identifier and cause.
     * @param prototype the requested prototype identifier.
     * @param cause the cause of this exception.
     */
	public UnknownPrototypeException(Object prototype, Throwable cause) {
		super(prototype.toString(), cause);
		this.prototype = prototype;
	}
	
    /**
     * Creates the exception for the given prototype identifier, detail message and cause.
     * @param prototype the requested prototype identifier.
     * @param message the detail message.
     * @param cause the cause of this exception.
     */
	public UnknownPrototypeException(Object prototype, String message, Throwable cause) {
		super(message + ": " + prototype, cause);
		this.prototype = prototype;
	}

    /**
     * @return the unknown prototype identifier which produced this exception.
     */
	public Object getPrototype() {
		return prototype;
	}
}
