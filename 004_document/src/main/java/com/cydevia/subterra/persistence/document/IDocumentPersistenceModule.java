package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IObjectHistoryProvider;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.Collection;

/**
 * This interface is implemented by the full-featured persistence module
 * that works as document store of the parsers and formatters used to read/write
 * the data model objects contained in the documents processed by this bundled object
 * database.
 */
public interface IDocumentPersistenceModule extends IObjectPersistenceModule, IObjectHistoryProvider {
        
    /**
     * This method returns the document factory to use for instantiating concrete
     * Java class implementing the document related data model.
     * @return a document factory instance.
     */
    IDocumentFactory getDocumentFactory ();
    
    /**
     * This method returns the document layouter to use for parts of the data model
     * that cannot directly provided by the document-based persistence layer.
     * @return a document layouter instance.
     */
    IDocumentLayouter getDocumentLayouter ();

    /**
     * This method returns a collection of all existing (physical) document storages for the
     * specified context.
     * @param contextId the context ID the storages belong to.
     * @return a collection of contained document storages. 
     */
    Collection getDocumentStorages (IContextId contextId)
    throws UnknownContextException;
    
    /**
     * @param location
     * @return	collection of all leaf document storages, which contain current
     *   location as one of their roots
     */
    Collection getDocumentStoragesForLocation (ILocation location);

    /**
     * This method returns a collection of all existing (physical) document storages.
     * @return a collection of contained document storages. 
     */
    Collection getDocumentStorages ();

    /**
     * This method is called in case of a direct insert of a hierarchical
     * physical location. It is called for every of the sub-locations that
     * may be associated with document storages.
     * @param store
     */
    void addDocumentStorage (IDocumentStorage store);

    /**
     * This method is called in case of a direct removal of a hierarchical
     * physical location. It is called for every of the sub-locations that
     * may be associated with document storages.
     * @param store
     */
    void removeDocumentStorage (IDocumentStorage store);

}
