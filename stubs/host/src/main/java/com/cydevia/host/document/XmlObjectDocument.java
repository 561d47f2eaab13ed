// Stand-in for the host's document format: the structured document that the host's document
// factory hands to DocumentStorage, one XML file holding one object.
package com.cydevia.host.document;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One object, or none while the document is new or after its object was removed, kept in one XML
 * file:
 *
 * <pre>
 * &lt;object id="{WorkItem}WorkItem-1"&gt;
 *   &lt;value key="title" class="java.lang.String"&gt;Fix it&lt;/value&gt;
 *   &lt;value key="author" ref="User"&gt;admin&lt;/value&gt;
 *   &lt;value key="tags" kind="list"&gt;&lt;item class="java.lang.String"&gt;ui&lt;/item&gt;&lt;/value&gt;
 *   &lt;value key="node" kind="map"&gt;&lt;entry key="x" class="java.lang.Integer"&gt;1&lt;/entry&gt;&lt;/value&gt;
 *   &lt;customValue key="severity" class="java.lang.String"&gt;major&lt;/customValue&gt;
 * &lt;/object&gt;
 * </pre>
 *
 * Plain values are written with the engine's primitive value serializer under their class name.
 * A SubterraURI of an object is a reference: it is written with the engine's reference resolver
 * relative to the storage's context, with the prototype of the referred object, which reading it
 * back needs. An element with none of the attributes class, ref and kind holds null. Map keys are
 * written as text. An XML file with another root element is not of this format; a root element
 * "object" whose content cannot be read makes an invalid document.
 * <p>
 * The object is held as a copy: objects handed in are copied, and so are the ones handed out,
 * which also carry the revision the document was read at (the "revision" value of the versioned
 * view), so that DocumentPersistenceModule.updateObjects reads that revision again and store finds
 * the file changed since.
 */
public class XmlObjectDocument implements IStructuredDocument {

    private static final Logger log = Logger.getLogger(XmlObjectDocument.class);

    static final String ROOT = "object";
    private static final String VALUE = "value";
    private static final String CUSTOM_VALUE = "customValue";
    private static final String ITEM = "item";
    private static final String ENTRY = "entry";
    private static final String ATTR_ID = "id";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_CLASS = "class";
    private static final String ATTR_REF = "ref";
    private static final String ATTR_KIND = "kind";
    private static final String KIND_LIST = "list";
    private static final String KIND_MAP = "map";

    /**
     * The name of the temporary id of an added object. A document holds one object, so one name
     * is enough.
     */
    private static final String TEMPORARY_NAME = "*new";

    private final IDocumentStorage storage;
    private ILocation location;
    private boolean invalid = false;
    /**
     * Without revision; null while the document is empty.
     */
    private ILocalId objectId = null;
    /**
     * The values of the contained object; null while the document is empty.
     */
    private IDataObject object = null;
    private boolean modified = false;
    /**
     * Set by DocumentStorage for a document read at head in a transaction that changed it: the
     * revision the document's content was taken from.
     */
    private String mergedRevision = null;

    /**
     * An empty document.
     */
    XmlObjectDocument(IDocumentStorage storage, ILocation location) {
        this.storage = storage;
        this.location = location;
    }

    /**
     * Reads the document. Content that is not XML, or XML with another root element, raises
     * UnknownDocumentFormatException; a read error raises PersistenceException.
     */
    static XmlObjectDocument parse(IDocumentStorage storage, ILocation location, InputStream stream) throws PersistenceException {
        Element root = readRoot(stream);
        XmlObjectDocument doc = new XmlObjectDocument(storage, location);
        String id = DOMHelper.getAttributeValue(root, ATTR_ID);
        if (id != null) {
            try {
                ILocalId localId = LocalId.getLocalIdFromString(id);
                IDataObject obj = DataObjectUtils.createDataObject(doc.getResolver().getSubterraURIForDataPrototypeName(localId.getPrototypeName()));
                for (Iterator iter = DOMHelper.getContainedElements(root, VALUE).iterator(); iter.hasNext();) {
                    Element e = (Element) iter.next();
                    obj.setValue(e.getAttribute(ATTR_KEY), doc.readValue(e));
                }
                for (Iterator iter = DOMHelper.getContainedElements(root, CUSTOM_VALUE).iterator(); iter.hasNext();) {
                    Element e = (Element) iter.next();
                    obj.setCustomValue(e.getAttribute(ATTR_KEY), doc.readValue(e));
                }
                doc.objectId = localId.removeRevision();
                doc.object = obj;
            }
            catch (ParseException | IllegalArgumentException e) {
                log.warn("Invalid object document " + location, e);
                doc.invalid = true;
            }
        }
        return doc;
    }

