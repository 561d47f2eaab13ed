/*
 * Routes object reads, creations, updates and removals to registered document storages, each found
 * through the layouter by object id, or by the data object itself when it has no id yet. Storages
 * are kept both in a list and in a per-context map, guarded together by docStorLock. Listener
 * registrations are recorded in objectListeners, so storages added later receive the same
 * registrations and removed storages drop them. Revision meta object ids are mapped to their base
 * object id to find a storage, and their objects are built from file storage revision metadata
 * rather than from documents. setPersistenceEngine must be called before any method that resolves
 * URIs, since engine starts as null.
 */
package com.cydevia.subterra.persistence.document;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.RevisionMetaObjectHelper;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentPersistenceModule implements IDocumentPersistenceModule, IDisposable {

    /**
     * Stays null until setPersistenceEngine; every URI or id resolution in this class dereferences
     * it.
     */
    private IPersistenceEngine engine = null;

    private final IDocumentFactory docFactory;

    private final IDocumentLayouter docLayouter;
    
    public DocumentPersistenceModule(IDocumentFactory docFactory, IDocumentLayouter docLayouter) {
        this.docFactory = docFactory;
        this.docLayouter = docLayouter;
    }

    /**
     * One monitor for both docStorMap and docStorCol so they always change together;
     * objectListeners is guarded by its own monitor instead.
     */
    private final Object docStorLock = new Object();

    /**
     * A context key is present only while it has at least one storage, because
     * removeDocumentStorage drops the entry when its list empties; getDocumentStorages(IContextId)
     * relies on this and treats an empty list as an internal error.
     */
    private final Map docStorMap = new HashMap(); // ContextId -> Collection of (IDocumentStorage)
    
    /**
     * Kept in registration order; addDocumentStorage rejects a storage that is already present, so
     * it holds no duplicates.
     */
    private final Collection docStorCol = new ArrayList(); // collection of (IDocumentStorage)

    @Override
    public Collection getDocumentStorages(IContextId contextId) throws UnknownContextException {
        synchronized (docStorLock) {
            Collection c = (Collection)docStorMap.get(contextId); // may be null
            if (c == null) {
                throw new UnknownContextException(contextId);
            }
            if (c.isEmpty()) {
                throw new RuntimeException("INTERNAL ERROR: c is empty for "+contextId); 
            }
            return Collections.unmodifiableCollection(new ArrayList(c));
        }
    }

    @Override
    public Collection getDocumentStoragesForLocation(ILocation location) {
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        if (location.isRelative()) {
            throw new IllegalArgumentException("location "+location+" is relative");
        }
        Collection ret = new ArrayList();
        for (Iterator iter = getDocumentStorages().iterator(); iter.hasNext();) {
            IDocumentStorage ds = (IDocumentStorage)iter.next();
            if (ds.isMyLocation(location)) {
                ret.add(ds);
            }
        }
        return Collections.unmodifiableCollection(ret);
    }
    
    @Override
    public IDocumentFactory getDocumentFactory() {
        return docFactory;
    }

    /**
     * A revision meta object id is mapped to its base object id first, so the meta object is
     * served by the same storage as its object. Returns null when the layouter knows no storage
     * for the id.
     */
    private IDocumentStorage getDocumentStorageForObjectId(IObjectId id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        if (RevisionMetaObjectHelper.isRevisionMetaObjectId(id)) {
            id = RevisionMetaObjectHelper.getObjectIdForRevisionMetaObjectId(id);
        }
        return docLayouter.getDocumentStorageForObjectId(id);
    }

    /**
     * Same lookup as above, but reports an unmapped id as UnknownObjectException instead of
     * returning null.
     */
    private IDocumentStorage getDocumentStorageForObjectIdWithException(IObjectId id) throws UnknownObjectException {
        IDocumentStorage ds = getDocumentStorageForObjectId(id);
        if (ds == null) {
            throw new UnknownObjectException(id);
        }
        return ds;
    }

    private IDocumentStorage getDocumentStorageForSubterraURI(SubterraURI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
        return getDocumentStorageForObjectId(id);
    }

    /**
     * An object that already has an id is located through that id; an object without one is new
     * and is placed by the layouter.
     */
    private IDocumentStorage getDocumentStorageForDataObject(IDataObject obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj is null");
        }
        if (obj.getId() != null) {
            return getDocumentStorageForSubterraURI(obj.getId());
        }
        return docLayouter.getDocumentStorageForNewObject(obj);
    }

    private IDocumentStorage getDocumentStorageForDataObjectWithException(IDataObject obj) throws UnknownObjectException  {
        IDocumentStorage ds = getDocumentStorageForDataObject(obj);
        if (ds == null) {
            throw new UnknownObjectException(obj);
        }
        return ds;
    }

    /**
     * Results come back in the order of ids. Any failure aborts the whole call, and no partial
     * result is returned. Ordinary ids are read from their document, while revision meta ids are
     * built from file storage metadata.
     */
    public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
        Logger log = Logger.getLogger(this);
        MeasureTime mt = null;
        if (log.isDebugEnabled()) {
            log.debug("getObjects");
            mt = new MeasureTime();
        }
        if (ids == null) {
            throw new IllegalArgumentException("ids is null");
        }
        Collection ret = new ArrayList();
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            SubterraURI uri = (SubterraURI)iter.next();
            IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
            
            IObjectId rmoId = null;
            if (RevisionMetaObjectHelper.isRevisionMetaObjectId(id)) {
                rmoId = id;
                id = RevisionMetaObjectHelper.getObjectIdForRevisionMetaObjectId(rmoId);
            }
            // Taken after the meta id mapping, so the revision comes from the base object id.
            String revision = id.getLocalId().getRevision();
            IDocumentStorage ds = getDocumentStorageForObjectIdWithException(id);
            // Both branches below start from this primary location of the local id.
            ILocation loc = ds.getPrimaryObjectLocation(id.getLocalId());
            IDataObject obj;
            if (rmoId == null) {
                IStructuredDocument doc = (IStructuredDocument)ds.readDocument(loc);
                if (doc.isInvalid()) {
                    if (log.isWarnEnabled()) {
                        log.warn("Object "+id.toPrototypeLessNormalizedString()+" was stored in a document "+doc.getLocation().getLocationPath()+", but that document is now invalid");
                    }
                    throw new UnknownObjectException(id);
                }
                
                // A revision in the id means that specific revision was asked for, and it is
                // passed to getContainedObject as stickyRevision.
                boolean stickyRevision = revision != null;
                
                try {
                    obj = doc.getContainedObject(id.getLocalId(), stickyRevision);
                    // the document may have become invalid while reading
                    if (doc.isInvalid()) {
                        if (log.isWarnEnabled()) {
                            log.warn("Object "+id.toPrototypeLessNormalizedString()+" was stored in a document "+doc.getLocation().getLocationPath()+", but that document is now invalid");
                        }
                        throw new UnknownObjectException(id);
                    }
                }
                catch (UnknownObjectException e) {
                    // Nothing is logged when the document is invalid, because that case was
                    // already warned about in the try block. Temporary local ids are logged at
                    // info level, and other ids are logged as internal errors. The exception is
                    // always rethrown, wrapped with the requested id.
                    if (!doc.isInvalid()) {
                        if (log.isErrorEnabled()) {
                            if (id.getLocalId().isTemporary()) {
                                log.info("Object "+id+" was not found in a document "+doc.getLocation());
                            }
                            else {
                                log.error("INTERNAL ERROR: Object "+id+" was not found in a document "+doc.getLocation(),e);
                            }
                        }
                    }
                    throw new UnknownObjectException(id,e);
                }
            }
            else {
                // Meta object path: the primary location is made absolute against the context's
                // location, its revision metadata is read from file storage, and the meta object
                // is built from that metadata; no document is read.
                IFileStorage stor = engine.getFileStorage();
                IContext context = engine.getContextManager().getContext(ds.getContextId());
                loc = loc.getAbsoluteLocation(context.getLocation());                
                IRevisionMetaData meta = stor.getRevisionMetaData(loc, false);
                obj = RevisionMetaObjectHelper.createRevisionMetaObject(engine, id, meta);
            }
            ret.add(obj);
        }
        if (log.isDebugEnabled()) {
            log.debug("getObjects"+mt);
        }
        return Collections.unmodifiableCollection(ret);
    }

    /**
     * Objects must not have an id yet. Each object is added to the document chosen for new
     * objects, given a final local id when the document returned a temporary one, and written.
     * URIs are returned in input order. Each object is written on its own, so an exception midway
     * leaves the earlier objects created.
     */
    public Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException {
        Logger log = Logger.getLogger(this);
        MeasureTime mt = null;
        if (log.isDebugEnabled()) {
            log.debug("createObjects");
            mt = new MeasureTime();
        }
        if (objs == null) {
            throw new IllegalArgumentException("objs is null");
        }
        Collection ret = new ArrayList();
        for (Iterator iter = objs.iterator(); iter.hasNext();) {
            IDataObject obj = (IDataObject)iter.next();
            if (obj.getId() != null) {
                throw new IllegalArgumentException("object with id "+obj.getId());
            }

            IDocumentStorage ds = getDocumentStorageForDataObjectWithException(obj);
            IStructuredDocument doc = ds.getDocumentForNewObject(obj);            
            ILocalId locid = doc.addContainedObject(obj);
            // A temporary id is replaced in one of two ways. Without an "id" value, the storage's
            // id generator produces the new id. With an "id" value, the id is built from the
            // prototype name and that value, keeping the container id when there is one.
            if (locid.isTemporary()) {
                String objectName = (String)obj.getValue("id"); 
                if (objectName == null) {
                    locid = ds.getIdGenerator().generateObjectId(doc, locid);
                }
                else {
                    ILocalId oldLocalId = locid;
                    IObjectResolver objResolver = getPersistenceEngine().getObjectResolver();
                    String protoName = objResolver.getDataPrototypeNameForSubterraURI(obj.getPrototype());
                    
                    if (oldLocalId.getContainerId() != null) {
                        locid = LocalId.getLocalIdWithContainer(protoName, oldLocalId.getContainerId(), objectName);
                    }
                    else {
                        locid = LocalId.getLocalId(protoName, objectName);
                    }
                    
                    // Existence is tested by lookup. If getPrimaryObjectLocation succeeds, the
                    // name is taken and the object is refused, and the document is never written
                    // for it. Only the UnknownObjectException path assigns the new id.
                    try {
                        ILocation loc = ds.getPrimaryObjectLocation(locid);
                        // already exists
                        throw new IllegalArgumentException("object already exists with id "+objectName+": "+loc);
                    }
                    catch (UnknownObjectException e) {
                        doc.assignObjectId(oldLocalId, locid);
                    }
                }
            }
            ds.writeDocument(doc);
            // The returned URI combines the storage's context id with the final local id.
            IObjectId id = ObjectId.getCrossContextObjectId(ds.getContextId(), locid);
            SubterraURI uri = engine.getObjectResolver().getSubterraURIForObjectId(id);
            ret.add(uri);
        }
        if (log.isDebugEnabled()) {
            log.debug("createObjects"+mt);
        }
        return ret;
    }

    /**
     * Revision meta objects are refused as read-only. A document left empty by the removal is
     * deleted; otherwise it is rewritten. Ids are processed in order, and earlier removals stay in
     * effect if a later one fails.
     */
    public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException {
        if (ids == null) {
            throw new IllegalArgumentException("ids is null");
        }
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            SubterraURI uri = (SubterraURI)iter.next();
            IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
            if (RevisionMetaObjectHelper.isRevisionMetaObjectId(id)) {
                throw new IllegalArgumentException("read-only object "+uri);
            }
            IDocumentStorage ds = getDocumentStorageForObjectIdWithException(id);
            ILocation loc = ds.getPrimaryObjectLocation(id.getLocalId());
            IStructuredDocument doc = (IStructuredDocument)ds.readDocument(loc);
            try {
                doc.removeContainedObject(id.getLocalId());
            }
            catch (UnknownObjectException e) {
                throw new UnknownObjectException(id,e);
            }
            try {
                if (doc.isEmpty()) {
                    ds.deleteDocument(doc.getLocation());
                }
                else {
                    ds.writeDocument(doc);
                }
            }
            catch (ResourceConflictException e) {
                // The storage's conflict is reported as an object conflict. It names the existing
                // object at the revision of the conflicting location, together with the URI that
                // was asked to be removed.
                ILocalId existingLocalId = id.getLocalId().setRevision(e.getExistingLocation().getRevision());
                IObjectId existingId = ObjectId.getCrossContextObjectId(id.getContextId(), existingLocalId);
                SubterraURI existingURI = engine.getObjectResolver().getSubterraURIForObjectId(existingId);
                throw new ObjectConflictException(existingURI, uri, e);
            }
        }
    }

    /**
     * Ids that carry a revision, and revision meta ids, are refused as read-only. The revision
     * recorded in the object's versioned extension selects which revision of the document is read
     * before the object is replaced and written. A ResourceConflictException from the write
     * becomes an ObjectConflictException.
     */
    public void updateObjects(Collection objects) throws UnknownObjectException, PersistenceException {
        Logger log = Logger.getLogger(this);
        MeasureTime mt = null;
        if (log.isDebugEnabled()) {
            log.debug("updateObjects");
            mt = new MeasureTime();
        }
        if (objects == null) {
            throw new IllegalArgumentException("objects is null");
        }
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            IDataObject obj = (IDataObject)iter.next();
            IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(obj.getId());
            if (RevisionMetaObjectHelper.isRevisionMetaObjectId(id)) {
                throw new IllegalArgumentException("read-only object "+obj.getId());
            }
            String revision = id.getLocalId().getRevision();
            if (revision != null) {
                throw new IllegalArgumentException("read-only object "+obj.getId());
            }
            revision = DataObjectUtils.getVersionedDataObjectExtension(obj, engine.getObjectResolver()).getRevision();
            IDocumentStorage ds = getDocumentStorageForObjectIdWithException(id);
            ILocation loc = ds.getPrimaryObjectLocation(id.getLocalId());
            if (revision != null) {
                loc = loc.setRevision(revision);
            }
            IStructuredDocument doc = (IStructuredDocument)ds.readDocument(loc);
            doc.setContainedObject(id.getLocalId(), obj);
            try {
                ds.writeDocument(doc);
            }
            catch (ResourceConflictException e) {
                ILocalId existingLocalId = id.getLocalId().setRevision(e.getExistingLocation().getRevision());
                IObjectId existingId = ObjectId.getCrossContextObjectId(id.getContextId(),existingLocalId);
                SubterraURI existingURI = engine.getObjectResolver().getSubterraURIForObjectId(existingId);
                throw new ObjectConflictException(existingURI, obj.getId(), e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("updateObjects"+mt);
        }
    }

    /**
     * True when the layouter maps the URI to some storage; whether the object actually exists is
     * not checked.
     */
    public boolean isManagingObject(SubterraURI uri) {
        IDocumentStorage ds = getDocumentStorageForSubterraURI(uri);
        if (ds != null) {
            return true;
        }
        return false;
    }

    /**
     * For an object without an id, the question is whether the layouter would place it as a new
     * object.
     */
    public boolean isManagingObject(IDataObject obj) {
        IDocumentStorage ds = getDocumentStorageForDataObject(obj);
        if (ds != null) {
            return true;
        }
        return false;
    }

    @Override
    public IPersistenceEngine getPersistenceEngine() {
        return engine;
    }

    /**
     * Applies the same argument checks as getDocumentStoragesForLocation, so a null or relative
     * location throws rather than returning false.
     */
    public boolean isManagingLocation(ILocation location) {
        return !getDocumentStoragesForLocation(location).isEmpty();
    }

    // Map IObjectPersistenceListener->Collection of SubterraURI; on empty Collection all are listened
    private Map objectListeners = new LinkedHashMap();

    private Map getObjectListeners() {
        // take a snapshot from objectListeners, with copies of their id collections, which
        // addObjectPersistenceListener changes under the lock
        synchronized (objectListeners) {
            Map snapshot = new LinkedHashMap();
            for (Iterator iter = objectListeners.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                snapshot.put(entry.getKey(), new ArrayList((Collection)entry.getValue()));
            }
            return Collections.unmodifiableMap(snapshot);
        }
    }
    
    /**
     * Registering with an empty collection means all objects, and replaces any id list given
     * earlier for l. The listener is added to every current storage; storages registered later
     * receive it through addDocumentStorage.
     */
    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
        synchronized (objectListeners) {
            objectListeners.put(l, new ArrayList()); // empty collection to listen to all
        }
        
        for (Iterator iter = getDocumentStorages().iterator(); iter.hasNext();) {
            IDocumentStorage ds = (IDocumentStorage)iter.next();    
            ds.addObjectPersistenceListener(l);
        }
    }
    
    /**
     * Ids accumulate across calls, with duplicates kept. Each URI is forwarded only to the storage
     * the layouter maps it to. A URI without a storage is still recorded, so a matching storage
     * added later receives it.
     */
    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
        if (ids == null) {
            throw new IllegalArgumentException("ids is null");
        }

        synchronized (objectListeners) {
            Collection objCol = (Collection)objectListeners.get(l);
            if (objCol == null) {
                objCol = new ArrayList();
                objectListeners.put(l, objCol);
            }
            objCol.addAll(ids);
        }
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            SubterraURI uri = (SubterraURI)iter.next();
            IDocumentStorage ds = getDocumentStorageForSubterraURI(uri);
            if (ds != null) {
                ds.addObjectPersistenceListener(l, Collections.singleton(uri));
            }
        }
    }
    
    /**
     * Removes the listener from the record and from every current storage, whether it was
     * registered for all objects or for specific ids.
     */
    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
        synchronized (objectListeners) {
            objectListeners.remove(l);
        }
        
        for (Iterator iter = getDocumentStorages().iterator(); iter.hasNext();) {
            IDocumentStorage ds = (IDocumentStorage)iter.next();
            ds.removeObjectPersistenceListener(l);
        }
    }
    
    /**
     * Forwards fromRevision unchanged to each storage in registration order. A
     * PersistenceException from one storage stops the storages after it.
     */
    public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
        for (Iterator iter = getDocumentStorages().iterator(); iter.hasNext();) {
            IDocumentStorage ds = (IDocumentStorage)iter.next();            
            ds.stuffObjectPersistenceListener(l, fromRevision);
        }
    }

    public void setPersistenceEngine(IPersistenceEngine engine) {
        this.engine = engine;
    }

    @Override
    public IDocumentLayouter getDocumentLayouter() {
        return docLayouter;
    }

    @Override
    public void addDocumentStorage(IDocumentStorage ds) {
        synchronized (docStorLock) {
            if (docStorCol.contains(ds)) {
                throw new IllegalArgumentException("document storage "+ds+" already added");
            }
            docStorCol.add(ds);

            Collection c = (Collection)docStorMap.get(ds.getContextId());
            if (c == null) {
                c = new ArrayList();
                docStorMap.put(ds.getContextId(), c);
            }
            c.add(ds);
        }
        ds.setDocumentPersistenceModule(this);
        
        for (Iterator iter = getObjectListeners().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            IObjectPersistenceListener l = (IObjectPersistenceListener)entry.getKey();
            Collection col = (Collection)entry.getValue();
            if (col.isEmpty()) {
                ds.addObjectPersistenceListener(l);
            }
            else {
                ds.addObjectPersistenceListener(l, col);
            }
        }
    }
    
    @Override
    public void removeDocumentStorage(IDocumentStorage ds) {
        synchronized (docStorLock) {
            if (!docStorCol.contains(ds)) {
                throw new IllegalArgumentException("document storage "+ds+" is not registered");
            }
            docStorCol.remove(ds);
            
            Collection c = (Collection)docStorMap.get(ds.getContextId());
            if (c != null) {
                c.remove(ds);
                if (c.isEmpty()) {
                    docStorMap.remove(ds.getContextId());
                }
            }            
        }
        for (Iterator iter = getObjectListeners().keySet().iterator(); iter.hasNext();) {
            IObjectPersistenceListener l = (IObjectPersistenceListener)iter.next();
            ds.removeObjectPersistenceListener(l);
        }
        ds.setDocumentPersistenceModule(null);
    }


    /**
     * Does nothing with either value of cleanInit.
     */
    public void initModule(boolean cleanInit) {
    }


