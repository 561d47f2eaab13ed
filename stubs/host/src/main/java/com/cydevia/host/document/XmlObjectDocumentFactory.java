// Stand-in for the host's document factory: the IDocumentFactory that the host hands to
// DocumentPersistenceModule, reading and creating the XML object documents of this package.
package com.cydevia.host.document;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentFactory;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;

import java.io.InputStream;

/**
 * Reads and creates {@link XmlObjectDocument}s: XML files whose root element is "object".
 */
public class XmlObjectDocumentFactory implements IDocumentFactory {

    /**
     * The name of the one format of this factory.
     */
    public static final String FORMAT = "object-xml";

    /**
     * Reads the whole stream and restarts it. A stream that cannot be read (a folder) raises
     * PersistenceException.
     */
    @Override
    public boolean isMyDocument(IDocumentStorage documentStorage, ILocation physicalLocation, RestartableInputStream stream) throws PersistenceException {
        try {
            XmlObjectDocument.readRoot(stream);
            return true;
        }
        catch (UnknownDocumentFormatException e) {
            return false;
        }
        finally {
            stream.restart();
        }
    }

    /**
     * An empty document. DocumentStorage passes the layouter's format name as id; this factory
     * has one format only.
     */
    @Override
    public IDocument createDocument(IDocumentStorage documentStorage, ILocation physicalLocation, String id) {
        return new XmlObjectDocument(documentStorage, physicalLocation);
    }

    /**
     * The stream is read to its end and left open for the caller.
     */
    @Override
    public IDocument parseDocument(IDocumentStorage documentStorage, ILocation physicalLocation, InputStream documentStream) throws UnknownDocumentFormatException, PersistenceException {
        return XmlObjectDocument.parse(documentStorage, physicalLocation, documentStream);
    }
}
