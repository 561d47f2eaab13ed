package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceNotifier;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is implemented by object database layers that store their values
 * in documents that implement {@link IObjectPersistenceNotifier}. Those objects
 * normally also implements {@link IObjectPersistenceModule}.<br>
 * The document storage may be a single document instance as well as
 * a nested structure (a directory containing directories or references to files
 * in another zipfile or containing another zipfiles within). Instantiation of the
 * contained objects however is done by the document implementation.<br>
 * The storage implementation shall implement creation of new documents upon the call
 * of {@link #isMyLocation(ILocation)} method with parameter that matches the
 * physical document format's default extension.<br>
 * In contrast to {@link IDocumentProcessor document processors} this storages doesn't
 * operate directly with physical locations only. Although mapping between document
 * location and document ID is implemented by another layer and must be provided
 * at creation time, the document storage deals with that location-less IDs as much
 * as possible for both <i>contained</i> and <i>primary</i> objects.<br>
 * The first kind of objects are those that are permanently contained by a document in
 * this document storage, the second kind of objects are those that are restored from
 * a location inside a document, but this document doesn't contain this object permanently.
 */
public interface IDocumentStorage extends IObjectPersistenceNotifier {
    
    /**
     * Autopromotion modes read by getAutoPromotion and passed to setAutoPromotion. As interface
     * fields they are implicitly public static final. They are plain ints, so the parameter type
     * does not limit callers to these three values: an int outside 0 to 2 passes the signature,
     * and the implementation decides what happens to it. An implementation may also refuse any
     * change with UnsupportedOperationException, so callers switching modes must handle that
     * exception even for listed values.
     */
    int AUTOPROMOTION_OFF = 0;
    /**
     * Autopromotion without the extra validation of AUTOPROMOTION_WITH_VALIDATION.
     */
    int AUTOPROMOTION_ON = 1;
    /**
     * Also an active autopromotion mode, so a test for "autopromotion on" must compare against
     * AUTOPROMOTION_OFF rather than equality with AUTOPROMOTION_ON.
     */
    int AUTOPROMOTION_WITH_VALIDATION = 2;
    /**
     * Shared object property name, so every reader and writer uses the same key string; values
     * keyed by an old spelling no longer match once this changes.
     */
    String OBJECT_PROPERTY_REVISION_META_DATA = "revision-meta-data";
    
    /**
     * @return the parent object database layer, this storage instance belongs to.
     */
    IDocumentPersistenceModule getDocumentPersistenceModule ();

    /**
     * This method returns the context ID the storage uses as default
     * for resolving context relative IDs into context independent ones,
     * regarding those IDs form part of locations like references or some attributes.
     * @return a context ID. 
     */
    IContextId getContextId ();
    
    /**
     * This method returns the object ID generator specific for this type of document.
     * @return id generator
     */
    IIdGenerator getIdGenerator ();
    
    /**
     * This method returns all known document storage locations of this object database layer.
     * The locations won't be changed any more, if a session is started.
     * @return a collection of document locations (to hierarchical
     * documents and files for example).
     */
    Collection getDocumentStorageLocations ();
    
    /**
     * This method matches the given location. The location is normally a location
     * that is persisted inside the document.
     * The given location will be relative and not have a root location associated,
     * i.e. it always represents context relative location.
     * Also note, any session has to be active while calling this method.
     * @param physicalLocation the location currently processed.
     * @return <code>true</code> if this (maybe empty) document storage accepts
     * documents located at this point of a document storage.
     * If this method returns <code>true</code> the subsequent read access attempt
     * must work successfully.
     */
    boolean isMyLocation(ILocation physicalLocation);

    /**
     * This method checks whether the document storage really contains the
     * document specified by the passed physical location object.
     * It is allowed to return <code>false</code> even if the preceding call of
     * <code>isMyLocation(physicalLocation)</code> was successful, because the
     * physical location includes a context relative part that is not resolved
     * when calling <code>isMyLocation(...)</code> but serves as useful hint
     * for checking document location <i>here</i>. 
     * @param physicalLocation the absolute location of the document.
     * @return <code>true</code> if the document exists, otherwise <code>false</code>.
     * @throws PersistenceException
     */
    boolean existsDocument(ILocation physicalLocation)
    throws PersistenceException;
    
    /**
     * This method returns the document located at the given point of
     * the document storage. The document storage layer itself cannot distinguish
     * whether a document is located at the given point or a contained sub-document
     * storage contains a document beyond the given (partial) location.
     * Note, this method normally defers the actual document instantiation,
     * loading and parsing until the data model content is really required.
     * Note, any session has to be active while calling this method.
     * @param physicalLocation the location currently processed.
     * @return the document or sub-document contained by this document
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     */
    IDocument readDocument (ILocation physicalLocation)
    throws PersistenceException, UnknownResourceException;

    // document promotions
    /**
     * @return autopromotion mode, see AUTOPROMOTION_* constants
     * @see #AUTOPROMOTION_ON
     * @see #AUTOPROMOTION_OFF
     * @see #AUTOPROMOTION_WITH_VALIDATION
     */
    int getAutoPromotion();
    /**
     * Sets autopromotion mode, see AUTOPROMOTION_* constants
     * @see #AUTOPROMOTION_ON
     * @see #AUTOPROMOTION_OFF
     * @see #AUTOPROMOTION_WITH_VALIDATION
     * @param autoPromotion
     * @throws com.cydevia.subterra.persistence.UnsupportedOperationException
     */
    void setAutoPromotion(int autoPromotion)
    throws com.cydevia.subterra.persistence.UnsupportedOperationException;

    /**
     * Read the last promoted document
     * Note, any session has to be active while calling this method.
     * @param physicalLocation
     * @return last promoted document or null if no input document for this location exists
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     */
    IDocument readLastPromotedDocument (ILocation physicalLocation)  throws PersistenceException, UnknownResourceException;
    
    /**
     * Atomically clones dirty objects to new (read-only) document, restores index and registers that state in manifest.
     * Note, any session has to be active while calling this method.
     * @param physicalLocation
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     */
    void promoteDocument (ILocation physicalLocation)  throws PersistenceException, UnknownResourceException;

    /**
     * Note, any session has to be active while calling this method.
     * @param physicalLocation location of input document
     * @return true if there are unpromoted revisions for the given document, false otherwise
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     */
    boolean hasUnpromotedRevisions (ILocation physicalLocation) throws PersistenceException, UnknownResourceException;
    
    /**
     * Note, any session has to be active while calling this method.
     * @param physicalLocation
     * @return last promoted revision [0,oo] or null if there is no such backup document at all.
     */
    String getLastPromotedRevision (ILocation physicalLocation);

    /**
     * Remove the location (document) completely from this storage.
     * The result is environment dependent. For FS and similar the remaining entries in the
     * input document hierarchy (i.e. empty directories) may be removed as well.
     * After this method call, the subsequent call of <code>isMyLocation(physicalLocation)</code>
     * on each of the super-locations must return <code>false</code> or throw an exception.
     * The internal object database must not hold any object associated at or below this
     * location. 
     * Note, any session has to be active while calling this method.
     * The operation must succeed in order to be considered successful. I.e. an
     * exception is thrown if the document cannot be deleted.
     * @param physicalLocation the location currently processed.
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     * @throws ResourceConflictException document cannot be deleted.
     */
    void deleteDocument (ILocation physicalLocation)
    throws PersistenceException, UnknownResourceException, ResourceConflictException;

    /**
     * This method is used to move a physical document to another location.
     * The document content is updated before rename so that the appropriate
     * resource events are fired prior to rename and afterwards.
     * Note, any session has to be active while calling this method.
     * The operation must succeed in order to be considered successful. I.e. an
     * exception is thrown if the document cannot be moved.
     * @param oldPhysicalLocation source location
     * @param newPhysicalLocation target location
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     * @throws ResourceConflictException document cannot be moved.
     */
    void moveDocument (ILocation oldPhysicalLocation, ILocation newPhysicalLocation)
    throws PersistenceException, UnknownResourceException, ResourceConflictException;
    
    /**
     * Write the specified document, attempting to enlist that call into active session if any.
     * The operation must succeed in order to be considered successful. I.e. an
     * exception is thrown if the document cannot be written.
     * @param document, which to write
     * @throws PersistenceException
     * @throws UnknownResourceException	 document not found
     * @throws ResourceConflictException document cannot be written.
     */
    void writeDocument (IDocument document)
    throws PersistenceException, UnknownResourceException, ResourceConflictException;
    
    /**
     * Clear caches and objects if any of the document resource.
     * @param document	specified to synchronize storage with
     * @throws PersistenceException
     */
    void fixupDocument(IDocument document)
    throws PersistenceException;
    
    /**
     * Retrieve location for specified object's primary location if any.
     * @param objectId
     * @return primary location (without revision) if any.
     */
    ILocation getPrimaryObjectLocation(ILocalId objectId)
    throws UnknownObjectException;

    /**
     * Returns all locations known to storage for object with specified ID. Those locations
     * include every of the possible contained, secondary and primary locations belonging
     * to resources in the underlying document hierarchy. 
     * @param objectId
     * @return all locations (without revision) known.
     */
    Collection getPrimaryObjectLocations(ILocalId objectId)
    throws UnknownObjectException;
    
    /**
     * Returns all IDs of the <i>primary</i> objects located at specified location.
     * Location shall be physical.
     * @param physicalLocation
     * @return collection of local identifiers of primary objects at given location.
     */
    Collection getObjectIdsForLocation(ILocation physicalLocation);

    /**
     * Returns all IDs of non-contained objects known at specified location and prototype.
     * The store includes both the primary objects and refs(otherwise there wouldn't
     * be any way to read the location).
     * @param physicalLocation
     * @param prototype
     * @return collection of local identifiers of primary objects at given location of given type.
     */
    Collection getObjectIdsForLocation(ILocation physicalLocation, IDataPrototype prototype);

    /**
     * Retrieve all known primary objects found at the given propertyName and
     * spot the object value by referred prototype. A null value is used to indicate
     * the primary object without a defined name. 
     * @param objectName
     * @param prototype
     * @return all primary objects.
     */
    Collection getAllPrimaryObjects(String objectName, IDataPrototype prototype);
    
    /**
     * Reads the document format that was used for parsing the document found
     * at the given location. This value may also be used as a hint for the future
     * serialization as this may be selected from document format registry, in
     * order of physical presence of that format, distinguishable by location known
     * to be mapped to the one of this storage roots.
     * @param location (without revision)
     * @return document format identifier
     */
    String getDocumentFormatForLocation (ILocation location);
    
    /**
     * This method retreives a property of a first document (found by location)
     * containted object at the given location. If primary object has no property
     * with specified name, a property must be associated with an object defining
     * document container look up.
     * @param objectId specified to read property of
     * @param propertyName
     * @return the property value(s) retrieved by a call to {@link IPrototypedObject#readObjectPropertyValues(Object)}
     * or if errors occurred a full 5 sized array with exception objects set.
     */
    Object[] getPrimaryObjectProperty (ILocalId objectId, String propertyName);
    
    /**
     * This method returns an empty document object that is suitable for the
     * given prototype of object this document storage already contains. The
     * document storage layer is asked to do this; normally using physical location
     * of those objects as hint.
     * @param dataObject an object that should be placed into the returned document.
     * @return the document object into which the given object would fit.
     * @throws PersistenceException
     */
    IStructuredDocument getDocumentForNewObject (IDataObject dataObject)
    throws PersistenceException;
    
    /**
     * This method initializes the module with parent module.
     * @param parent
     */
    void setDocumentPersistenceModule (IDocumentPersistenceModule parent); 

    /**
     * Ensure this has current contents, e.g. load it from the location.
     * @param ignoreErrors  if true, a load error empties the state instead of being thrown
     * @throws PersistenceException
     */
    void loadInternalState(boolean ignoreErrors)
    throws PersistenceException;
    
    /**
     * Ensure this is safely saved on the location (if applicable).
     * @param ignoreErrors
     * @param forceSave
     * @throws PersistenceException
     */
    void saveInternalState(boolean ignoreErrors, boolean forceSave)
    throws PersistenceException;
    
    /**
     * Destroy current internals and load object state from scratch.
     * This method may be used for implementing the logical reload operation
     * associated with context.
     * @param forceAutopromote
     * @param freshReinit
     * @param omitHistoryIfFresh
     * @throws PersistenceException
     */
    void reinit (boolean forceAutopromote, boolean freshReinit, boolean omitHistoryIfFresh)
    throws PersistenceException;
    
    /**
     * Disconnect and release all resources because of the context is being disposed.
     */
    void shutdownPermanently();
    
    /**
     * Also registers this ID if reservedOnly == false.
     * @param id to be checked
     * @param reservedOnly just check if reserved and don't care if already used by some object
     * @return true if context generation algorithms are free to use this ID
     */
    boolean internalCheckNewObjectId (@NotNull ILocalId id, boolean reservedOnly);
    
    /**
     * @param localId
     * @return null if the history of this object is not supported by this storage
     */
    @Nullable List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId);

    /**
     * @param logicalLocation a physical or logical location
     * @return {@link ILocation logical location} exactly this document storage
     *  represents within its context, with default revision set to current revision
     */
    @NotNull ILocation absolutizeLocation(@Nullable ILocation logicalLocation);

    /**
     * This method is a safer analog of {@code relativizeLocation()}, being an instance method.
     * @param physicalLocation an absolute physical location
     * @return location relative to the primary root of this processor's {@link #getContextId() context}
     * or {@code null} if the specified location does not correspond to the {@link IDocumentProcessor}
     * currently handling it
     */
    @Nullable ILocation relativizeLocationWithNull(@Nullable ILocation physicalLocation);

}