// IDisposable
    
    @Override
    public void dispose() {
        // Every disposable storage is given a chance to dispose, even after another one fails.
        // Only the first RuntimeException is rethrown, once all storages have been tried; later
        // ones are only logged.
        RuntimeException firstEx = null;
        for (Iterator iter = getDocumentStorages().iterator(); iter.hasNext();) {
            IDocumentStorage ds = (IDocumentStorage)iter.next();
            if (ds instanceof IDisposable) {
                IDisposable disres = (IDisposable)ds;
                try {
                    disres.dispose();
                }
                catch (RuntimeException e) {
                    if (firstEx == null) {
                        firstEx = e;
                    }
                    Logger.getLogger(this).error("Error during dispose of document storage "+ds, e);
                }
            }
        }
        if (firstEx != null) {
            throw firstEx;
        }
    }


    /**
     * The revision is stripped so that all primary locations of the object are listed. When the
     * URI named a revision, only locations at or below it are kept. For example, with requested
     * revision "5" and locations at "3", "5" and "7", meta URIs are returned for "3" and "5".
     */
    public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException {
        IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
        String revision = id.getLocalId().getRevision();
        if (revision != null) {
            id = id.setLocalId(id.getLocalId().removeRevision());
        }
        IDocumentStorage ds = getDocumentStorageForObjectIdWithException(id);
        Collection locs = ds.getPrimaryObjectLocations(id.getLocalId());
        Collection ret = new ArrayList(locs.size());
        for (Iterator iter = locs.iterator(); iter.hasNext();) {
            ILocation loc = (ILocation)iter.next();
            String rev = loc.getRevision();
            if (revision == null || compareRevs(revision,rev) >= 0) {
                IObjectId revId = ObjectId.getCrossContextObjectId(id.getContextId(), id.getLocalId().setRevision(rev));
                IObjectId metaId = RevisionMetaObjectHelper.getRevisionMetaObjectIdForObjectId(revId);
                SubterraURI metaURI = engine.getObjectResolver().getSubterraURIForObjectId(metaId);
                ret.add(metaURI);
            }
        }
        return Collections.unmodifiableCollection(ret);
    }

    @Nullable
    public List<HistoryRevision> getHistoryRevisions(@NotNull SubterraURI uri) {
        IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
        String revision = id.getLocalId().getRevision();
        if (revision != null) {
            id = id.setLocalId(id.getLocalId().removeRevision());
        }
        IDocumentStorage documentStorage = getDocumentStorageForObjectId(id);
        if (documentStorage == null) {
            return null;
        }

        return documentStorage.getHistoryRevisions(id.getLocalId());
    }

    /**
     * Compares revisions numerically, not as strings: "12" against "9" gives 3, so "12" counts as
     * later. A revision that is not a decimal integer makes parseInt throw NumberFormatException.
     */
    private int compareRevs(String rev1, String rev2) {
        return Integer.parseInt(rev1)-Integer.parseInt(rev2);
    }
    
    
// Object
    @Override
    public String toString() {
        return "DocumentPersistenceModule["+
            "docFactory="+docFactory+
            ", docLayouter="+docLayouter+
            ", docStorCol="+docStorCol+
            "]";
    }

    @Override
    public Collection getDocumentStorages() {
        synchronized (docStorLock) {
            return Collections.unmodifiableCollection(new ArrayList(docStorCol));
        }
    }

    public void saveState() throws PersistenceException {
        // do nothing
    }
    
    /**
     * A revision meta id is checked against the storage of its base object, through
     * getDocumentStorageForObjectId.
     */
    public boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean skipGaps) {
        IDocumentStorage ds = getDocumentStorageForObjectId(id);
        return ds.internalCheckNewObjectId(id.getLocalId(), skipGaps);
    }
}