    /**
     * Reads the whole stream (without closing it) and returns the root element "object".
     */
    static Element readRoot(InputStream stream) throws PersistenceException {
        Document xml;
        try {
            byte[] content = stream.readAllBytes();
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // the default handler throws on fatal errors without printing them
            builder.setErrorHandler(new DefaultHandler());
            xml = builder.parse(new ByteArrayInputStream(content));
        }
        catch (SAXException e) {
            throw new UnknownDocumentFormatException("Not an XML document", e);
        }
        catch (IOException | ParserConfigurationException e) {
            throw new PersistenceException("Cannot read the document", e);
        }
        Element root = xml.getDocumentElement();
        if (!ROOT.equals(root.getTagName())) {
            throw new UnknownDocumentFormatException("Root element " + root.getTagName() + " is not " + ROOT);
        }
        return root;
    }

    private IPersistenceEngine getEngine() {
        return storage.getDocumentPersistenceModule().getPersistenceEngine();
    }

    private IObjectResolver getResolver() {
        return getEngine().getObjectResolver();
    }

    private Object readValue(Element e) throws ParseException {
        if (e.hasAttribute(ATTR_REF)) {
            SubterraURI protoURI = getResolver().getSubterraURIForDataPrototypeName(e.getAttribute(ATTR_REF));
            return getEngine().getReferenceResolver().deserializeReference(e.getTextContent(), protoURI, storage.getContextId());
        }
        if (e.hasAttribute(ATTR_CLASS)) {
            return getEngine().getPrimitiveValueSerializer().deserializeValue(e.getTextContent(), e.getAttribute(ATTR_CLASS));
        }
        String kind = e.getAttribute(ATTR_KIND);
        if (KIND_LIST.equals(kind)) {
            List list = new ArrayList();
            for (Iterator iter = DOMHelper.getContainedElements(e, ITEM).iterator(); iter.hasNext();) {
                list.add(readValue((Element) iter.next()));
            }
            return list;
        }
        if (KIND_MAP.equals(kind)) {
            Map map = new LinkedHashMap();
            for (Iterator iter = DOMHelper.getContainedElements(e, ENTRY).iterator(); iter.hasNext();) {
                Element entry = (Element) iter.next();
                map.put(entry.getAttribute(ATTR_KEY), readValue(entry));
            }
            return map;
        }
        return null;
    }

