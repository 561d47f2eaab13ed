package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * Maps objects and locations onto document storages, document locations and formats. A null result
 * means something different in each method: no storage should hold the object, the default
 * location applies, or no specific format is needed. The storage returned by
 * getDocumentStorageForNewObject is the one to pass as the store argument of
 * getLocationForNewObject for the same object. getDocumentStorageForObjectId takes context
 * relative IDs only. getDocumentStorageForNewObject must also accept objects not yet bound to any
 * context. getContainerLocation is meant for the global object database view only. The raw
 * Collection results carry no element type, so callers cast elements themselves.
 */
public interface IDocumentLayouter {
    
    /**
     * This method returns the document storage that should contain the specified
     * object. The ID parameter passed to this method is a context relative ID.
     * @param objectId
     * @return the document storage or <code>null</code> if none of the available document
     * stores should contain it or the given object ID is unknown to this object database.
     */
    IDocumentStorage getDocumentStorageForObjectId(IObjectId objectId);
    
    /**
     * This method returns the document storage that should contain the specified
     * object. The parameter passed to this method doesn't have to be a context
     * relative ID. When the object doesn't belong to a specific object database
     * context yet, it should be recognized that this is about creating a new
     * object.
     * @param object
     * @return the document storage or <code>null</code> if none of the available document
     * stores should contain it or there is no default document storage.
     */
    IDocumentStorage getDocumentStorageForNewObject(IDataObject object);
    
    /**
     * This method returns the location for a name-only identified object. This
     * is used by the global object database layer to determine the actual document
     * to create for the given object which is still without context relative ID.
     * @param store the document storage identified by a previous call of
     * <code>getDocumentStoreForNewObject(...)</code> another object database layer
     * above. 
     * @param object
     * @return the document location or <code>null</code> if the default for
     * the given data object shall be used.
     */
    ILocation getLocationForNewObject(IDocumentStorage store, IDataObject object);
    
    /**
     * This method returns the document format for the document at the given location.
     * @param store
     * @param location
     * @return the document format identifier or <code>null</code> if no specific format shall be used.
     */
    String getDocumentFormatForLocation(IDocumentStorage store, ILocation location);
    
    /**
     * This method returns the object ID of the object that contains the given data
     * object. It can be called on the global object database view and usually used
     * to determine whether a data object is a contained or a primary object.
     * @param object
     * @return the object ID of the containing object.
     */
    IObjectId getContainerForDataObject(IDataObject object);
    
    /**
     * This method maps both psysical document locations associated with the
     * given local object ID into one one physical document location that would
     * be the location of the document that is assumed to contain those objects.
     * This method is intended to be used when determination of a while document
     * is required even if the given two objects are contained one by another,
     * but their locations are heuristically different.
     * When every of the given objects cannot be unambiguously mapped into a single
     * assumed document location it is allowed to return <code>null</code>
     * when at least one of those objects is a contained one and the other is so as well
     * or a primary one or there are more than one primary locations for some of
     * those objects.
     * The method uses the whole set of known document locations as a environment
     * that may influence the result. The method relies on the assumption of the
     * data was committed in a layout-consistent way.
     * It may be used on the global object database view only.
     * @param location location to map
     * @param locations, containing copies of all {@link ILocation locations} of the specified {@link ILocalId objectId}
     * @return the location of the document that is assumed to contain both objects.
     */
    ILocation getContainerLocation(ILocation location, Collection<ILocalId> locations);
    
    /**
     * This method returns a collection of locations ({@link ILocation}) for current document and all
     * sub-documents, which need to be invalidated by some change.
     * @param documentStorage
     * @param location
     * @param addSubdocuments if <code>true</code>, then sub-documents should be returned as well
     * @return collection of {@link ILocation locations}
     */
    Collection getLocationsForInvalidate(IDocumentStorage documentStorage, ILocation location, boolean addSubdocuments);

}
