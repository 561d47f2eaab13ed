/*
 * Pairs an object id with the prefix that marks it as an object id, so the pair can serve as the
 * service-specific part of a SubterraURI and the id can be read back without reparsing. The string
 * form is computed once in the constructor as the prefix followed by the id's normalized string,
 * while equality and hashing use the id alone. setObjectId returns a new instance that keeps the
 * same prefix.
 */
package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;

public class EncapsulatedObjectid implements IEncapsulatedObjectId, Serializable {

    private static final long serialVersionUID = 6460621154323592206L;
    private final String objectIdSpecificPrefix;
    private final IObjectId objectId;
    private final String asString;

    /**
     * Creates an EncapsulatedObjectid
     * @param objectIdSpecificPrefix must identify this instance as
     *            object id
     * @param objectId object id
     */
    public EncapsulatedObjectid(String objectIdSpecificPrefix, IObjectId objectId) {
        if (objectIdSpecificPrefix == null) {
            throw new IllegalArgumentException("objectIdSpecificPrefix is null");
        }
        if (objectId == null) {
            throw new IllegalArgumentException("objectId is null");
        }
        this.objectIdSpecificPrefix = objectIdSpecificPrefix;
        this.objectId = objectId;
        // With prefix "objects:" this is "objects:" followed by the normalized id, the text
        // toString returns.
        this.asString = objectIdSpecificPrefix + objectId.toNormalizedString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EncapsulatedObjectid) {
            EncapsulatedObjectid other = (EncapsulatedObjectid) obj;
            // The prefix is not compared, so wrappers with different prefixes around equal ids are
            // equal, and hashCode follows the same rule.
            return this.objectId.equals(other.objectId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.objectId.hashCode();
    }

    @Override
    public String toString() {
        return this.asString;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IEncapsulatedObjectId#setObjectId(com.cydevia.subterra.base.data.identification.IObjectId)
     */
    public IEncapsulatedObjectId setObjectId(IObjectId id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        } else {
            return new EncapsulatedObjectid(this.objectIdSpecificPrefix, id);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IEncapsulatedObjectId#getObjectId()
     */
    public IObjectId getObjectId() {
        return this.objectId;
    }
}