    private void writeValue(Document xml, Element e, Object value) throws ParseException {
        if (value instanceof Collection) {
            e.setAttribute(ATTR_KIND, KIND_LIST);
            for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();) {
                Element item = xml.createElement(ITEM);
                e.appendChild(item);
                writeValue(xml, item, iter.next());
            }
        }
        else if (value instanceof Map) {
            e.setAttribute(ATTR_KIND, KIND_MAP);
            for (Iterator iter = ((Map) value).entrySet().iterator(); iter.hasNext();) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                Element entry = xml.createElement(ENTRY);
                entry.setAttribute(ATTR_KEY, String.valueOf(mapEntry.getKey()));
                e.appendChild(entry);
                writeValue(xml, entry, mapEntry.getValue());
            }
        }
        else if (value != null) {
            String refPrototype = value instanceof SubterraURI ? getReferredPrototype((SubterraURI) value) : null;
            if (refPrototype != null) {
                e.setAttribute(ATTR_REF, refPrototype);
                e.setTextContent(getEngine().getReferenceResolver().serializeReference((SubterraURI) value, storage.getContextId()));
            }
            else {
                e.setAttribute(ATTR_CLASS, value.getClass().getName());
                e.setTextContent(getEngine().getPrimitiveValueSerializer().serializeValue(value));
            }
        }
    }

    /**
     * @return the prototype name of the object uri refers to, null if uri is not an object's URI
     */
    private String getReferredPrototype(SubterraURI uri) {
        try {
            return getResolver().getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName();
        }
        catch (IllegalArgumentException e) {
            // the resolver refuses URIs of other things, e.g. of prototypes
            return null;
        }
    }

    private byte[] write() throws PersistenceException {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xml.createElement(ROOT);
            xml.appendChild(root);
            if (objectId != null) {
                root.setAttribute(ATTR_ID, objectId.toNormalizedString());
                for (Iterator iter = object.getKeySet().iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    writeKey(xml, root, VALUE, key, object.getValue(key));
                }
                for (Iterator iter = object.getCustomKeySet().iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    writeKey(xml, root, CUSTOM_VALUE, key, object.getCustomValue(key));
                }
                root.appendChild(xml.createTextNode("\n"));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(xml), new StreamResult(out));
            return out.toByteArray();
        }
        catch (ParseException | ParserConfigurationException | TransformerException e) {
            throw new PersistenceException("Cannot write the object document " + location, e);
        }
    }

    /**
     * One line per key.
     */
    private void writeKey(Document xml, Element root, String tag, String key, Object value) throws ParseException {
        root.appendChild(xml.createTextNode("\n  "));
        Element e = xml.createElement(tag);
        e.setAttribute(ATTR_KEY, key);
        root.appendChild(e);
        writeValue(xml, e, value);
    }

    /**
     * A copy of obj without the "revision" value of the versioned view, which is not content.
     */
    private IDataObject copyOf(IDataObject obj) {
        IDataObject copy = DataObjectUtils.createDataObject(obj.getPrototype());
        copyContent(obj, copy);
        DataObjectUtils.removeVersionedDataObjectExtension(copy, getResolver());
        return copy;
    }

    private static void copyContent(IDataObject from, IDataObject to) {
        try {
            DataObjectUtils.cloneDataObjectContent(from, to);
        }
        catch (Exception e) {
            throw new IllegalStateException("Cannot copy the values of object " + from.getId(), e);
        }
    }

    private void checkContained(ILocalId localId) throws UnknownObjectException {
        if (objectId == null || !objectId.equals(localId.removeRevision())) {
            throw new UnknownObjectException(localId);
        }
    }

