package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.List;

/**
 * This extension interface of <code>IDocument</code> is implemented by documents
 * that may contain zero or more IDataObjects.
 */
public interface IStructuredDocument extends IDocument {
    
    /**
     * @return <code>true</code> iff this document should be excluded from any regular actions
     */
    boolean isInvalid ();

    /**
     * This method returns an ordered list of all contained object IDs of
     * this document. The second parameter
     * tells whether the IDs of non-real objects are included in this list.
     * @param onlyRealObjects <code>true</code> if only real ids shall be returned,
     * <code>false</code> if temporary ids shall be returned additionally.
     * @return a List of IObjectId instances of the contained objects. 
     */
    List getContainedObjectIds (boolean onlyRealObjects);
    
    /**
     * This method returns an ordered list of all contained object IDs of
     * this document filtering those that are of type compatible with
     * the specified prototype. 
     */
    List getContainedObjectIds(IDataPrototype compatiblePrototype);

    /**
     * This method returns the object associated with the given local object ID.
     * @param localId
     * @param lookupInStorage if <code>true</code>, the container may try loading
     *  object from external storage
     * @return the object or <code>null</code> if the given ID is unknown.
     * @throws UnknownObjectException when an object belonging to current structured document cannot be found
     */
    IDataObject getContainedObject (ILocalId localId, boolean lookupInStorage)
    throws UnknownObjectException;

    /**
     * Return true if object with specified id is known (to contain or at least to be permanently associated
     * with) this object container.
     */
    boolean isContainedObject (ILocalId localId);
    
    /**
     * Accepts data objects with data type that is compatible to the prototype id
     * of objects placed already inside the document (if any). If there is not yet
     * any object it accepts everything at all.
     * @param object the object to insert (instead of add)
     * @return <code>true</code> if the document would permit insert.
     */
    boolean canContainObject (IDataObject object);
    
    /**
     * Accepts data objects with prototype id if placed inside the document (this
     * may need an extra prototype search if no objects exist at this time).
     * Default of previous method is reused.
     * @param prototypeId the object to insert (instead of add)
     * @return <code>true</code> if the document would permit insert.
     */
    boolean canContainPrototype (String prototypeId);
    
    /**
     * This method sets the object value for the given object ID. If there
     * is a defined object ID conflict (the local ID as well as the full ID
     * would be already be different from a preceding object with other ID)
     * the object must not be inserted. If the local ID of this object is
     * equal to the given local ID, then this replaces the current object
     * Note, setContainedObject also serves as a safe version of insertContainedObject() anyways
     * @param localId the local object ID to be part of full object ID anyways
     * @param boDataObj the object to insert (instead of add)
     * @return <code>true</code> if the document did permit insert.
     */
    boolean setContainedObject (ILocalId localId, IDataObject boDataObj);

    /**
     * This method removes the object with the given ID, if the ID matches
     * one of the objects already contained. If the local ID is unknown,
     * an exception is thrown.
     * @param localId
     * @throws UnknownObjectException
     */
    void removeContainedObject (ILocalId localId)
    throws UnknownObjectException;
    
    /**
     * This method removes the object with the given ID, if the ID matches
     * one of the objects already contained. If the local ID is unknown,
     * an exception is thrown.
     * The object is saved so the appropriate event is fired with the first 
     * parameter set as source for moving, or delete event. Call a {@link #setComment(String)}
     * before to associate that event with a specific comment or to resolve conflict.
     * @param localId
     * @throws UnknownObjectException
     */
    void removeContainedObjectAsMoved (ILocalId localId)
    throws UnknownObjectException;
    
    /**
     * This method tells if an object was just removed from the given document
     * associated identifier to the given object ID. This is true as long
     * as the document has been saved by given session.
     * @param localId
     * @param documentLocation the location of the top document the object
     * was moved or removed from by another call of {@link #removeContainedObjectAsMoved(ILocalId)}.
     * @return <code>true</code> if the given object was moved to the given document.
     */
    boolean isRemovedAsMovedContainedObject (ILocalId localId, String documentLocation);

    /**
     * This method moves the object with the given ID from the given container document,
     * if the ID matches one of the objects already contained in that document. If
     * the local ID is unknown, an exception is thrown.
     * If the objects already carries an ID because it was found in persistent storage (i.e.
     * it was read using {@link #getContainedObject(ILocalId, boolean)} before),
     * the given object has to be moved using the local ID of the source. 
     * If the object was already mutable a new ID is assigned with addContainedObject() to allow
     * adding of new ID to the target document.
     * @param localId
     * @param containingDocument
     * 
     * @throws UnknownObjectException
     */
    void moveContainedObjectFrom (IStructuredDocument containingDocument, ILocalId localId)
    throws UnknownObjectException;
    
    /**
     * This method tells if an object was just placed inside the given document
     * associated identifier to the given object ID. This is true as long
     * as the document has been saved by given session.
     * @param localId
     * @param documentLocation the location of the top document the object
     * was moved or removed from by another call of {@link #moveContainedObjectFrom(IStructuredDocument, ILocalId)}
     * @return <code>true</code> if the object is just added as moved
     */
    boolean isMovedFromContainedObject (ILocalId localId, String documentLocation);

    /**
     * This method adds a new object to the container document. If the document already contains
     * an object having the assumed result ID, then the appropriate suffix is added. The algorithm for
     * generation of this suffix is an internal one.
     * @param boDataObj the object to insert.
     * @return the allocated ID means an insert is possible in this document. If the object
     * is not yet mutable, a and if the method is aware of the needed ID generation nothing
     * is done (object cannot be safely updated with a new ID back).
     */
    ILocalId addContainedObject (IDataObject boDataObj);
    
    /**
     * This method merges all content of given object over the old one contained so far. Typically
     * it is an assumed that given object replaces old one has merging strategy defined.
     * @param localId the local object ID to be part of full object ID anyways
     * @param boDataObj the object to insert
     * @throws UnknownObjectException when existing object cannot be found any more
     */
    void mergeContainedObject(ILocalId localId, IDataObject boDataObj)
    throws UnknownObjectException;
    
    /**
     * This method assigns a new ID to an object contained under temporary ID. This is done separately from
     * the add-methods in order to allow the generated user-defined IDs be optional (so that it
     * may be needed to generate two IDs on insert).
     * @param sourceId
     * @param targetId
     * @throws UnknownObjectException
     */
    void assignObjectId (ILocalId sourceId, ILocalId targetId)
    throws UnknownObjectException;

    /**
     * This method retrieves the newly assigned id of contained object.
     * If object was not subject of any changes await, last assigned id is returned.
     * @param oldId
     * @return assigned id
     * @throws UnknownObjectException when oldId cannot be found
     */
    ILocalId getAssignedObjectId(ILocalId oldId) 
    throws UnknownObjectException;

    /**
     * This method tells if the document has temporary local IDs.
     * @see #getTemporaryLocalIds()
     * @return <code>true</code> if the document has temporary local IDs
     */
    boolean hasTemporaryLocalIds();

    /**
     * This method returns a list of temporary local IDs.
     * @return temporary local IDs
     */
    List getTemporaryLocalIds();

    /**
     * This method <b>in-place</b> updates the copy of the specified object
     * with some extra values provided by document besides object's content.
     * @param localId
     * @throws UnknownObjectException if unable to load object's copy
     */
    void refreshDerivedContent(ILocalId localId)
    throws UnknownObjectException;
    
}
