package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * This exception is thrown whenever a requested change to an object identifier would cause a conflict with another
 * existing identifier.
 *
 */
public class ObjectConflictException extends PersistenceException {

    /**
     * Fixed serial version; changing it stops previously serialized instances of this exception
     * from being deserialized.
     */
    private static final long serialVersionUID = 691383333895918121L;

    /**
     * Held as Object so identifiers of any type can be reported; the getters return the same
     * references passed in.
     */
    private final Object existingObjectId;

    private final Object modifiedObjectId;

    /**
     * Creates the exception for the given existing and modified object identifier.
     *
     * @param existingObjectId The conflicting, already existing identifier.
     * @param modifiedObjectId A requested change operation of an identifier to be resolved to an identifier conflicting
     * with existingObjectId.
     */
    public ObjectConflictException(Object existingObjectId, Object modifiedObjectId) {
        // String concatenation renders a null identifier as "null" instead of failing. This form
        // puts spaces around the arrow; the other constructors do not.
        super(existingObjectId + " -> " + modifiedObjectId);
        this.existingObjectId = existingObjectId;
        this.modifiedObjectId = modifiedObjectId;
    }

    /**
     * Creates the exception for the given existing and modified object identifier and detail message.
     *
     * @param existingObjectId The conflicting, already existing identifier.
     * @param modifiedObjectId A requested change operation of an identifier to be resolved to an identifier conflicting
     * with existingObjectId.
     * @param message The detail message.
     */
    public ObjectConflictException(Object existingObjectId, Object modifiedObjectId, String message) {
        // A null message yields a "null: " prefix; the message is never checked.
        super(message + ": " + existingObjectId + "->" + modifiedObjectId);
        this.existingObjectId = existingObjectId;
        this.modifiedObjectId = modifiedObjectId;
    }

    /**
     * Creates the exception for the given existing and modified object identifier and cause.
     *
     * @param existingObjectId The conflicting, already existing identifier.
     * @param modifiedObjectId A requested change operation of an identifier to be resolved to an identifier conflicting
     * with existingObjectId.
     * @param cause The cause of this exception.
     */
    public ObjectConflictException(Object existingObjectId, Object modifiedObjectId, Throwable cause) {
        super(existingObjectId + "->" + modifiedObjectId, cause);
        this.existingObjectId = existingObjectId;
        this.modifiedObjectId = modifiedObjectId;
    }

    /**
     * Creates the exception for the given existing and modified object identifier, detail message and cause.
     *
     * @param existingObjectId The conflicting, already existing identifier.
     * @param modifiedObjectId A requested change operation of an identifier to be resolved to an identifier conflicting
     * with existingObjectId.
     * @param message The detail message.
     * @param cause The cause of this exception.
     */
    public ObjectConflictException(Object existingObjectId, Object modifiedObjectId, String message, Throwable cause) {
        super(message + ": " + existingObjectId + "->" + modifiedObjectId, cause);
        this.existingObjectId = existingObjectId;
        this.modifiedObjectId = modifiedObjectId;
    }

    /**
     * @return The conflicting, already existing identifier which produced this exception.
     */
    public Object getExistingObjectId() {
        return existingObjectId;
    }

    /**
     * @return The identifier to be created or modified to the already existing identifier getExistingObjectId().
     */
    public Object getModifiedObjectId() {
        return modifiedObjectId;
    }

}
