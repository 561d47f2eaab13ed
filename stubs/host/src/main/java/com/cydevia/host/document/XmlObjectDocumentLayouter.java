// Stand-in for the host's document layouter: the IDocumentLayouter that the host hands to
// DocumentPersistenceModule for the XML object documents of this package.
package com.cydevia.host.document;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentLayouter;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * One object per document: the object named N of prototype P is kept in P/N.xml below the first
 * location of its document storage. New objects go to the (first) storage of the context given
 * at construction; an object id goes to the storage of its own context that holds it, else to the
 * first one of that context. Every document is its own container and has no sub-documents.
 */
public class XmlObjectDocumentLayouter implements IDocumentLayouter {

    public static final String EXTENSION = ".xml";

    private final IContextId newObjectsContextId;

    private final XmlObjectIdGenerator idGenerator;

    private IDocumentPersistenceModule module = null;

    /**
     * @param newObjectsContextId the context new objects are created in
     * @param idGenerator the generator that names new objects, the one the storages are built with
     */
    public XmlObjectDocumentLayouter(IContextId newObjectsContextId, XmlObjectIdGenerator idGenerator) {
        this.newObjectsContextId = newObjectsContextId;
        this.idGenerator = idGenerator;
    }

    /**
     * The module is built with this layouter, so it is set afterwards.
     */
    public void setDocumentPersistenceModule(IDocumentPersistenceModule module) {
        this.module = module;
    }

    /**
     * Null for an id of a context without storages.
     */
    @Override
    public IDocumentStorage getDocumentStorageForObjectId(IObjectId objectId) {
        Collection storages;
        try {
            storages = module.getDocumentStorages(objectId.getContextId());
        }
        catch (UnknownContextException e) {
            return null;
        }
        for (Iterator iter = storages.iterator(); iter.hasNext();) {
            IDocumentStorage ds = (IDocumentStorage) iter.next();
            try {
                ds.getPrimaryObjectLocation(objectId.getLocalId());
                return ds;
            }
            catch (UnknownObjectException e) {
                // not held by this storage
            }
        }
        return (IDocumentStorage) storages.iterator().next();
    }

    @Override
    public IDocumentStorage getDocumentStorageForNewObject(IDataObject object) {
        try {
            return (IDocumentStorage) module.getDocumentStorages(newObjectsContextId).iterator().next();
        }
        catch (UnknownContextException e) {
            return null;
        }
    }

    /**
     * The "id" value names the object, as in DocumentPersistenceModule.createObjects; without one
     * the id generator picks the name.
     */
    @Override
    public ILocation getLocationForNewObject(IDocumentStorage store, IDataObject object) {
        String prototypeName = store.getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver()
                .getDataPrototypeNameForSubterraURI(object.getPrototype());
        String objectName = (String) object.getValue("id");
        if (objectName == null) {
            objectName = idGenerator.nextObjectName(store, prototypeName);
        }
        ILocation root = (ILocation) store.getDocumentStorageLocations().iterator().next();
        return root.append(prototypeName).append(objectName + EXTENSION);
    }

    @Override
    public String getDocumentFormatForLocation(IDocumentStorage store, ILocation location) {
        return XmlObjectDocumentFactory.FORMAT;
    }

    /**
     * No object of this layout is contained in another.
     */
    @Override
    public IObjectId getContainerForDataObject(IDataObject object) {
        return null;
    }

    /**
     * Every document is its own container.
     */
    @Override
    public ILocation getContainerLocation(ILocation location, Collection<ILocalId> locations) {
        return location;
    }

    /**
     * A document has no sub-documents, so only its own location is returned.
     */
    @Override
    public Collection getLocationsForInvalidate(IDocumentStorage documentStorage, ILocation location, boolean addSubdocuments) {
        return Collections.singletonList(location);
    }
}