// IStructuredDocument

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Every object of this format is primary, so only the temporary id of an added object is
     * left out when onlyRealObjects is set.
     */
    @Override
    public List getContainedObjectIds(boolean onlyRealObjects) {
        List ids = new ArrayList(1);
        if (objectId != null && !(onlyRealObjects && objectId.isTemporary())) {
            ids.add(objectId);
        }
        return ids;
    }

    @Override
    public List getContainedObjectIds(IDataPrototype compatiblePrototype) {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    /**
     * The copy's id is localId as asked, with its revision if it has one.
     */
    @Override
    public IDataObject getContainedObject(ILocalId localId, boolean lookupInStorage) throws UnknownObjectException {
        checkContained(localId);
        IObjectResolver resolver = getResolver();
        IDataObject copy = new DataObject(resolver.getSubterraURIForObjectId(storage.getContextId(), localId), object.getPrototype());
        copyContent(object, copy);
        String revision = location.getRevision() != null ? location.getRevision() : mergedRevision;
        if (revision != null) {
            DataObjectUtils.getVersionedDataObjectExtension(copy, resolver).setRevision(revision);
        }
        return copy;
    }

    @Override
    public boolean isContainedObject(ILocalId localId) {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    /**
     * A document holds one object, so it takes one only while empty.
     */
    @Override
    public boolean canContainObject(IDataObject obj) {
        return objectId == null;
    }

    @Override
    public boolean canContainPrototype(String prototypeId) {
        return objectId == null || objectId.getPrototypeName().equals(prototypeId);
    }

    /**
     * Replaces the object of the same id, or fills an empty document; refuses an object of another
     * id.
     */
    @Override
    public boolean setContainedObject(ILocalId localId, IDataObject boDataObj) {
        if (objectId != null && !objectId.equals(localId.removeRevision())) {
            return false;
        }
        objectId = localId.removeRevision();
        object = copyOf(boDataObj);
        modified = true;
        return true;
    }

    @Override
    public void removeContainedObject(ILocalId localId) throws UnknownObjectException {
        checkContained(localId);
        objectId = null;
        object = null;
        modified = true;
    }

    @Override
    public void removeContainedObjectAsMoved(ILocalId localId) throws UnknownObjectException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    /**
     * This format keeps no record of moves.
     */
    @Override
    public boolean isRemovedAsMovedContainedObject(ILocalId localId, String documentLocation) {
        return false;
    }

    @Override
    public void moveContainedObjectFrom(IStructuredDocument containingDocument, ILocalId localId) throws UnknownObjectException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    /**
     * This format keeps no record of moves.
     */
    @Override
    public boolean isMovedFromContainedObject(ILocalId localId, String documentLocation) {
        return false;
    }

    /**
     * The object gets a temporary id, which the caller replaces (assignObjectId) before the
     * document is written. Returns null when the document already holds an object.
     */
    @Override
    public ILocalId addContainedObject(IDataObject boDataObj) {
        if (objectId != null) {
            return null;
        }
        String prototypeName = getResolver().getDataPrototypeNameForSubterraURI(boDataObj.getPrototype());
        objectId = LocalId.getLocalId(prototypeName, TEMPORARY_NAME);
        object = copyOf(boDataObj);
        modified = true;
        return objectId;
    }

    @Override
    public void mergeContainedObject(ILocalId localId, IDataObject boDataObj) throws UnknownObjectException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public void assignObjectId(ILocalId sourceId, ILocalId targetId) throws UnknownObjectException {
        checkContained(sourceId);
        objectId = targetId.removeRevision();
        modified = true;
    }

    @Override
    public ILocalId getAssignedObjectId(ILocalId oldId) throws UnknownObjectException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public boolean hasTemporaryLocalIds() {
        return objectId != null && objectId.isTemporary();
    }

    @Override
    public List getTemporaryLocalIds() {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    /**
     * This format derives no values besides the object's own.
     */
    @Override
    public void refreshDerivedContent(ILocalId localId) throws UnknownObjectException {
        checkContained(localId);
    }

// IDocument

    @Override
    public IDocumentStorage getDocumentStorage() {
        return storage;
    }

    @Override
    public ILocation getLocation() {
        return location;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public String getDocumentFormat() {
        return XmlObjectDocumentFactory.FORMAT;
    }

    @Override
    public InputStream getContent() {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public void setContent(InputStream content) throws IOException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public void setContent(IDocument.IInputStreamSource source) throws IOException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public boolean isPromoted() {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public void markAsMerged(String revisionOfMaster) {
        mergedRevision = revisionOfMaster;
    }

    @Override
    public boolean isFixed() {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public void setFixed(boolean fixed) {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public void store(IFileStorage fileStorage, ILocation offAccount) throws PersistenceException {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    /**
     * Writes the document to offAccount without its revision. DocumentStorage passes in the third
     * argument whether that location exists (null: not known). A revision in offAccount is the
     * one the document was read at: when the file changed after it, ResourceConflictException
     * tells the revision the file has now.
     */
    @Override
    public void store(IFileStorage fileStorage, ILocation offAccount, Boolean locExists) throws PersistenceException {
        ILocation loc = offAccount.removeRevision();
        boolean exists = locExists != null ? locExists.booleanValue() : fileStorage.exists(loc);
        String readRevision = offAccount.getRevision();
        if (exists && readRevision != null) {
            String lastChanged = fileStorage.getLastChangedRevision(loc);
            if (fileStorage.compareRevisions(lastChanged, readRevision) > 0) {
                throw new ResourceConflictException(loc.setRevision(lastChanged), offAccount);
            }
        }
        byte[] content = write();
        if (!exists) {
            fileStorage.create(loc);
        }
        fileStorage.setContent(loc, new ByteArrayInputStream(content));
        // The file now holds this document, so storing it again (in the same transaction)
        // replaces this content without another check.
        location = location.removeRevision();
        modified = false;
    }

    @Override
    public boolean isEmpty() {
        return objectId == null;
    }

    /**
     * Nothing reads a document's promotion from this format.
     */
    @Override
    public void setPromoted(boolean promoted) {
    }

    @Override
    public IDocument cloneDocument() {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public int getCacheWeight() {
        throw new java.lang.UnsupportedOperationException("not used by the document storage");
    }

    @Override
    public String toString() {
        return "XmlObjectDocument[location=" + location + ", objectId=" + objectId + ", invalid=" + invalid + ", modified=" + modified + "]";
    }
}
