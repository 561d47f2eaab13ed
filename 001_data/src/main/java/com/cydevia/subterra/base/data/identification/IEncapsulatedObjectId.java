package com.cydevia.subterra.base.data.identification;

/**
 * An object id encapsulated in a URI. It is accessed through the
 * {@link SubterraURI#getServiceSpecificPartAsObject()} method, which returns
 * an object implementing this interface.
 */
public interface IEncapsulatedObjectId {

    /**
     * sets object id.
     * <p />
     * Implementations of this interface must be immutable,
     * therefore, this method has to return a copy with the new
     * object id.
     * @param objectId
     * @return copy of this IEncapsulatedObjectId with the object id replaced
     */
    IEncapsulatedObjectId setObjectId(IObjectId objectId);

    /**
     * gets IObjectId
     * @return object id of this object
     */
    IObjectId getObjectId();

}
