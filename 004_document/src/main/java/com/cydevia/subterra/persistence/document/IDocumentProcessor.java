package com.cydevia.subterra.persistence.document;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.InputStream;

/**
 * Document processor implementing this interface implements certain concrete document format,
 * always using the default context of an object database layer it is hooked into.
 */
public interface IDocumentProcessor {
    
    /**
     * This method is called to identify whether this document processor handles the
     * document contained in the given input stream. The consumed stream object shall
     * be left unmodified (regarding the passed offset of read bytes) on return.
     * @param documentStorage
     * @param physicalLocation
     * @param stream the raw document data to guess format for.
     * @return <code>true</code> if this document processor accepts this
     * input stream as a document it understands.
     */
    boolean isMyDocument(IDocumentStorage documentStorage, ILocation physicalLocation, RestartableInputStream stream)
    throws PersistenceException;

    /**
     * This method is called to create a new document based on this document
     * processor instance. The document implements document or object persistence
     * functionality.
     * @param documentStorage
     * @param physicalLocation
     * @param id a context relative document ID.
     * @return a new document.
     */
    IDocument createDocument(IDocumentStorage documentStorage, ILocation physicalLocation, String id);
    
    /**
     * This method is called to create a new document based on this document
     * processor instance. The document implements document or object persistence
     * functionality.
     * @param documentStorage
     * @param physicalLocation
     * @param documentStream the raw document data to be parsed.
     * @return a new document.
     */
    IDocument parseDocument(IDocumentStorage documentStorage, ILocation physicalLocation, InputStream documentStream)
    throws UnknownDocumentFormatException, PersistenceException;

}
