/*
 * Keeps a map between the document files of one context in a file storage and the objects each
 * file holds, and serves reads and writes of those documents. File change notifications go through
 * a buffering wrapper into fileListener. It updates the object maps and the promotion log, then
 * collects created, removed, modified and inaccessible ids per thread in DelayedEvents until
 * revisionAdded sends them to the registered listeners. Reads and writes inside a transaction go
 * through a per-thread TxInfo, which overlays the object maps and caches parsed documents.
 * Promotions recorded in a transaction reach the maps only on commit. setDocumentPersistenceModule
 * must run before reinit and the other methods, because they use module and context.
 */
package com.cydevia.subterra.persistence.document;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.LazyInputStream;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.AsyncIndexersContext;
import com.cydevia.subterra.index.DoNotFillDateFieldsContext;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;
import com.cydevia.subterra.index.impl.ParallelRefreshContext;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceListenerEx;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.auth.AccessDeniedException;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextChangesListener;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.internal.AbstractObjectMaps;
import com.cydevia.subterra.persistence.document.internal.IObjectMaps;
import com.cydevia.subterra.persistence.document.internal.LocationsHistoryCache;
import com.cydevia.subterra.persistence.document.internal.ObjectMapsInMemory;
import com.cydevia.subterra.persistence.document.internal.ObjectMapsOnDisk;
import com.cydevia.subterra.persistence.file.BufferingFileChangesListener;
import com.cydevia.subterra.persistence.file.IExtendedFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default document storage implementation that can be reused for various
 * document storage kinds.
 */
public class DocumentStorage implements IDocumentStorage, IDisposable {
    /**
     * Chooses the in-memory or the on-disk object maps implementation from a platform
     * configuration flag. The same choice serves the location lookups, so a storage and its rename
     * lookups use the same kind of maps. The two local-id helpers delegate to AbstractObjectMaps
     * whichever kind is chosen.
     */
    private static class DocumentStorageObjectMapsManager {
        /**
         * Read once, when the class is initialized, so all storages created in this JVM share one
         * choice.
         */
        private static boolean inMemory
                = Configuration.getInstance().platform().useInMemoryObjectMaps();

        @NotNull
        public ILocation getCurrentLocation(@NotNull ILocation loc) {
            if (inMemory) {
                return ObjectMapsInMemory.getCurrentLocation(loc);
            }
            else {
                return ObjectMapsOnDisk.getCurrentLocation(loc);
            }
        }

        /**
         * The in-memory variant also receives the normalized context id string; the on-disk
         * variant is built from the directories, the revision comparator and the storage alone.
         */
        @NotNull
        public IObjectMaps createObjectMaps(@NotNull IPersistenceEngine engine, @NotNull IContextId contextId, @NotNull File promotionLogDir, @NotNull File objectMapsDir, @NotNull IDocumentStorage documentStorage) {
            if (inMemory) {
                return new ObjectMapsInMemory(objectMapsDir, promotionLogDir,
                        engine.getFileStorage().getRevisionComparator(), documentStorage, contextId.toNormalizedString());
            }
            else {
                return new ObjectMapsOnDisk(objectMapsDir, promotionLogDir,
                        engine.getFileStorage().getRevisionComparator(), documentStorage);
            }
        }

        @Nullable
        public ILocalId getLocalIdFromWikiLocation(@NotNull ILocation loc) {
            return AbstractObjectMaps.getLocalIdFromWikiLocation(loc);
        }

        @Nullable
        public ILocalId getLocalIdFromModuleLocation(@NotNull ILocation loc) {
            return AbstractObjectMaps.getLocalIdFromModuleLocation(loc);
        }
    }

    @NotNull
    private static final Logger log = Logger.getLogger(DocumentStorage.class);


    /**
     * Can be switched off by system property
     * com.cydevia.persistence.fixReadingOfLastDocumentRevision.
     */
    private static boolean fixDPP91525 = Boolean.valueOf(System.getProperty("com.cydevia.persistence.fixReadingOfLastDocumentRevision", "true"));

    @NotNull
    private static final String DOCUMENT_WORKFLOW_SIGNATURE_PROTO = "DocumentWorkflowSignature";

    /**
     * Prototypes whose objects can hold a parentComment reference; when such an object is written,
     * updateContainerForModification invalidates the parent comment in the caches.
     */
    @NotNull
    private static final Collection<String> COMMENT_PROTOS =
            Arrays.asList("Comment", "ModuleComment", "TestRunComment");

    /**
     * Minimum size of the transactional document cache.
     */
    private static final int UDP857_TX_CACHE_WORKAROUND_MIN_SIZE = 10000;

    /**
     * Set by setDocumentPersistenceModule and reset to null on uninstall; most methods dereference
     * it, so they only work while a module is installed.
     */
    private IDocumentPersistenceModule module;

    private final IContextId contextId;

    private static final DocumentStorageObjectMapsManager OBJECT_MAPS_MANAGER = new DocumentStorageObjectMapsManager();

    /**
     * The constructor wraps the supplied invalidator: the wrapper receives local ids, turns each
     * into a SubterraURI for this context and forwards the set.
     */
    public interface ICachesInvalidator {
        void invalidateInCaches(Collection ids, boolean addWIsSublocs);
    }

    /**
     * Supplies the size of the per-transaction document cache; a null strategy in the constructor
     * means a size of 0 before the minimum is applied.
     */
    public interface ICachingStrategy {
        /**
         * @return the maximum number of document cached by and associated with
         * the transaction; see txInfoThreadLocal, locationObjMap;
         * values lower than the minimum size are raised to it.
         */
        public int getTransactionalDocumentCacheSize();
    }

    /**
     * Resolves a location through the object maps' record of renames.
     * getPrimaryObjectLocationWithNull treats a result equal to the input as no known rename.
     */
    public static ILocation getCurrentLocation(ILocation loc) {
        return OBJECT_MAPS_MANAGER.getCurrentLocation(loc);
    }

    /**
     * For example "spec/workitems" counts as a folder and "spec/doc.xml" does not;
     * updateForModification passes this to objMaps.removeLocation without a file storage round
     * trip.
     */
    private static boolean isFolderQND(ILocation loc) {
        //quick check without asking the file storage: anything not ending with .xml is taken as a folder
        return !loc.getLastComponent().endsWith(".xml");
    }

    /**
     * TxInfo.getCurrentRevision asks the file storage for the last changed revision of these three
     * file names instead of using the cached repository revision.
     */
    private static boolean isModuleOrWikiPage(ILocation loc) {
        if (loc.getLastComponent().equals("module.xml") || loc.getLastComponent().equals("document.xml")
                || loc.getLastComponent().equals("page.xml")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @param engine                  the persistence engine which is based on the storage
     * @param contextId               the id of the context managed by the storage
     * @param locations               colllection of {@link ILocation} elements (document storage
     *                                locations within the context)
     * @param idgen                   the id generator (specific for the storage)
     * @param promotionLogDir         the promotion log directory
     * @param ignoreLoadErrors        ignore the promotion log load errors
     * @param readOnly                {@code true} if the storage is read-only
     * @param objectMapsDir
     * @param cachingStrategy          a {@link ICachingStrategy} implementation
     *                                or {@code null} for the default cache size
     * @param invalidator
     * @throws PersistenceException   when a permanent promotion log error occurs
     * @throws IllegalArgumentException when an argument is incorrect
     */
    public DocumentStorage(IPersistenceEngine engine, IContextId contextId,
            Collection locations, IIdGenerator idgen, File promotionLogDir,
            File objectMapsDir, boolean ignoreLoadErrors, boolean readOnly,
            ICachingStrategy cachingStrategy,
            ICachesInvalidator invalidator)
            throws PersistenceException {
        super();
        // All arguments are checked before any field is set, so a rejected argument leaves no
        // object maps created and no promotion log loaded.
        if (contextId == null) {
            throw new IllegalArgumentException("contextId is null");
        }
        if (idgen == null) {
            throw new IllegalArgumentException("idgen is null");
        }
        if (locations == null) {
            throw new IllegalArgumentException("locations is null");
        }
        if (locations.isEmpty()) {
            throw new IllegalArgumentException("locations is empty");
        }
        if (promotionLogDir == null) {
            throw new IllegalArgumentException("promotionLogDir is null");
        }
        this.contextId = contextId;
        this.locations = locations;
        this.idgen = idgen;
        this.readOnly = readOnly;
        // A missing strategy reports 0, which the minimum below raises.
        if (cachingStrategy == null) {
            cachingStrategy = new ICachingStrategy() {
                @Override
                public int getTransactionalDocumentCacheSize() {
                    return 0;
                }
            };
        }
        // Inside the anonymous class, invalidator names the constructor parameter, which hides the
        // field, so the wrapper forwards to the caller's invalidator. The LinkedHashSet keeps the
        // input order and drops ids that map to the same URI. The resolver comes through the
        // module, so the wrapper works only after setDocumentPersistenceModule.
        this.invalidator = new ICachesInvalidator() {
            @Override
            public void invalidateInCaches(Collection ids, boolean addWIsSublocs) {
                IObjectResolver resolver = getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
                Set<SubterraURI> uris = new LinkedHashSet<>(ids.size());
                for (Iterator i = ids.iterator(); i.hasNext(); ) {
                    ILocalId localId = (ILocalId) i.next();
                    uris.add(resolver.getSubterraURIForObjectId(DocumentStorage.this.contextId, localId));
                }
                invalidator.invalidateInCaches(uris, addWIsSublocs);
            }
        };
        // Sizes below the minimum are raised: a strategy returning 0 gives 10000, while 25000
        // stays 25000.
        transactionalDocumentCacheSize = cachingStrategy.getTransactionalDocumentCacheSize() < UDP857_TX_CACHE_WORKAROUND_MIN_SIZE
                ? UDP857_TX_CACHE_WORKAROUND_MIN_SIZE : cachingStrategy.getTransactionalDocumentCacheSize();
        // With the minimum applied the size is at least 10000, so this flag is true for any
        // strategy.
        useTransactionalDocumentCache = transactionalDocumentCacheSize > 0;

        // The maps get this storage as documentStorage, and loadInternalState then reads the
        // promotion log. With ignoreLoadErrors true, a broken log clears the maps instead of
        // failing the constructor.
        objMaps = createObjectMaps(engine, contextId, promotionLogDir, objectMapsDir);

        loadInternalState(ignoreLoadErrors);

        if (log.isDebugEnabled()) {
            log.debug("DocumentStorage: this=" + this);
        }
    }

    @NotNull
    private IObjectMaps createObjectMaps(@NotNull IPersistenceEngine engine, @NotNull IContextId contextId, @NotNull File promotionLogDir, @NotNull File objectMapsDir) {
        return OBJECT_MAPS_MANAGER.createObjectMaps(engine, contextId, promotionLogDir, objectMapsDir, this);
    }

    /**
     * Guards context, which follows context moves through contextListener and is null while no
     * module is installed.
     */
    private Object contextLock = new Object();
    private IContext /* @GuardedBy("contextLock") */ context = null;
    private final IIdGenerator idgen;
    private final Collection locations;
    /**
     * When true, deleteDocument, moveDocument, fixupDocument and writeDocument throw
     * AccessDeniedException; reads and file notifications still work.
     */
    private final boolean readOnly;

    /**
     * 0 == no auto-promote
     * 1 == auto-promote
     * 2 == auto-promote-if-valid
     */
    private volatile int autoPromotion = AUTOPROMOTION_OFF;

    /**
     * TxInfo usage.
     */
    private final ThreadLocal txInfoThreadLocal = new ThreadLocal();

    /**
     * TxInfo usage.
     */
    private final ThreadLocal txInfoReadOnlyThreadLocal = new ThreadLocal();

    /**
     * Persistent maps of locations, ids, promotions and revisions; callers that need a consistent
     * view wrap their work in runLockedR or runLockedRW.
     */
    private final IObjectMaps objMaps;
    private final boolean useTransactionalDocumentCache;
    private final int transactionalDocumentCacheSize;
    /**
     * True only while reinit rebuilds from empty maps; updateContainerForModification then skips
     * cache invalidation and container events for modules and comments.
     */
    private boolean reindex = false;
    private final ICachesInvalidator invalidator;

    /**
     * Per-thread overlay of the changes a transaction made, which readers check before objMaps,
     * plus a cache of parsed documents keyed by relative location. A writable instance lives as
     * long as an active transaction; a read-only one lives for a DisposableContext, or for one
     * call outside it. The UUID gives each cache a distinct name.
     */
    private class TxInfo {
        /**
         * Local id -> location, as changed in the transaction.
         */
        public Map primaryObjMap =  new HashMap();
        /**
         * Location -> contained local ids, as changed in the transaction.
         */
        public Map locationObjMap = new HashMap();
        /**
         * Relative location without revision to promoted revision; applied to objMaps only when
         * the transaction commits.
         */
        public Map promotions = new HashMap();
        /**
         * Relative location to the document format last written in the transaction;
         * getDocumentFormatForLocation reads it before objMaps.
         */
        public Map formats = new HashMap();
        public final SimpleCache /*<ILocation (relative),IDocument>*/ docCache;
        /**
         * Remembers the first revision read per repository, so all non-module, non-wiki-page reads
         * in one TxInfo see the same repository revision.
         */
        private final Map<String, String> repName2currentRevision = new HashMap<String, String>();

        /**
         * Read-only instances pass true, which is handed to SimpleCache as 1; writable ones pass
         * 0.
         */
        public TxInfo(boolean useSoftReferences) {
            if (useTransactionalDocumentCache) {
                docCache = new SimpleCache("DocumentStorage.TxInfo." + getContextId().toNormalizedString() + "." + UUID.nextUUID(),
                        transactionalDocumentCacheSize, null,
                        useSoftReferences ? 1 : 0);
            } else {
                docCache = null;
            }
        }

        /**
         * Returns the current revision
         * @param loc a location (usually with removed revision)
         * @param stor a file storage
         * @return current revision or {@code null}
         */
        public String getCurrentRevision(ILocation loc, IFileStorage stor) throws PersistenceException {
            // Example: the first read of "a/x.xml" in repository R fetches R's current revision,
            // say "50"; a later read of "b/y.xml" in R returns "50" from the map even if R has
            // moved on. Module, document and page files bypass the map.
            if (isModuleOrWikiPage(loc)) {
                //no caching for module and wiki page files
                return stor.getLastChangedRevision(loc);
            } else {
                String repName = loc.getRepositoryName();
                String rev = repName2currentRevision.get(repName);
                if (rev == null) {
                    rev = stor.getCurrentRevision(loc);
                    repName2currentRevision.put(repName, rev);
                }
                return rev;
            }
        }

        /**
         * Sets the current revision for a given repository.
         * @param repoName a repository name
         * @param revision a revision
         */
        public void setCurrentRevision(String repoName, String revision) {
            repName2currentRevision.put(repoName, revision);
        }

        /**
         * Returns a current revision for a given repository name.
         * @param repoName a repository name
         * @return a current revision or null
         */
        public String getCurrentRevision(String repoName) {
            return repName2currentRevision.get(repoName);
        }

        /**
         * repName2currentRevision is not cleared, so a reused read-only TxInfo keeps the
         * repository revisions it saw earlier.
         */
        public void clear() {
            primaryObjMap.clear();
            locationObjMap.clear();
            promotions.clear();
            formats.clear();
            if (docCache != null) {
                docCache.purge();//make sure nothing's in the cache
            }
        }
    }

    /**
     * Transaction touching.
     * @return current transaction or {@code null} if there is no
     * current transaction
     */
    private Transaction getTransaction() {
        // Goes through the installed module, so it needs setDocumentPersistenceModule to have run.
        return getDocumentPersistenceModule().getPersistenceEngine().getTransactionProvider().getTransaction();
    }

    /**
     * Used only for transaction mgmt.
     * @param readOnlyTx
     * @return thread local {@link TxInfo} instance
     * @throws IllegalStateException when there is no transaction
     */
    private TxInfo getTxInfo(boolean readOnlyTx) {
        // A TxInfo stored for this thread may outlive its transaction when afterCompletion did not
        // reach this thread, so its status is checked first.
        TxInfo txInfo = (TxInfo) txInfoThreadLocal.get();
        boolean terminated = false;
        if (txInfo != null) //optimization
        {
            int status = Status.STATUS_UNKNOWN;
            try {
                Transaction tx = getTransaction();
                if (tx != null) {
                    status = tx.getStatus();
                }
            }
            catch (Exception e) {
                throw (IllegalStateException) new IllegalStateException("Invalid transaction").initCause(e);
            }
            // The transaction is no longer active: the commit handling runs now, applying recorded
            // promotions and saving the maps, and removes the thread local. terminated stops this
            // call from starting a new TxInfo for the same ended transaction.
            if (status != Status.STATUS_ACTIVE) {
                txSynchronization.afterCompletion(Status.STATUS_COMMITTED);
                terminated = true;
                txInfo = null; //unnecessary but cleaner code
            }
        }
        // The first call inside an active transaction creates the writable TxInfo and registers
        // the shared synchronization, so commit handling runs once for that transaction.
        if (txInfo == null && !terminated) {
            try {
                Transaction tx = getTransaction();
                if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE) {
                    txInfo = new TxInfo(false);
                    txInfoThreadLocal.set(txInfo);
                    tx.registerSynchronization(txSynchronization);
                }
            }
            catch (Exception e) {
                txInfoThreadLocal.remove(); //just to be sure
                throw (IllegalStateException) new IllegalStateException("Invalid transaction").initCause(e);
            }
        }
        // No active transaction: a writable request fails. A read-only request reuses the
        // DisposableContext's TxInfo, or gets a fresh one that is not kept when no such context is
        // open, so nothing is carried between calls.
        if (txInfo == null) {
            if (!readOnlyTx) {
                throw new IllegalStateException("Transaction required");
            }
            else {
                txInfo = (TxInfo) txInfoReadOnlyThreadLocal.get();
                if (txInfo == null) {
                    txInfo = new TxInfo(true);
                    if (DisposableContext.isIn()) {
                        txInfoReadOnlyThreadLocal.set(txInfo);
                        DisposableContext.register(txInfoReadOnlyThreadLocalDisposable);
                    }
                } else {
                    // A reused read-only TxInfo is emptied on every call, so each read starts
                    // without overlay entries or cached documents.
                    txInfo.clear();
                }
            }
        }
        return txInfo;
    }

    private TxInfo getReadOnlyTxInfo() {
        return getTxInfo(true);
    }

    private TxInfo getWritableTxInfo() {
        return getTxInfo(false);
    }

    /**
     * One instance serves every transaction of this storage. On commit, the promotions are applied
     * and the maps saved. On any other status, the thread's ChangedByCydevia record is discarded.
     * The thread local is removed in every case.
     */
    private final Synchronization txSynchronization = new Synchronization() {
        @Override
        public void beforeCompletion() {
            //empty
        }

        @Override
        public void afterCompletion(int status) {
            try {
                if (status == Status.STATUS_COMMITTED) {
                    // Once per transaction: a second call finds the thread local removed.
                    if (txInfoThreadLocal.get() != null) {
                        // Runs before saveIfNeeded so the promotions recorded in the transaction
                        // are part of what is saved.
                        fixLastPromotedFromTX();

                        try {
                            objMaps.saveIfNeeded();
                        } catch (IOException iox) {
                            log.error("Promotion log error", iox);
                        }
                    }
                } else {
                    changedByCydevia.get().dispose();
                }
            } finally {
                txInfoThreadLocal.remove();
            }
        }
    };

    /**
     * Simply removes thread-local,
     */
    private final IDisposable txInfoReadOnlyThreadLocalDisposable = new IDisposable() {
        @Override
        public void dispose() {
            // Registered with DisposableContext when the read-only TxInfo is stored, so the TxInfo
            // goes away when that context ends.
            txInfoReadOnlyThreadLocal.remove();
        }
    };

    /**
     * The promotion is keyed by the location without revision, so a second promotion of the same
     * file in one transaction replaces the first. Needs an active transaction, as
     * getWritableTxInfo throws otherwise.
     */
    private void setLastPromoted(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        String revision = loc.getRevision();

        if (revision == null) {
            throw new IllegalArgumentException("location " + loc + " has no revision");
        }
        loc = loc.removeRevision();
        getWritableTxInfo().promotions.put(loc, revision);
    }

    /**
     * Called only from afterCompletion while the thread local still holds the TxInfo. The
     * promotions are applied under the write lock, so readers of objMaps see either none or all of
     * them.
     */
    void fixLastPromotedFromTX() {
        // The transaction is no longer active here, so getTxInfo would not return its TxInfo.
        final TxInfo txInfo = (TxInfo) txInfoThreadLocal.get();

        if (!txInfo.promotions.isEmpty()) {
            objMaps.runLockedRW(new RunnableWEx() {
                @Override
                public Object runWEx() {
                    //Just process all promotions of this TX
                    for (Iterator iter = txInfo.promotions.entrySet().iterator();
                            iter.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iter.next();

                        ILocation loc = (ILocation) entry.getKey();
                        String revision = (String) entry.getValue();

                        objMaps.setLastPromoted(loc.setRevision(revision));
                    }
                    return null;
                }
            }
            );
        }
    }

    @Override
    public String getLastPromotedRevision(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (loc.getRevision() != null) {
            throw new IllegalArgumentException("location " + loc + " has revision");
        }

        String promoted = (String) getReadOnlyTxInfo().promotions.get(loc);
        if (promoted == null) {
            promoted = objMaps.getLastPromoted(loc);
        }
        return promoted;
    }

    /**
     * File listener - also uses promotion, but does not check it itself.
     */
    private void removePromotion(ILocation loc) {
        // Only the promotion log entry is removed; the object ids of the location are handled by
        // updateForRemoval.
        objMaps.removeLocationInPromotionLog(loc);
    }

    /**
     * File listener - also uses promotion, but does not check it itself.
     *
     * @param docStream a restartable stream
     */
    private void handleAutoPromotion(ILocation loc, RestartableInputStream docStream) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("handleAutoPromotion: loc=" + loc);
        }
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (loc.getRevision() == null) {
            throw new IllegalArgumentException("location " + loc
                    + " does not have revision");
        }

        if (autoPromotion == AUTOPROMOTION_OFF) {
            return;
        }
        ILocation absLoc = absolutizeLocation(loc);

        try {
            if (!module.getDocumentFactory().isMyDocument(this, absLoc, docStream)) {
                if (log.isDebugEnabled()) {
                    log.debug("handleAutoPromotion: alien document: absLoc=" + absLoc);
                }
                return;
            }
        } catch (PersistenceException pe) {
            // An unreadable folder is silently skipped; for a file the exception reaches the
            // caller, which logs it.
            if (!isFolder(loc)) {
                throw pe; //else the folder we ignore
            }
            return;
        }

        // In ON mode the revision is promoted without parsing; in validation mode it is promoted
        // only when it parses as a valid structured document.
        if (autoPromotion == AUTOPROMOTION_ON) {
            objMaps.setLastPromoted(loc);
        } else if (autoPromotion == AUTOPROMOTION_WITH_VALIDATION) {
            boolean isValid = false;

            //Parse the document and test validity
            IDocument doc = readDocument(loc, docStream);
            // readDocument also puts the parsed document into the transactional cache, so the
            // following update may reuse it.
            if (doc instanceof IStructuredDocument) {
                IStructuredDocument sdoc = (IStructuredDocument) doc;
                if (!sdoc.isInvalid()) {
                    isValid = true;
                }
            }
            if (isValid) {
                objMaps.setLastPromoted(loc);
            } else {
                log.debug("Auto-promoted resource " + loc + " is invalid");
            }
        }
    }

    /**
     * Needs no lock, because it only resolves ids. The result keeps the input order and any
     * duplicates.
     */
    private Collection convertLocalIdsToSubterraURIs(Collection localIds) {
        if (localIds == null) {
            throw new IllegalArgumentException("localIds is null");
        }
        Collection uris = new ArrayList(localIds.size());

        for (Iterator iter = localIds.iterator(); iter.hasNext(); ) {
            ILocalId localId = (ILocalId) iter.next();

            IObjectId objId = ObjectId.getCrossContextObjectId(contextId, localId);
            SubterraURI uri = module.getPersistenceEngine().getObjectResolver().getSubterraURIForObjectId(objId);

            uris.add(uri);
        }

        return uris;
    }

    /**
     * Returns URIs of the containers of the given ids, under the maps' read lock. Ids without a
     * container are skipped, and with ignoreMissing so are containers that no longer have a
     * primary location, so no event names a deleted container.
     */
    private Collection convertContainerIdsToSubterraURIs(final Collection localIds, final boolean ignoreMissing) {
        if (localIds == null) {
            throw new IllegalArgumentException("localIds is null");
        }

        return (Collection) objMaps.runLockedR(new RunnableWEx() {
            @Override
            public Object runWEx() throws Exception {
                Collection uris = new ArrayList(localIds.size());

                for (Iterator iter = localIds.iterator(); iter.hasNext(); ) {
                    ILocalId localId = (ILocalId) iter.next();

                    ILocalId containerId = localId.getContainerId();

                    if (containerId == null) {
                        continue;
                    }
                    if (ignoreMissing && objMaps.getPrimaryObjectLocation(containerId) == null) {
                        continue;
                    }

                    IObjectId objId = ObjectId.getCrossContextObjectId(contextId, containerId);
                    SubterraURI uri = module.getPersistenceEngine().getObjectResolver().getSubterraURIForObjectId(objId);

                    uris.add(uri);
                }

                return uris;
            }
        });
    }

    /**
     * Collects ids per thread between file notifications and revisionAdded. The sets drop
     * duplicates when several files of one revision touch the same object.
     */
    private final class DelayedEvents {
        private Collection removedIds = new HashSet();
        private Collection createdIds = new HashSet();
        private Collection modifiedIds = new HashSet();
        private Collection notAccessibleIds = new HashSet();

        //ignore WikiPages contained in Plans and TestRuns
        private Collection filter(Collection ids) {
            List filtered = new ArrayList(ids.size());
            for (Iterator i = ids.iterator(); i.hasNext(); ) {
                ILocalId lid = (ILocalId) i.next();
                ILocalId cid = lid.getContainerId();
                boolean isWikiPageInsidePlanOrTestRun = "WikiPage".equals(lid.getPrototypeName())
                        && cid != null
                        && ("Plan".equals(cid.getPrototypeName()) || "TestRun".equals(cid.getPrototypeName()));
                if (!isWikiPageInsidePlanOrTestRun) {
                    filtered.add(lid);
                }
            }
            return filtered;
        }

        public void addRemovedIds(Collection ids) {
            removedIds.addAll(filter(ids));
        }

        public void addCreatedIds(Collection ids) {
            createdIds.addAll(filter(ids));
        }

        public void addModifiedIds(Collection ids) {
            modifiedIds.addAll(filter(ids));
        }

        public void addNotAccessibleIds(Collection ids) {
            notAccessibleIds.addAll(filter(ids));
        }

        /**
         * The AsyncIndexersContext stays open while all events of the revision are sent.
         * SneakyThrows lets a checked exception from closing it pass without being declared.
         */
        @SneakyThrows
        public void sendEvents(String revision) {
            try (AsyncIndexersContext delayedContext = new AsyncIndexersContext()) {
                sendEventsImpl(revision);
            }
        }

        /**
         * Events go out as removal, creation, modification and then inaccessibility. Each kind
         * goes only to listeners interested in at least one of its URIs, and revisionStart reaches
         * each such listener once.
         */
        private void sendEventsImpl(String revision) {
            final RevisionStartHandler revisionStartHandler = new RevisionStartHandler(revision);
            final Set touchedListeners = new LinkedHashSet();

            Set removedUris = new HashSet(convertLocalIdsToSubterraURIs(removedIds));
            Set createdUris = new HashSet(convertLocalIdsToSubterraURIs(createdIds));
            Set modifiedUris = new HashSet(convertLocalIdsToSubterraURIs(modifiedIds));
            // Containers of removed and created objects are reported as modified. Example:
            // removing WorkItem A inside Module M yields a removal event for A and a modification
            // event for M, if M still has a location.
            modifiedUris.addAll(convertContainerIdsToSubterraURIs(removedIds, true));
            modifiedUris.addAll(convertContainerIdsToSubterraURIs(createdIds, true));
            Set naUris = new HashSet(convertLocalIdsToSubterraURIs(notAccessibleIds));

            if (!removedUris.isEmpty()) {
                touchedListeners.addAll(fireObjectRemoval(removedUris, revision, null, revisionStartHandler));
            }
            if (!createdUris.isEmpty()) {
                touchedListeners.addAll(fireObjectCreation(createdUris, revision, null, revisionStartHandler));
            }
            if (!modifiedUris.isEmpty()) {
                touchedListeners.addAll(fireObjectModification(modifiedUris, revision, null, revisionStartHandler));
            }
            if (!naUris.isEmpty()) {
                touchedListeners.addAll(fireObjectInaccessibility(naUris, revision, null, revisionStartHandler));
            }

            // Keeps registration order while limiting revisionEnd to listeners that received at
            // least one event of this revision.
            Set<IObjectPersistenceListener> touchedListenersList = getListeners();
            touchedListenersList.retainAll(touchedListeners);
            fireRevisionEnd(revision, touchedListenersList);
        }
    }

    /**
     * This class prevents from sending unnecessary 'revisionStart' events to every of the listeners
     * provided that 'objectPersistenceListener' instances is only requested to handle this event
     * if they have at least one event belonging to the same revision.
     * (for future new revision the instance of this class should be recreated)
     */
    private static class RevisionStartHandler {
        @NotNull
        private final String revision;
        @NotNull
        private final Collection<IObjectPersistenceListener> handledListeners;

        public RevisionStartHandler(@NotNull String revision) {
            handledListeners = new ArrayList<>();
            this.revision = revision;
        }

        /**
         * Each listener gets revisionStart before its first event of the revision; later events
         * skip it. The lookup uses equals on a list, so it is linear in the number of listeners
         * handled.
         */
        public void fireRevisionStartIfNeeded(IObjectPersistenceListener listener) {
            if (!handledListeners.contains(listener)) {
                listener.revisionStart(revision);
                handledListeners.add(listener);
            }
        }
    }

    /**
     * Events collected per thread until the revision is added.
     */
    private final ThreadLocal delayedEvents = new ThreadLocal();

    /**
     * Creates the thread's collector lazily; sendDelayedEvents removes it again.
     */
    private DelayedEvents getDelayedEvents() {
        DelayedEvents events = (DelayedEvents) delayedEvents.get();

        if (events == null) {
            events = new DelayedEvents();
            delayedEvents.set(events);
        }
        return events;
    }

    /**
     * The collector is removed before sending, so ids registered while events are being handled
     * start a new batch. During sending, the read-only TxInfo reports the new revision for this
     * context's cluster, and the old value is restored afterwards even if a listener throws.
     */
    private void sendDelayedEvents(String revision) {
        DelayedEvents events = (DelayedEvents) delayedEvents.get();
        if (events != null) {
            delayedEvents.remove();

            TxInfo txInfo = getReadOnlyTxInfo();
            String repoName = contextId.getClusterName();
            String oldCurrentRevision = txInfo.getCurrentRevision(repoName);
            txInfo.setCurrentRevision(repoName, revision);
            try {
                events.sendEvents(revision);
            } finally {
                txInfo.setCurrentRevision(repoName, oldCurrentRevision);
            }
        }
    }

    private void registerDelayedEventForRemoval(Collection ids) {
        getDelayedEvents().addRemovedIds(ids);
    }

    private void registerDelayedEventForCreation(Collection ids) {
        getDelayedEvents().addCreatedIds(ids);
    }

    private void registerDelayedEventForModification(Collection ids) {
        getDelayedEvents().addModifiedIds(ids);
    }

    private void registerDelayedEventForInaccessibility(Collection ids) {
        getDelayedEvents().addNotAccessibleIds(ids);
    }

    /**
     * @param loc
     * @param movedTo
     * @throws PersistenceException
     */
    private void updateForRemoval(ILocation loc, ILocation movedTo) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("updateForRemoval: loc=" + loc);
        }

        // A move that changes the object id, such as a work item folder renamed to another id, is
        // handled as a plain removal, so listeners see a removal and not a modification.
        if (isMoveWithIdChange(loc, movedTo)) {
            movedTo = null;//i.e. act as the object is just removed
        }

        // Returns the primary ids that lost this location. With a target they are still alive and
        // are reported as modified, otherwise as removed.
        Collection changedPrimaryLocalIds = objMaps.removeLocation(loc, movedTo, false);
        if (!changedPrimaryLocalIds.isEmpty()) {
            if (movedTo == null)
            {
                registerDelayedEventForRemoval(changedPrimaryLocalIds);
            } else {
                registerDelayedEventForModification(changedPrimaryLocalIds);
            }
        }
        // removed is true only for a real removal, which makes the container update look for a
        // module file to refresh.
        updateContainerForModification(loc, movedTo == null, null, changedPrimaryLocalIds);
    }

    /**
     * Checks moved "to" location, if it contains an object with a new id
     * compared to from location.
     *
     * @param loc     from location
     * @param movedTo to location
     * @return true, if an object id has changed
     */
    private boolean isMoveWithIdChange(ILocation loc, ILocation movedTo) {
        // Without a target there is no move, so no id can change.
        if (movedTo == null)
            return false;

        // Module files: the module id is derived from the folder path, so a different module id
        // means a different object.
        ILocalId moduleIdFrom = OBJECT_MAPS_MANAGER.getLocalIdFromModuleLocation(loc);
        ILocalId moduleIdTo = OBJECT_MAPS_MANAGER.getLocalIdFromModuleLocation(movedTo);

        if (moduleIdFrom != null && moduleIdTo != null) {
            if (!moduleIdFrom.equals(moduleIdTo)) {
                return true;
            }
        }

        ILocalId wikiPageFrom = OBJECT_MAPS_MANAGER.getLocalIdFromWikiLocation(loc);
        ILocalId wikiPageTo = OBJECT_MAPS_MANAGER.getLocalIdFromWikiLocation(movedTo);

        if (wikiPageFrom != null && wikiPageTo != null) {
            if (!wikiPageFrom.equals(wikiPageTo)) {
                return true;
            }
        }

        String locLast = loc.getLastComponent();
        String movedToLast = movedTo.getLastComponent();

        // Comment files carry their id in the file name, for example "comment-1.xml" moved to
        // "comment-2.xml".
        String comment = "comment-";
        if (locLast.startsWith(comment) && movedToLast.startsWith(comment)) {
            if (!locLast.equals(movedToLast))
                return true;
        }
        String workitemxml = "workitem.xml";
        // Work item files share one file name, so the id is the parent folder:
        // ".../workitems/WI-1/workitem.xml" moved to ".../workitems/WI-2/workitem.xml" compares
        // "WI-1" with "WI-2" and returns true.
        if (workitemxml.equals(locLast) && workitemxml.equals(movedToLast)) {
            locLast = loc.getParentLocation().getLastComponent();
            movedToLast = movedTo.getParentLocation().getLastComponent();

            if (!locLast.equals(movedToLast)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param loc        location without revision
     * @param forcedLoad force load of the document
     * @param docStream  a restartable stream
     * @return document or {@code null} when no document/invalid document
     */
    private IStructuredDocument loadDocumentIfChanged(ILocation loc, boolean forcedLoad, InputStream docStream) throws PersistenceException {
        // Returns the parsed promoted revision only when it is newer than what the maps last
        // processed for this location, or when forcedLoad is set. It returns null when nothing was
        // ever promoted, when no reload is needed, or when the file has an unknown format.
        if (log.isDebugEnabled()) {
            log.debug("loadDocumentIfChanged: loc=" + loc + ", forcedLoad=" + forcedLoad);
        }
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (loc.getRevision() != null) {
            throw new IllegalArgumentException("location " + loc + " has revision");
        }

        final IFileStorage stor = module.getPersistenceEngine().getFileStorage();

        // Reads the promotion from objMaps directly, without the transaction overlay, since it
        // runs from file notifications.
        String promoted = objMaps.getLastPromoted(loc);

        if (log.isDebugEnabled()) {
            log.debug("loadDocumentIfChanged: promoted=" + promoted);
        }

        if (promoted == null) {
            return null; //no promoted version - no document
        }

        //Check whether reload is needed
        final ILocation _loc = loc;
        // Under the read lock the last processed revision is compared with the promoted one.
        // Example: last "45" and promoted "40" compare as 45 >= 40, so no reload; last "38" with
        // promoted "40" reloads. The returned this is only a non-null marker.
        Object o = objMaps.runLockedR(new RunnableWEx() {
            @Override
            public Object runWEx() {
                String oldRevision = objMaps.getLastRevision(_loc);

                if (log.isDebugEnabled()) {
                    log.debug("loadDocumentIfChanged: oldRevision=" + oldRevision);
                }

                if (!forcedLoad && oldRevision != null) {
                    //compare revisions
                    if (stor.compareRevisions(oldRevision, promoted) >= 0) {
                        return null; //reload probably not needed
                    } else {
                        return this;
                    }
                } else {
                    return this;
                }
            }
        }
        );

        if (o == null) {
            return null; //No reload needed
        }

        //New info -> reload
        loc = loc.setRevision(promoted); //load the promoted version

        IDocument doc;
        boolean isValid = false;
        try {
            doc = readDocument(loc, docStream);

            //Check if valid
            if (doc instanceof IStructuredDocument) {
                IStructuredDocument sdoc = (IStructuredDocument) doc;
                if (!sdoc.isInvalid()) {
                    isValid = true;
                }
            }
        } catch (UnknownDocumentFormatException ure) {
            log.debug("Alien document  " + loc, ure);
            return null;
        }

        // An invalid document fails the update unless auto-promotion is ON. In that mode it is
        // only logged and still returned; callers check isInvalid and skip it.
        if (!isValid) {
            if (autoPromotion != AUTOPROMOTION_ON) {
                throw new PersistenceException("Invalid promoted document " + loc);
            }
            //the warning uses the absolute path to make the document easy to find
            ILocation absLoc = absolutizeLocation(doc.getLocation());
            log.warn("Document on location " + absLoc.getLocationPath() + " (revision " + absLoc.getRevision() + ") is not valid");
        }

        if (log.isDebugEnabled()) {
            log.debug("loadDocumentIfChanged: doc=" + doc);
        }

        return (IStructuredDocument) doc;
    }

    /**
     * File listener only.
     *
     * @param loc      location with revision
     * @param movedFrom may be {@code null}
     * @param copy      when {@code true}, copied from {@code movedFrom} object
     * @param docStream  a restartable stream
     * @throws PersistenceException if some error occurs while getting last revision change info (from maps)
     */
    private void updateForCreation(ILocation loc, ILocation movedFrom, boolean copy, InputStream docStream) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("updateForCreation: loc=" + loc);
        }
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (loc.getRevision() == null) {
            throw new IllegalArgumentException("location " + loc
                    + " does not have revision");
        }

        // Only a promoted, changed and valid revision updates the maps; anything else leaves them
        // as they were.
        IStructuredDocument sdoc = loadDocumentIfChanged(loc.removeRevision(), false, docStream);
        if (sdoc == null) {
            return; //not created
        }

        if (sdoc.isInvalid()) {
            return; //ignore invalid document
        }

        ILocation absLoc = absolutizeLocation(loc);
        // The revision metadata is stored as a materializer that holds the absolute location; the
        // metadata itself is fetched from the file storage only when the property is read.
        Map props = Collections.singletonMap("revision-meta-data", new RevisionMetaDataPropertyMaterializer(absLoc));

        //all contained ids, not only the primary ones
        List containedObjectIds = sdoc.getContainedObjectIds(true);
        // Every contained id goes to the maps, and only the primary ids that are new are returned
        // for creation events.
        Collection addedPrimaryLocalIds = objMaps.addLocation(loc,
                movedFrom, containedObjectIds, sdoc.getDocumentFormat(), props);

        if (!addedPrimaryLocalIds.isEmpty()) {
            registerDelayedEventForCreation(addedPrimaryLocalIds);
        }
        // For a copy, contained ids that were not newly added already existed elsewhere, so they
        // are reported as modified. Example: contained {A, B, C}, newly added {C}, so {A, B} are
        // modified.
        if (copy) {
            Collection modifiedPrimaryLocalIds = new HashSet(containedObjectIds);
            modifiedPrimaryLocalIds.removeAll(addedPrimaryLocalIds);
            registerDelayedEventForModification(modifiedPrimaryLocalIds);
        }
        updateContainerForModification(loc, false, sdoc, containedObjectIds); //may send other events
    }

    /**
     * Collects every work item referenced from the tree of each top-level Module among the ids and
     * invalidates them in the caches. The invalidator is called even when nothing was collected.
     */
    private void updateModuleElementsForModification(IStructuredDocument sdoc, Collection containedObjectIds) throws UnknownObjectException {
        Set<ILocalId> toBeInvalidated = new LinkedHashSet<ILocalId>(containedObjectIds.size());
        IObjectResolver resolver = getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        for (Iterator i = containedObjectIds.iterator(); i.hasNext(); ) {
            ILocalId localId = (ILocalId) i.next();
            // Only modules without a container are expanded here; the document is asked for the
            // object without... the false flag is passed as is.
            if ("Module".equals(localId.getPrototypeName()) && localId.getContainerId() == null) {
                //the module changed, so the work items of its tree are invalidated in the caches
                IDataObject dao = sdoc.getContainedObject(localId, false);
                if (dao != null) {
                    Map root = (Map) dao.getValue("rootNode");
                    if (root != null) {
                        collectWIs(resolver, root, toBeInvalidated);
                    }
                }
            }
        }
        invalidator.invalidateInCaches(toBeInvalidated, false);
    }

    /**
     * Walks nodes depth-first: a node's "workItem" URI becomes a local id, then each Map in
     * "children" is visited. A node without children ends the recursion.
     */
    private void collectWIs(IObjectResolver resolver, Map node, Collection<ILocalId> ids) {
        SubterraURI wiuri = (SubterraURI) node.get("workItem");
        if (wiuri != null) {
            ids.add(resolver.getObjectIdForSubterraURI(wiuri).getLocalId());
        }
        Collection children = (Collection) node.get("children");
        if (children != null && !children.isEmpty()) {
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                collectWIs(resolver, (Map) i.next(), ids);
            }
        }
    }

    /**
     * Module id with a moduleFolder container if the module folder is not directly
     * in one of the modules directories, otherwise a plain Module id.
     * @param moduleFolderLocation
     * @return
     */
    @NotNull
    public ILocalId getModuleLocalIdForFolderLocation(@NotNull ILocation moduleFolderLocation) {
        ILocation mDirOld = CydeviaProperties.MODULES_DIR_OLD;
        ILocation mDirNew = CydeviaProperties.MODULES_DIR_NEW;

        // Example: for "<modules dir>/Design/Spec" the name is "Spec" and the parent "Design" is
        // not a modules directory, so the id is Module "Spec" in moduleFolder "Design". For
        // "<modules dir>/Spec" the id is plain Module "Spec".
        String moduleName = moduleFolderLocation.getLastComponent();
        moduleFolderLocation = moduleFolderLocation.getParentLocation();
        ILocalId moduleId;

        if (mDirOld.getLastComponent().equals(moduleFolderLocation.getLastComponent()) || mDirNew.getLastComponent().equals(moduleFolderLocation.getLastComponent())) {
                        moduleId = LocalId.getLocalId("Module", moduleName);
        } else {
            moduleId = LocalId.getLocalIdWithContainer("Module",
                    LocalId.getLocalId("moduleFolder", moduleFolderLocation.getLastComponent()), moduleName);
        }
        return moduleId;
    }

    /**
     * @param isCreate true - no existence test, false - also tests whether the location exists
     */
    public ILocalId getModuleLocalId(ILocation loc, boolean isCreate) {
        // The rename record is consulted only when an existing id is looked up and its location is
        // found neither in the maps nor in the file storage, that is, after a move.
        return getModuleOrWikiPageLocalId("Module", //NOI18N
                CydeviaProperties.MODULES_DIR_OLD, CydeviaProperties.MODULES_DIR_NEW, loc, false, !isCreate && !locExists(loc));
                                         // ^-- don't consider revision in loc, as loc may be the revision of new file
    }

    public ILocalId getWikiPageLocalId(ILocation loc, boolean isCreate) {
        return getModuleOrWikiPageLocalId("WikiPage", Location.getLocation("_wiki"), null, loc, false, !isCreate && !locExists(loc)); //NOI18N
                                                                             // ^-- don't consider revision in loc, as loc may be the revision of new file
    }

    public ILocalId getRichPageLocalId(ILocation loc, boolean isCreate) {
        // Rich pages have one root directory, so only RICHPAGE_DIR_NAME marks a page without a
        // space.
        return getModuleOrWikiPageLocalId("RichPage", CydeviaProperties.RICHPAGE_DIR_NAME, null, loc, false, !isCreate && !locExists(loc)); //NOI18N
    }

    /**
     * The maps are asked with the relative location, and only when they know no ids for it is the
     * file storage asked. A storage failure surfaces as RuntimeException.
     */
    private boolean locExists(ILocation loc) {
        //use ObjMaps first, as the file storage data may not be available yet
        Collection localIds = objMaps.getLocalIdsForLocation(relativizeLocation(loc));
        boolean exists = (localIds != null && !localIds.isEmpty());
        if (!exists) {
            try {
                exists = module.getPersistenceEngine().getFileStorage().exists(loc);
            }
            catch (PersistenceException pe) {
                throw new RuntimeException(pe);
            }
        }
        return exists;

    }

    public static ILocalId getModuleOrWikiPageLocalId(
            String proto,
            ILocation root1,
            ILocation root2,
            ILocation loc,
            boolean rev,
            boolean shouldUseRenameMap
    ) {
        // The revision is taken before a possible rename lookup and applied again when rev is set,
        // so a rename does not lose it.
        String locRevision = loc.getRevision();
        ILocation current = shouldUseRenameMap ? getCurrentLocation(loc) : loc;

        if (rev && loc.hasRevision()) {
            current = current.setRevision(locRevision);
        }

        loc = current;

        //Use 1. part (after _wiki or modulesDir) as space, 2. as name
        loc = loc.getParentLocation(); //spec/doc.xml
        String pageName = loc.getLastComponent();
        String space = null;

        loc = loc.getParentLocation(); //Next
        if (loc != null) {
            space = loc.getLastComponent(); //space

            if (root1.getLastComponent().equals(space)
                    || (root2 != null && root2.getLastComponent().equals(space))) {
                space = null; //plain wiki page
            }
        }

        ILocalId ret = null;
        if (space != null) {
            ret = LocalId.getLocalIdWithContainer(proto,
                    LocalId.getLocalId("moduleFolder", space), pageName); //NOI18N
        } else {
            ret = LocalId.getLocalId(proto, pageName);
        }

        return (rev && locRevision != null) ? ret.setRevision(locRevision) : ret; //append rev if rev was set
    }

    /**
     *
     * @param loc relative location
     */
    private void updateModuleBecauseOfRemovalOfWI(ILocation loc) throws UnknownResourceException, PersistenceException {
        // Work Item was removed so we need to notify listeners
        // that preview of its container is changed
        // (module.xml in the old modules directory,
        // document.xml in the new one)
        String fileName = "module.xml";

        // The last occurrence of each modules directory in the path is found; the new directory's
        // file name is used only when the old directory does not occur at all.
        int oldDirIndex = Collections.lastIndexOfSubList(loc.getComponents(),
                CydeviaProperties.MODULES_DIR_OLD.getComponents());
        int newDirIndex = Collections.lastIndexOfSubList(loc.getComponents(),
                CydeviaProperties.MODULES_DIR_NEW.getComponents());
        if (oldDirIndex < 0 && newDirIndex >= 0) {
            fileName = "document.xml";
        }

        int dirIndex = Math.max(oldDirIndex, newDirIndex);
        int workitemsIndex = loc.getComponents().lastIndexOf("workitems");
        // Only paths with a "workitems" component after the modules directory qualify. Example:
        // "<modules dir>/Design/Spec/workitems/WI-1/workitem.xml" climbs to "workitems", then to
        // "Spec", and appends the module file name.
        if ((dirIndex >= 0) && (workitemsIndex > dirIndex)) {
            ILocation moduleLocation = loc;
            while (!"workitems".equals(moduleLocation.getLastComponent())) {
                moduleLocation = moduleLocation.getParentLocation();
            }
            moduleLocation = moduleLocation.getParentLocation();
            moduleLocation = moduleLocation.append(fileName);
            // Looked up with isCreate false, so a module whose location was renamed is found
            // through the rename record.
            Collection moduleId = Collections.singleton(getModuleLocalId(moduleLocation, false));
            //the module mirrors work item data, so it is invalidated in the caches
            invalidator.invalidateInCaches(moduleId, true);
            registerDelayedEventForModification(moduleId);

            // Rereads the module document so that all work items of its tree are invalidated too,
            // not only the module.
            IDocument sdoc = readDocument(moduleLocation);
            if (sdoc instanceof IStructuredDocument) {
                updateModuleElementsForModification(
                        (IStructuredDocument) sdoc,
                        ((IStructuredDocument) sdoc).getContainedObjectIds(false));
            }
        }
    }

    /**
     * {@link AbstractObjectMaps.IPropertyMaterializer} materializing to {@link IRevisionMetaData}.
     */
    private static final class RevisionMetaDataPropertyMaterializer implements AbstractObjectMaps.IPropertyMaterializer {
        private static final long serialVersionUID = 4236378243984L;

        private final ILocation loc;

        /**
         * Identity is the absolute location alone, which equals and hashCode use, so two
         * materializers for the same revisioned file are interchangeable.
         */
        public RevisionMetaDataPropertyMaterializer(ILocation loc) {
            super();
            if (loc == null) {
                throw new IllegalArgumentException("loc is null");
            }
            this.loc = loc;
        }

        /**
         * Each call asks the file storage anew; nothing is cached here.
         */
        @Override
        public IRevisionMetaData materializeProperty(@NotNull IDocumentStorage context)
                throws Exception {
            IFileStorage stor = context.getDocumentPersistenceModule()
                    .getPersistenceEngine().getFileStorage();
            return stor.getRevisionMetaData(loc, false); //don't need entries here
        }

        @Override
        public String toString() {
            return "RevisionMetaDataPropertyMaterializer[loc " + loc + "]";
        }

        /**
         * false keeps the materialized metadata out of the maps; only the materializer is stored.
         */
        @Override
        public boolean storeMaterializedProperty() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof RevisionMetaDataPropertyMaterializer) {
                if (((RevisionMetaDataPropertyMaterializer) o).loc.equals(loc)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return loc.hashCode();
        }
    }

    /**
     * Knows about {@link RevisionMetaDataPropertyMaterializer}.
     */
    public static class RMDPMSerializer implements IObjectSerializer {
        @NotNull
        private final IObjectSerializer locationSerializer;

        public RMDPMSerializer(@NotNull IObjectSerializer locationSerializer) {
            this.locationSerializer = locationSerializer;
        }

        @Override
        @NotNull
        public byte[] serialize(@Nullable Object o) throws IOException {
            if (o == null) {
                return EMPTY_BYTE_ARRAY;
            }
            boolean isMaterializer = o instanceof RevisionMetaDataPropertyMaterializer;
            byte[] b = isMaterializer ? locationSerializer.serialize(((RevisionMetaDataPropertyMaterializer) o).loc) : DEFAULT.serialize(o);
            byte[] ret = new byte[b.length + 1];
            System.arraycopy(b, 0, ret, 1, b.length);
            ret[0] = (byte) (isMaterializer ? 0 : 1);
            return ret;
        }

        @Override
        @Nullable
        public Object deserialize(@NotNull byte[] b) throws IOException, ClassNotFoundException {
            // A zero-length input deserializes to null, matching what serialize writes for null;
            // otherwise the first byte selects the decoder for the remaining bytes.
            if (b.length == 0) {
                return null;
            }
            byte[] d = new byte[b.length - 1];
            System.arraycopy(b, 1, d, 0, d.length);
            return b[0] == 0
                    ? new RevisionMetaDataPropertyMaterializer((ILocation) locationSerializer.deserialize(d))
                    : DEFAULT.deserialize(d);
        }
    }

    /**
     * File listener.
     *
     * @param additionalModifiedIds a collection (empty if {@code null} parameter is passed in)
     *                              of additional modified ids (not by revision
     *                              but e.g. derived from web UI changes)
     * @param loc    location with revision
     * @param forcedCheck whether the updating is forced for the given location or not
     * @param docStream body input stream or {@code null}
     * @throws PersistenceException  if some error occurs while getting last revision change info (from maps)
     */
    private void updateForModification(ILocation loc, boolean forcedCheck, Collection additionalModifiedIds, InputStream docStream) throws PersistenceException {
        // Uses loc itself as the reference location for revision metadata.
        updateForModification(loc, forcedCheck, additionalModifiedIds, null, docStream);
    }

    /**
     * File listener.
     *
     * @param additionalModifiedIds a collection (empty if {@code null} parameter is passed in)
     *                              of additional modified ids (not by revision
     *                              but e.g. derived from web UI changes)
     * @param loc    location with revision
     * @param forcedCheck whether the updating is forced for the given location or not
     * @param refLocation this location may be used in revision meta data
     * @param docStream body input stream or {@code null}
     * @throws PersistenceException  if some error occurs while getting last revision change info (from maps)
     */
    private void updateForModification(ILocation loc, boolean forcedCheck, Collection additionalModifiedIds, ILocation refLocation, InputStream docStream) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("updateForModification: loc=" + loc + ", forcedCheck=" + forcedCheck
                    + ", additionalModifiedIds=" + additionalModifiedIds + ", refLocation=" + refLocation);
        }

        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (loc.getRevision() == null) {
            throw new IllegalArgumentException("location " + loc
                    + " does not have revision");
        }

        if (additionalModifiedIds == null) {
            additionalModifiedIds = Collections.EMPTY_SET;
        }
        // A container updated because of a nested file passes that file as refLocation, so the
        // container's metadata refers to the revision of the file that changed.
        final ILocation _refLocation = (refLocation == null) ? loc : refLocation;
        // Set before any check, so getRevisionChangedByCydevia returns this revision even when
        // nothing turns out to be modified. It is never cleared.
        revision_change_by_pol.set(loc.getRevision());

        final /*@GuardedBy("objMaps.runLockedRW")*/ Collection reportedRemovedPrimaryLocalIds = new HashSet();
        final /*@GuardedBy("objMaps.runLockedRW")*/ Collection reportedAddedPrimaryLocalIds = new HashSet();
        final /*@GuardedBy("objMaps.runLockedRW")*/ Collection movedPrimaryLocalIds = new HashSet();

        // Only a promoted revision newer than the last processed one continues past this point.
        IStructuredDocument sdoc = loadDocumentIfChanged(loc.removeRevision(), forcedCheck, docStream);
        if (sdoc == null)
            return; //not modified

        // A document that became invalid keeps its ids in the maps, but they are reported as not
        // accessible, without revision.
        if (sdoc.isInvalid()) {
            Collection previousIds = objMaps.getLocalIdsForLocation(loc);
            if (previousIds != null && !previousIds.isEmpty()) {
                Collection previousIdsNoRev = new ArrayList(previousIds.size());
                for (Iterator iter = previousIds.iterator(); iter.hasNext(); ) {
                    ILocalId previousId = (ILocalId) iter.next();
                    previousIdsNoRev.add(previousId.removeRevision());
                }
                registerDelayedEventForInaccessibility(previousIdsNoRev);
            }
            return; //ignore invalid document
        }

        final Collection containedIds = sdoc.getContainedObjectIds(false);

        // Removing and re-adding the location happen under one write lock, so no reader sees the
        // location with no ids between the two steps.
        objMaps.runLockedRW(new RunnableWEx() {
            @Override
            public Object runWEx() throws Exception {
                //Now update reportedRemovedPrimaryLocalIds and reportedAddedPrimaryLocalIds
                String prevRev = objMaps.getLastRevision(loc.removeRevision());

                reportedRemovedPrimaryLocalIds.addAll(objMaps.removeLocation(
                        loc, null, isFolderQND(loc)));

                //filter removed IDs
                for (Iterator iter = reportedRemovedPrimaryLocalIds.iterator();
                        iter.hasNext(); ) {
                    ILocalId localId = (ILocalId) iter.next();
                    // An object moved to another document in this revision is not reported as
                    // removed.
                    if (sdoc.isRemovedAsMovedContainedObject(localId, prevRev)) {
                        //no removal event for moved objects
                        iter.remove();
                    }
                }

                ILocation absRefLocation = absolutizeLocation(_refLocation);
                Map props = Collections.singletonMap("revision-meta-data", new RevisionMetaDataPropertyMaterializer(absRefLocation));
                reportedAddedPrimaryLocalIds.addAll(objMaps.addLocation(
                        loc, null, containedIds, sdoc.getDocumentFormat(), props));
                //filter added IDs
                for (Iterator iter = reportedAddedPrimaryLocalIds.iterator();
                        iter.hasNext(); ) {
                    ILocalId localId = (ILocalId) iter.next();
                    // An object that arrived from another document is reported as modified, not
                    // created.
                    if (sdoc.isMovedFromContainedObject(localId, prevRev)) {
                        iter.remove();
                        //moved objects are reported as modified
                        movedPrimaryLocalIds.add(localId);
                    }
                }

                return null;
            }
        }
        );

        //Find out whether the ID is really added, removed or modified

        Collection changedPrimaryLocalIds = new HashSet(reportedRemovedPrimaryLocalIds);
        changedPrimaryLocalIds.addAll(reportedAddedPrimaryLocalIds);
        changedPrimaryLocalIds.addAll(additionalModifiedIds);

        // Changes recorded through addCreatedByCydevia and the like replace the added and removed
        // sets derived from the file. The thread's whole record is then discarded, including
        // entries for other locations.
        ChangedByCydevia cBP = changedByCydevia.get();
        // use the changes recorded for documents modified through the web UI
        Collection reportedModifiedPrimaryLocalIds = Collections.EMPTY_SET;
        // When the thread recorded changes for this location through addCreatedByCydevia and its
        // siblings, those records replace the added and removed sets derived from the file.
        if (cBP.initialized) {
            ILocation absolute = absolutizeLocation(loc);
            LocatedCUD locatedCUD = cBP.getLocatedCUD(absolute, false);
            if (locatedCUD != null) {
                log.info("processing modification of live document changed by webui: " + absolute);
                log.info("   - created:" + locatedCUD.created);
                log.info("   - removed:" + locatedCUD.removed);
                log.info("   - modified:" + locatedCUD.modified);

                reportedAddedPrimaryLocalIds.clear();
                reportedAddedPrimaryLocalIds.addAll(urisToLocalIds(locatedCUD.created));
                reportedRemovedPrimaryLocalIds.clear();
                reportedRemovedPrimaryLocalIds.addAll(urisToLocalIds(locatedCUD.removed));

                reportedModifiedPrimaryLocalIds = new HashSet();
                reportedModifiedPrimaryLocalIds.addAll(urisToLocalIds(locatedCUD.modified));

                cBP.dispose();
            }
        }

        // Example: removed {A, B} and added {B, C} give created {C}, removed {A}, and modified
        // {B}, because B was both removed and re-added.
        Collection createdPrimaryLocalIds = new HashSet(reportedAddedPrimaryLocalIds);
        createdPrimaryLocalIds.removeAll(reportedRemovedPrimaryLocalIds);

        Collection removedPrimaryLocalIds = new HashSet(reportedRemovedPrimaryLocalIds);
        removedPrimaryLocalIds.removeAll(reportedAddedPrimaryLocalIds);

        // Extra ids that are also being removed are not reported as modified.
        additionalModifiedIds = new HashSet(additionalModifiedIds);
        additionalModifiedIds.removeAll(removedPrimaryLocalIds);

        Collection /*<ILocalId>*/ modifiedPrimaryLocalIds = new HashSet(reportedAddedPrimaryLocalIds);
        modifiedPrimaryLocalIds.retainAll(reportedRemovedPrimaryLocalIds);
        modifiedPrimaryLocalIds.addAll(movedPrimaryLocalIds);
        modifiedPrimaryLocalIds.addAll(additionalModifiedIds);
        modifiedPrimaryLocalIds.addAll(reportedModifiedPrimaryLocalIds);

        //Update derived content for modified objects (the event is later sent, should we move this to Tx?)
        for (Iterator iter = modifiedPrimaryLocalIds.iterator();
                iter.hasNext(); ) {
            ILocalId localId = (ILocalId) iter.next();
            // Derived content is refreshed before the events are registered, so listeners reading
            // the objects after revisionAdded get the refreshed values.
            sdoc.refreshDerivedContent(localId);
        }

        if (!createdPrimaryLocalIds.isEmpty()) {
            registerDelayedEventForCreation(createdPrimaryLocalIds);
        }

        if (!removedPrimaryLocalIds.isEmpty()) {
            registerDelayedEventForRemoval(removedPrimaryLocalIds);
        }

        if (!modifiedPrimaryLocalIds.isEmpty()) {
            registerDelayedEventForModification(modifiedPrimaryLocalIds);
        }
        // Passes all contained ids, not only the changed ones, so the layouter can find the
        // container.
        updateContainerForModification(loc, false, sdoc, containedIds);//may send other events
    }

    /**
     * null stays null and an empty input gives an empty list; otherwise each URI is resolved to
     * its object id and its local id is kept.
     */
    private Collection urisToLocalIds(Collection uris) {
        if (uris == null) {
            return null;
        }

        Collection localIds = new ArrayList(uris.size());
        if (!uris.isEmpty()) {
            IObjectResolver objResolver = getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
            Iterator iterator = uris.iterator();
            while (iterator.hasNext()) {
                SubterraURI uri = (SubterraURI) iterator.next();
                IObjectId id = objResolver.getObjectIdForSubterraURI(uri);
                localIds.add(id.getLocalId());
            }
            return localIds;
        } else {
            return localIds;
        }
    }

    /**
     * Updates container for the modification of {@code loc}
     * recursively (in future we may simply pass the container loc).
     *
     * @param loc            location with revision
     * @param containedObjectIds collection of local ids
     */
    @SneakyThrows
    private void updateContainerForModification(ILocation loc, final boolean removed, IStructuredDocument sdoc, Collection containedObjectIds) throws PersistenceException {
        // Can recurse: the container is updated through updateForModification, which calls this
        // method again for its own container, until the layouter reports no other container
        // location.
        if (log.isDebugEnabled()) {
            log.debug("updateContainerForModification: loc=" + loc + ", removed=" + removed);
        }
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        if (loc.getRevision() == null) {
            throw new IllegalArgumentException("location " + loc + " does not have revision");
        }

        // While reinit rebuilds from empty maps, the module and comment handling is skipped; the
        // container reload below still runs.
        if (!reindex) {//invalidate caches and notify the containers
            boolean isModuleReuseOrDelete = ModuleReuseDeleteContext.isIn();
            // Module reuse or delete skips the parent lookups; only a delete also skips the module
            // element invalidation.
            boolean isModuleDelete = isModuleReuseOrDelete && ModuleReuseDeleteContext.getValue() == ModuleReuseDeleteContext.ModuleAction.DELETE;

            if (sdoc != null) {
                // sdoc is non-null for creation and modification only, so it cannot come with
                // removed.
                if (removed) //parameter sdoc != null only in case that removed is false and vice versa
                {
                    //otherwise we get sdoc for workitem, not container
                    throw new IllegalArgumentException();
                }
                Set parentLocalIds = new LinkedHashSet(containedObjectIds.size());
                boolean sendDelayedModification = false;
                if (!isModuleReuseOrDelete) {
                    IObjectResolver resolver = getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
                    for (Iterator i = containedObjectIds.iterator(); i.hasNext(); ) {
                        ILocalId localId = (ILocalId) i.next();
                        String proto = localId.getPrototypeName();
                        if ("WorkItem".equals(proto)) {
                            ILocation mDirOld = CydeviaProperties.MODULES_DIR_OLD;
                            ILocation mDirNew = CydeviaProperties.MODULES_DIR_NEW;
                            // Work items outside both modules directories have no module to
                            // update.
                            if (!loc.containsComponentSequence(mDirOld.getComponents())
                                    && !loc.containsComponentSequence(mDirNew.getComponents())) {
                                continue;
                            }
                            // Example: ".../Design/Spec/workitems/WI-1/workitem.xml" goes up three
                            // levels to ".../Design/Spec", giving Module "Spec" in moduleFolder
                            // "Design".
                            ILocation moduleFolderLocation = loc.getParentLocation()//file name
                                    .getParentLocation()//workitems folder
                                    .getParentLocation();//spec folder
                            parentLocalIds.add(getModuleLocalIdForFolderLocation(moduleFolderLocation));
                            sendDelayedModification = true;
                            continue;
                        }
                        if (DOCUMENT_WORKFLOW_SIGNATURE_PROTO.equals(proto)) {
                            // A workflow signature file sits two levels below its module folder.
                            ILocation moduleFolderLocation = loc.getParentLocation().getParentLocation();
                            parentLocalIds.add(getModuleLocalIdForFolderLocation(moduleFolderLocation));
                            sendDelayedModification = true;
                            continue;
                        }
                        if (COMMENT_PROTOS.contains(proto)) {
                            IDataObject dao = null;
                            // The parent comment is read with DoNotFillDateFieldsContext open, so
                            // the read needs no date fields filled.
                            try (DoNotFillDateFieldsContext context = new DoNotFillDateFieldsContext()) {
                                dao = sdoc.getContainedObject(localId, false);
                            }
                            if (dao != null) {
                                SubterraURI uri = (SubterraURI) dao.getValue("parentComment");
                                if (uri != null) {
                                    ILocalId parentLocalId = resolver.getObjectIdForSubterraURI(uri).getLocalId();
                                    parentLocalIds.add(parentLocalId);
                                }
                            }
                        }
                    }
                }
                // Parents are always invalidated, including sub-locations; only module parents
                // also receive a modification event.
                invalidator.invalidateInCaches(parentLocalIds, true);
                if (sendDelayedModification) { //the module is modified as well
                    registerDelayedEventForModification(parentLocalIds);
                }
                if (!isModuleDelete) {
                    updateModuleElementsForModification(sdoc, containedObjectIds);
                }
            } else if (removed) {
                // A removed work item file gets its module refreshed unless a module is being
                // reused or deleted.
                if (!isModuleReuseOrDelete) {
                    updateModuleBecauseOfRemovalOfWI(loc);
                }
            }
        }

        IDocumentLayouter layouter = getDocumentPersistenceModule()
                .getDocumentLayouter();

        ILocation containerLoc = layouter.getContainerLocation(loc, containedObjectIds);

        // No container, or a location that is its own container, ends the recursion.
        if (containerLoc != null && !loc.equals(containerLoc)) {
            TxInfo txInfo = getReadOnlyTxInfo();
            // The cached container document is dropped before it is reloaded.
            txInfo.docCache.remove(containerLoc.removeRevision());

            Collection localIds = objMaps.getLocalIdsForLocation(containerLoc);

            // A container the maps do not know is skipped, so a nested file without a registered
            // container ends the recursion here.
            if (localIds != null && !localIds.isEmpty()) {
                invalidator.invalidateInCaches(localIds, false);

                RestartableInputStream docStream = null;
                try {
                    docStream = createRestartableStream(containerLoc, false);

                    boolean exists = false;
                    try {
                        // Reading one byte tells whether content is there; the stream is restarted
                        // at once so the parse starts at the beginning. A read failure falls back
                        // to asking the file storage.
                        docStream.read(); //try to read top information
                        docStream.restart();
                        exists = true; //ignore exceptions on peek reading

                    } catch (IOException iox) {
                        // ignore
                    }

                    if (!exists) {
                        exists = module.getPersistenceEngine()
                                .getFileStorage().exists(absolutizeLocation(containerLoc));
                    }
                    if (exists) {
                        // Runs auto-promotion on the container first, so the following update sees
                        // a promoted revision when auto-promotion is on.
                        handleAutoPromotion(containerLoc, docStream);
                    }
                    // For a removal, the reference location becomes the repository root at the
                    // same revision, as the removed file no longer has metadata.
                    if (removed) {
                        loc = modifyReferenceLocationForRemoval(loc);
                    }
                    if (exists) {
                        docStream.restart();
                    }
                    // forcedCheck is false, so the container is reloaded only if its promoted
                    // revision is newer than the one last processed.
                    updateForModification(containerLoc, false, null, loc, docStream);
                } finally {
                    StreamUtils.safeClose(docStream);
                }
            }
        }
    }

    /**
     * @param loc a location (of a module/modified/moved/removed file inside module)
     * @return the root location of the repository of {@code loc}, with revision from {@code loc}
     */
    private ILocation modifyReferenceLocationForRemoval(ILocation loc) {
        // Example: "a/b/workitem.xml" in repository R at revision "42" becomes "/" in R at "42".
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }

        ILocation ret = Location.getLocation(loc.getRepositoryName(),
                "/", loc.getRevision());

        if (log.isDebugEnabled()) {
            log.debug("modifyReferenceLocationForRemoval: " + loc + " -> " + ret);
        }

        return ret;
    }

    /**
     * Calls invalidateTransactionalDocumentCacheIfNeeded(localIds, true).
     *
     * @param localIds a collection of local ids for which the cache is to be invalidated
     */
    public void invalidateTransactionalDocumentCacheIfNeeded(Collection localIds) {//OK - readlock, touches TX
        // Includes work item sub-locations such as comments in the invalidation.
        invalidateTransactionalDocumentCacheIfNeeded(localIds, true);
    }

    /**
     * Lock effectiveness: readlock, touches TX.
     *
     * @param localIds     a collection of local ids for which the cache is to be invalidated
     * @param addWIsSublocs adds WIs substructures: comments, wiriters,...
     */
    public void invalidateTransactionalDocumentCacheIfNeeded(final Collection localIds, final boolean addWIsSublocs) {
        // Locations are resolved under the maps' read lock; only the cache of the thread's
        // read-only TxInfo is touched.
        if (!useTransactionalDocumentCache) {
            return;
        }
        objMaps.runLockedR(new RunnableWEx() {
            @Override
            public Object runWEx() throws Exception {
                IDocumentLayouter layouter = getDocumentPersistenceModule().getDocumentLayouter();

                // A one-element array lets invalidateInCache build the index of cached keys lazily
                // and share it across all ids of this call.
                Map /*<ILocation, List<ILocation>>*/[] keysMapRef = new Map[]{null};//lazy construction

                ILocation lastLoc = null;
                ILocalId lastId = null;

                for (Iterator i = localIds.iterator(); i.hasNext(); ) {
                    Set locationsToInvalidate = new LinkedHashSet();

                    ILocalId localId = (ILocalId) i.next();
                    localId = localId.removeRevision();
                    ILocalId containerId = localId.getContainerId();
                    TxInfo txInfo = getReadOnlyTxInfo();

                    ILocation containerLoc = null;
                    if (containerId != null) {
                        containerId = containerId.removeRevision();
                        // The transaction overlay is checked first, so a container written in this
                        // transaction is found at its new location.
                        containerLoc = (ILocation) txInfo.primaryObjMap.get(containerId);
                        if (containerLoc == null) {
                            containerLoc = objMaps.getPrimaryObjectLocation(ObjectUtils.notNull(containerId));
                        }
                        if (containerLoc != null) {
                            locationsToInvalidate.add(containerLoc);
                        }
                    }
                    ILocation loc = (ILocation) txInfo.primaryObjMap.get(localId);
                    if (loc == null) {
                        // Without sub-locations, the previous id's location is reused by textual
                        // replacement. Example: previous ".../WI-1/workitem.xml" for "WI-1",
                        // current "WI-2" gives ".../WI-2/workitem.xml" without a maps lookup.
                        if (!addWIsSublocs && lastLoc != null && lastId != null) { //patch the previous location with the new name
                            loc = Location.deserializeLocation(lastLoc.serialize().replaceAll(lastId.getObjectName(), localId.getObjectName()));
                        } else {
                            loc = objMaps.getPrimaryObjectLocation(localId);
                        }
                        lastLoc = loc;
                        lastId = localId;
                    }
                    // An object with no known location falls back to its container's location.
                    if (loc == null) {
                        loc = containerLoc;
                    }

                    if (loc != null) {
                        locationsToInvalidate.addAll(layouter.getLocationsForInvalidate(DocumentStorage.this, loc, addWIsSublocs));
                    }

                    // Every revision of each location is removed, not only the current one.
                    invalidateInCache(txInfo.docCache, locationsToInvalidate, localId, true, keysMapRef);
                }
                return null;
            }
        }
        );
    }

    /**
     * Removes cached documents at the given locations; with wipeAllRevisions it also removes every
     * cached revision of each location.
     */
    private static void invalidateInCache(SimpleCache cache, Collection locationsToInvalidate, ILocalId localId, boolean wipeAllRevisions, Map[] keysMapRef) {
        if (!locationsToInvalidate.isEmpty()) {
            String protoName = localId.getPrototypeName();
            // The index groups cached keys by location without revision. Example: keys "a.xml@40"
            // and "a.xml@45" fall under "a.xml", so invalidating "a.xml" reaches both.
            if (wipeAllRevisions && keysMapRef[0] == null) {
                keysMapRef[0] = new HashMap(cache.size());
                for (Iterator i = cache.keySet().iterator(); i.hasNext(); )
                //group the cached keys by location without revision
                {
                    ILocation key = (ILocation) i.next();
                    ILocation keyNoRev = key.removeRevision();
                    List revs = (List) keysMapRef[0].get(keyNoRev);
                    if (revs == null) {
                        revs = new ArrayList(1);
                        keysMapRef[0].put(keyNoRev, revs);
                    }
                    revs.add(key);
                }
            }
            for (Iterator i = locationsToInvalidate.iterator(); i.hasNext(); ) {
                ILocation toInvalidate = (ILocation) i.next();
                if (keysMapRef[0] != null) {
                    List l = (List) keysMapRef[0].get(toInvalidate);
                    if (l != null) {
                        int s = l.size();
                        for (int j = 0; j < s; j++) {
                            invalidateInCacheImpl(cache, (ILocation) l.get(j), protoName);
                        }
                        // After a match the index is dropped, so the next location rebuilds it
                        // from the cache without the entries just removed.
                        keysMapRef[0] = null; //reset the map once a match was processed
                    }
                } else {
                    invalidateInCacheImpl(cache, toInvalidate, protoName);
                }

            }
        }
    }

    /**
     * A cached document is removed only when canContainPrototype returns false for the id's
     * prototype; other documents and unstructured ones stay.
     */
    private static void invalidateInCacheImpl(SimpleCache cache, ILocation toInvalidate, String protoName) {
        IDocument doc = (IDocument) cache.get(toInvalidate);
        if (doc instanceof IStructuredDocument) //null documents are not put into the cache...
        {
            IStructuredDocument sdoc = (IStructuredDocument) doc;
            if (!sdoc.canContainPrototype(protoName)) {
                cache.remove(toInvalidate);
            }
        }
    }

    /**
     * A storage error is logged and reported as not a folder.
     */
    private boolean isFolder(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        IFileStorage stor = getDocumentPersistenceModule().getPersistenceEngine().getFileStorage();
        try {
            return stor.isFolder(loc);
        } catch (Exception e) {
            log.error("Update error when testing whether " + loc + " is folder", e);
        }
        return false;
    }

    /**
     * Initialized in {@link #reinit(boolean, boolean, boolean)},
     * unregistered in {@link #setDocumentPersistenceModule(IDocumentPersistenceModule)}.
     */
    private BufferingFileChangesListener bufferingListener = null;

    /**
     * This file listener is buffered by the bufferingListener above.
     */
    private final IExtendedFileChangesListener fileListener = new IExtendedFileChangesListener() {
        /**
         * Expands directory - all sublocations recursively (absolute).
         * Just a single location for file.
         */
        private Collection getFileSubLocations(ILocation loc) {
            // Collects the locations below a changed path for copies and creations.
            if (loc == null) {
                throw new IllegalArgumentException("loc is null");
            }

            Collection ret = new ArrayList();
            IFileStorage stor = getDocumentPersistenceModule().getPersistenceEngine().getFileStorage();

            // A folder yields all below it, recursively; the folders among them hold no document.
            // On a storage error the partial result, usually empty, is returned and the error logged.
            try {
                if (!stor.isFolder(loc)) {
                    ret.add(loc);
                } else {
                    ret.addAll(stor.getSubLocations(loc, true, true)); //false would leave out the files
                }
            }
            catch (Exception e) {
                log.error("Update error when getting sublocations of " + loc, e);
            }

            return Collections.unmodifiableCollection(ret); //all were absolute
        }

        // A move at revision "42" is handled as a copy of the old location at "41" to the new one,
        // followed by the removal of the old location at "42".
        @Override
        public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
            // handled as a copy to the new location followed by a removal of the old one
            resourceCopied(oldLoc.setRevision(getPreviousRevision(newLoc.getRevision())), newLoc);
            resourcesRemoved(Collections.singleton(oldLoc.setRevision(newLoc.getRevision())));
        }

        @Override
        public void resourceModified(ILocation loc) {
            if (log.isDebugEnabled()) {
                log.debug("resourceModified: loc=" + loc);
            }

            // Locations arrive absolute from the file storage; the maps and the cache use relative
            // ones.
            loc = relativizeLocation(loc);

            RestartableInputStream docStream = null;
            try {
                // The stream is lazy, so the file content is fetched only if auto-promotion or the
                // update reads it.
                docStream = createRestartableStream(loc, false);

                try {
                    handleAutoPromotion(loc, docStream);
                }
                catch (Exception e) {
                    log.error("Auto-promotion error for modification of " + loc, e);
                }

                try {
                    // Auto-promotion may have consumed the stream, so it is rewound before the
                    // update parses the same content.
                    docStream.restart();
                    updateForModification(loc, false, null, docStream);

                    objMaps.saveIfNeeded();
                }
                catch (Exception e) {
                    log.error("Update error for modification of " + loc, e);
                }
            } finally {
                StreamUtils.safeClose(docStream);
            }
        }

        /**
         * @param movedTo may be {@code null} when not managed
         */
        private void resourceRemovedInternal(ILocation loc, ILocation movedTo) {
            // The promotion entry is removed before the maps update, so the loader finds no
            // promoted revision for the removed location.
            if (log.isDebugEnabled()) {
                log.debug("resourceRemovedInternal: loc=" + loc);
            }

            loc = relativizeLocation(loc);

            try {
                removePromotion(loc.removeRevision());
            }
            catch (Exception e) {
                log.error("Auto-promotion error for removal of " + loc, e);
            }

            try {
                updateForRemoval(loc, movedTo);

                objMaps.saveIfNeeded();
            }
            catch (Exception e) {
                log.error("Update error for removal of " + loc, e);
            }
        }

        /**
         * Called usually when a directory is removed.
         * This means, that all revisions has been touched in a folder
         * and/or in all its sublocations.
         *
         * @param locs a collection of removed resource locations
         */

        public void resourcesRemoved(Collection<ILocation> locs) {
            if (log.isDebugEnabled()) {
                log.debug("resourcesRemoved: locs=" + locs);
            }

            // Uninstalling sets context to null; later notifications are then ignored.
            if (context == null) {
                // we have been already uninstalled
                return;
            }

            for (ILocation loc : locs) {
                LocationsHistoryCache.getInstance().deleted(absolutizeLocation(loc));
            }

            // Copied into a mutable set, so entries can be removed without touching the caller's
            // collection.
            locs = new HashSet<>(locs);

            for (Iterator i = locations.iterator(); i.hasNext(); ) {
                ILocation l = (ILocation) i.next();
                for (Iterator<ILocation> it = locs.iterator(); it.hasNext(); ) {
                    ILocation loc = it.next();
                    // ignore removals of parents of absolute storage locations
                    if (!l.isRelative() && l.hasRootLocation(loc)) {
                        it.remove();
                    }
                }
            }
            if (locs.isEmpty()) {
                return;
            }

            Collection<ILocation> restricted = new HashSet<>();
            Map<ILocation, ILocation> movedToRoots = new HashMap<>();
            for (ILocation loc : locs) {
                // The move target is kept only when it lies in this storage; inside the context it
                // is made relative.
                ILocation movedToRoot = objMaps.getMovedTo(loc);
                //only one movedTo path is needed
                if (movedToRoot != null) {
                    boolean relativeMove = isMyLocation(movedToRoot);

                    if (!relativeMove) {
                        movedToRoot = null; //not ours location
                    } else if (movedToRoot.hasRootLocation(context.getLocation())) {
                        movedToRoot = relativizeLocation(movedToRoot);
                    }
                }

                // Roots are restricted: relative inside the context, the empty path when the
                // context lies under the root.
                loc = restrictLocation(loc);

                restricted.add(loc);
                movedToRoots.put(loc, movedToRoot);
            }
            locs = restricted;

            Map<ILocation, Collection<ILocation>> affectedLocs = Collections.EMPTY_MAP;
            try {
                // A failure while collecting affected locations leaves the map empty, so nothing
                // is removed for these roots.
                affectedLocs = objMaps.getKnownLocationsForGivenRoots(locs);
            }
            catch (Exception e) {
                //ignore
            }
            for (Map.Entry<ILocation, Collection<ILocation>> e : affectedLocs.entrySet()) {
                ILocation loc = e.getKey();
                ILocation movedToRoot = movedToRoots.get(loc);
                for (ILocation affectedLoc : e.getValue()) {
                    // Example: root "A" moved to "B" and the affected file "A/x/y.xml" gives
                    // relative "x/y.xml" and target "B/x/y.xml". An empty root keeps the full
                    // path.
                    ILocation affectedLocRelative = loc.getLocationPath().isEmpty() ? affectedLoc : affectedLoc.getRelativeLocation(loc);
                    ILocation movedTo = movedToRoot != null ? movedToRoot.append(affectedLocRelative) : null;
                    resourceRemovedInternal(affectedLoc, movedTo);
                }
            }

            try {
                // Runs after every affected location has been removed, with the restricted roots.
                objMaps.checkSublocations(locs, false);
            }
            catch (Exception e) {
                //ignore
            }
        }

        @Override
        public void resourceCreated(ILocation loc) {
            // A .cydevia folder created exactly at one of the storage locations means a project
            // was created there. History from this revision is forgotten, and the objects that
            // dropped out are reported as removed.
            if(isProjectCreation(loc)) {
                // Forgetting history drops the objects that existed after this revision; they are
                // reported as removed in the same revision.
                Collection<ILocalId> changedPrimaryLocalIds = objMaps.forgetHistory(loc.getRevision());
                registerDelayedEventForRemoval(changedPrimaryLocalIds);
            }

            // The history cache records the creation before the maps are updated.
            LocationsHistoryCache.getInstance().created(loc);
            resourceCreated(loc, null, false);
        }

        private boolean isProjectCreation(ILocation createdLocation) {
            // Matches only a ".cydevia" entry inside this context whose path without revision
            // equals one of the storage locations made absolute.
            if (".cydevia".equals(createdLocation.getLastComponent()) && isOurLocation(createdLocation)) {
                for (Object storageLocation : locations) {
                    ILocation location = absolutizeLocation((ILocation) storageLocation);
                    if (location.equals(createdLocation.removeRevision())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Special handling for copy
         */
        private void resourceCreated(ILocation loc, ILocation movedFrom, boolean copy) {
            if (log.isDebugEnabled()) {
                log.debug("resourceCreated: loc=" + loc);
            }

            loc = relativizeLocation(loc);

            RestartableInputStream docStream = null;

            try {
                // checkIsFile is true, so a created folder yields an empty stream instead of a
                // storage error.
                docStream = createRestartableStream(loc, true);

                try {
                    handleAutoPromotion(loc, docStream);
                } catch (Exception e) {
                    log.error("Auto-promotion error for creation of " + loc, e);
                }

                try {
                    docStream.restart();
                    updateForCreation(loc, movedFrom, copy, docStream);

                    objMaps.saveIfNeeded();
                } catch (Exception e) {
                    log.error("Update error for creation of " + loc, e);
                }
            } finally {
                StreamUtils.safeClose(docStream);
            }
        }

        public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
            if (log.isDebugEnabled()) {
                log.debug("resourceCopied: oldLoc=" + oldLoc + ", newLoc=" + newLoc);
            }

            // Absolute storage locations are computed once and reused; reinit refreshes them.
            if (absLocs == null) {
                absLocs = getAbsoluteDocumentStorageLocations();
            }
            if (LocationUtils.isLocationAffective(newLoc, absLocs)) {
                LocationsHistoryCache.getInstance().copied(oldLoc, newLoc);
            }

            ILocation ctxLoc = context.getLocation();
            // The context itself, or an absolute storage location under the new path, was copied:
            // this is a project move, and its files carry no move source.
            boolean projectMove = newLoc.removeRevision().equals(ctxLoc);
            if (!projectMove) {
                for (Iterator iterator = locations.iterator(); iterator.hasNext(); ) {
                    ILocation loc = (ILocation) iterator.next();
                    if (!loc.isRelative()) {
                        // an absolute storage location lies under the copied location
                        if (loc.hasRootLocation(newLoc)) {
                            projectMove = true;
                            break;
                        }
                    }
                }
            }

            if (projectMove || isMyLocation(newLoc)) {
                objMaps.registerMoveEvent(oldLoc, newLoc);
                Collection filesCreated = getFileSubLocations(newLoc);

                for (Iterator i = filesCreated.iterator(); i.hasNext(); ) {
                    ILocation loc = (ILocation) i.next();
                    if (isMyLocation(loc)) {
                        ILocation movedFrom = null;
                        // Example: copy of "old/A" to "new/A" and file "new/A/x.xml" gives
                        // relative "x.xml" and source "old/A/x.xml", made relative to the context
                        // when inside it and dropped when it is not a storage location.
                        if (!projectMove) {
                            movedFrom = loc.getRelativeLocation(newLoc);
                            movedFrom = oldLoc.append(movedFrom).removeRevision();

                            if (movedFrom.hasRootLocation(ctxLoc)) {
                                //it's relative to our context:
                                movedFrom = movedFrom.getRelativeLocation(ctxLoc);
                            }

                            if (!isMyLocation(movedFrom)) {
                                movedFrom = null; //not ours location
                            }
                        }
                        resourceCreated(loc, movedFrom, true);
                    }
                }
            } else if (ctxLoc.hasRootLocation(newLoc)) //e.g. a new location above the project's location
            {
                // The copy created a parent of the context, so the context's own files are
                // enumerated at the new revision and treated as copies without source.
                Collection filesCreated = getFileSubLocations(context.getLocation().setRevision(newLoc.getRevision()));

                for (Iterator iter = filesCreated.iterator(); iter.hasNext(); ) {
                    ILocation loc = (ILocation) iter.next();
                    if (isMyLocation(loc)) //if someone creates repository there it is not our and should not be treated as our creation
                    {
                        resourceCreated(loc, null, true);
                    }
                }
            }
        }

        @Override
        public void revisionAdded(String repoName, String revision) {
            if (log.isDebugEnabled()) {
                log.debug("revisionAdded: repoName=" + repoName + ",revision=" + revision);
            }
            if (absLocs == null) {
                absLocs = getAbsoluteDocumentStorageLocations();
            }
            // Revisions are parsed as numbers here; a non-numeric revision makes this throw
            // outside the try block.
            LocationsHistoryCache.getInstance().revisionClosed(absLocs, Long.parseLong(revision));

            try {
                // Maps are saved before events are sent and marked processed after. If sending
                // throws, the last processed revision stays behind, so a later reinit replays this
                // revision.
                objMaps.saveIfNeeded();

                //Events are sent after saving
                sendDelayedEvents(revision);
                objMaps.setLastProcessedRevision(revision);
            } catch (Exception e) {
                log.error("Update error for addition of revision " + revision, e);
            }
        }

        @Override
        public boolean ignoresResourceChanges() {
            // Returning false keeps this listener receiving resource events.
            return false;
        }
    };

    /**
     * The context is read under contextLock, since contextListener may replace it concurrently.
     */
    private boolean isOurLocation(ILocation loc) {
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }

        boolean hasRootLocation;
        synchronized (contextLock) {
            hasRootLocation = loc.hasRootLocation(context.getLocation());
        }
        return hasRootLocation;
    }

    /**
     * Just resolves the previous revision number - may be overridden if the file storage uses other than numbered revisions.
     */
    protected String getPreviousRevision(String revision) {
        // Example: "42" gives "41". A non-numeric revision throws NumberFormatException.
        return String.valueOf(Long.parseLong(revision) - 1);
    }

    /**
     * @param loc absolute location (in the context)
     * @return restricted location ({@code loc} itself if not in the
     * this storage context, relative if within the storage context, absolute otherwise - this
     * handles the situation when the storage context is nested in
     * (moved to) a super-directory of the {@code loc})
     */
    private ILocation restrictLocation(ILocation loc) {
        // Example: context "/p" and "/p/a/b.xml" give "a/b.xml"; "/" gives an empty relative path
        // with the revision of "/"; "/q/c.xml" is returned unchanged.
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }
        synchronized (contextLock) {
            if (loc.hasRootLocation(context.getLocation())) {
                return loc.getRelativeLocation(context.getLocation());
            } else if (context.getLocation().hasRootLocation(loc)) {
                return Location.getLocation(null, "", loc.getRevision()); //probably revision is empty string too
            }
            return loc;
        }
    }

    /**
     * @param loc absolute
     * @return a relative version of {@code loc} - this is the opposite
     * for {@link #absolutizeLocation(ILocation)}
     */
    private ILocation relativizeLocation(ILocation loc) {
        // relativizeLocationWithNull returns a location in every shown case, so the result is the
        // relative form or the input.
        ILocation ret = relativizeLocationWithNull(loc);
        if (ret == null) {
            throw new IllegalArgumentException("location " + loc + " is not managed by this storage");
        }

        return ret;
    }

    /**
     * @param loc absolute
     * @return a relative version of {@code loc} - this is the opposite
     * to {@link #absolutizeLocation(ILocation)},
     * {@code loc} itself if it is not within the storage context
     * @throws IllegalArgumentException when {@code loc} is {@code null}
     */
    @Override
    @Nullable
    public ILocation relativizeLocationWithNull(@Nullable ILocation loc) {
        // A relative input is returned as it is; an absolute input outside the context is returned
        // unchanged.
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }

        if (loc.isRelative()) {
            //e.g. Tx doc cache
            return loc;
        }

        synchronized (contextLock) {
            if (loc.hasRootLocation(context.getLocation())) {
                return loc.getRelativeLocation(context.getLocation());
            }

            return loc; //TODO document move and other api methods do not handle null here
        }
    }

    /**
     * Call relativizeLocation(loc) to convert back.
     *
     * @param loc relative
     * @return absolute location or context location if {@code loc}
     * has an empty path
     * @throws IllegalArgumentException when {@code loc} is {@code null}
     */
    @Override
    @NotNull
    public ILocation absolutizeLocation(@Nullable ILocation loc) {
        // The context location is read before contextLock is taken.
        if (loc == null) {
            throw new IllegalArgumentException("loc is null");
        }

        //TODO implementation may differ if loc is relative to something else than context location
        ILocation conLoc = context.getLocation(); //FIXME is it guaranteed, that the caller of the method called it after work with the context (e.g. user session)
        // Example: an empty path at revision "42" gives the context location at "42"; without
        // revision the context location itself.
        if (loc.getLocationPath().equals("")) {
            //conLoc could be shared constant....
            return loc.hasRevision() ? conLoc.setRevision(loc.getRevision()) : conLoc;
        }
        else {
            synchronized (contextLock) {
                return loc.getAbsoluteLocation(conLoc);
            }
        }
    }

    @Override
    public void saveInternalState(boolean ignoreErrors, boolean forceSave) throws PersistenceException {
        objMaps.runLockedRW(new RunnableWEx() {
            @Override
            public Object runWEx() throws Exception {
                boolean saveDisabled = objMaps.isSaveDisabled();
                if (forceSave) {
                    objMaps.enableSave();
                }

                try {
                    if (forceSave) {
                        objMaps.forceSave();
                    } else {
                        objMaps.saveIfNeeded();
                    }
                }
                catch (IOException iox) {
                    log.error("Object maps error", iox);
                    if (!ignoreErrors) {
                        throw new PersistenceException("Object maps error", iox);
                    }
                }

                // Restores the state read before the save; it is skipped when the save failed and
                // ignoreErrors was false.
                if (saveDisabled) {
                    objMaps.disableSave();
                }
                else {
                    objMaps.enableSave();
                }

                return null;
            }
        }
        );

    }

    @Override
    public void loadInternalState(boolean ignoreErrors) throws PersistenceException {
        // With ignoreErrors, a failed load clears the maps, and reinit later rebuilds them from
        // the full history; otherwise the failure becomes a PersistenceException.
        try {
            objMaps.load();
        }
        catch (IOException ioe) {
            if (ignoreErrors) {
                log.warn("Promotion log error" + " - reconstruction of documents history will take very long", ioe);
                objMaps.clear();
            }
            else {
                log.error("Promotion log error", ioe);
            }
            if (!ignoreErrors) {
                throw new PersistenceException("Promotion log error", ioe);
            }
        }

    }

    /**
     * Absolute storage locations, computed lazily and reset by reinit; read by resourceCopied and
     * revisionAdded.
     */
    private /*TODO cache locations for getKnownLocationsForGivenRoots*/ Collection /*<ILocation>*/ absLocs = null;

    private Collection getAbsoluteDocumentStorageLocations() {
        return absolutizeLocations(locations);
    }

    private Collection absolutizeLocations(Collection locs) {
        if (locs == null) {
            throw new IllegalArgumentException("locs is null");
        }

        // A set, so storage locations that resolve to the same absolute path count once.
        Collection absLocations = new HashSet(locs.size()); //a collection of unique elements
        for (Iterator iter = locs.iterator(); iter.hasNext(); ) {
            ILocation loc = (ILocation) iter.next();

            loc = absolutizeLocation(loc);
            absLocations.add(loc);
        }
        return absLocations;
    }

    @Override
    public void reinit(final boolean forceAutopromote, final boolean freshReinit, final boolean omitHistoryIfFresh) throws PersistenceException {
        objMaps.runLockedRW(new RunnableWEx() {//full lock
            @Override
            public Object runWEx() throws Exception {

                IFileStorage stor = module.getPersistenceEngine().getFileStorage();
                // Registers a new buffering wrapper around fileListener for live changes.
                registerFileListener();

                String fromRevision = null;
                boolean skipNotifs = true;
                boolean emptyMaps = false;

                // A fresh reinit discards the maps and replays from the oldest revision.
                if (freshReinit) {
                    objMaps.clear();

                    //The content is lost so let's reread it
                    emptyMaps = true;
                }
                else {
                    // A resumed reinit replays from the last processed revision and sends events,
                    // since listeners already know the earlier state.
                    fromRevision = objMaps.getLastProcessedRevision();
                    if (fromRevision != null) {
                        skipNotifs = false;
                    }
                }

                // No processed revision means the maps are outdated and are rebuilt from the
                // oldest revision, like a fresh reinit.
                if (fromRevision == null) {
                    //The content is outdated - reread from scratch
                    emptyMaps = true;
                    fromRevision = stor.getOldestRevisionName();
                }

                absLocs = getAbsoluteDocumentStorageLocations();
                int oldAutoPromotion = autoPromotion;

                try {
                    // Forced auto-promotion validates each document as it is replayed; the
                    // previous mode is restored in finally.
                    if (forceAutopromote) {
                        autoPromotion = AUTOPROMOTION_WITH_VALIDATION;
                    }
                    // Replays that start from empty maps set a per-thread flag that
                    // doNotSentNotifications reports.
                    if (skipNotifs) {
                        f_doNotSentNotifications.set(Boolean.TRUE);
                    }

                    // Saving stays disabled during replay and is enabled before the single save at
                    // the end.
                    objMaps.disableSave();

                    objMaps.reindexStart();

                    // reindex is true only for a rebuild from empty maps, which skips container
                    // cache work; listeners hear setReindex(true) first.
                    reindex = emptyMaps;
                    if (emptyMaps) {
                        fireReindex(true);
                    }

                    // Omitting history creates every file once at the current revision instead of
                    // replaying all revisions.
                    if (omitHistoryIfFresh && emptyMaps) {
                        if (log.isInfoEnabled()) {
                            log.info("Ignoring history of documents from " + getContextId().toNormalizedString());
                        }

                        ILocation contextLocation;
                        synchronized (contextLock) {
                            contextLocation = context.getLocation();
                        }

                        String curRevision = stor.getCurrentRevision(contextLocation);
                        for (Iterator iter = absLocs.iterator(); iter.hasNext(); ) {
                            ILocation absLoc = (ILocation) iter.next();

                            if (!stor.exists(absLoc))
                                continue;

                            Collection subLocs = stor.getSubLocations(absLoc, true);
                            for (Iterator subLocsIter = subLocs.iterator(); subLocsIter.hasNext(); ) {
                                ILocation subLoc = (ILocation) subLocsIter.next();
                                // Goes to fileListener directly, not through the buffering
                                // wrapper.
                                fileListener.resourceCreated(subLoc.setRevision(curRevision));
                            }
                        }

                        objMaps.setLastProcessedRevision(curRevision);
                        // "default" is passed as the repository name for the closing revision.
                        fileListener.revisionAdded("default", curRevision);
                    }
                    else {
                        // The full replay runs inside a ParallelRefreshContext, and the history
                        // cache closes its last revision afterwards.
                        try (ParallelRefreshContext context = new ParallelRefreshContext(false)) {
                            stor.stuffFileChangesListener(fileListener,
                                    absLocs, fromRevision);

                            LocationsHistoryCache.getInstance().lastRevisionClosed(absLocs);
                        }
                    }

                    // Listeners hear setReindex(false) only when setReindex(true) was sent.
                    if (emptyMaps) { //reindex was started
                        try (ParallelRefreshContext context = new ParallelRefreshContext(false)) {
                            fireReindex(false);
                        }
                    }
                    reindex = false;

                    objMaps.enableSave();
                    objMaps.reindexEnd(emptyMaps);

                    // The count is taken after the replay and before the save.
                    int objCount = objMaps.getAllPrimaryObjects().size();
                    saveInternalState(false, false);

                    String contextName = getContextId().getContextName();
                    log.info("[Statistics]: context " + contextName + " contains " + objCount + " primary objects (work items+comments).");
                } finally
                {
                    // The finally block repeats the cleanup so it runs also when the replay
                    // throws. The do-not-notify flag is removed last, even if stopping the
                    // buffering throws.
                    try {
                        reindex = false;

                        autoPromotion = oldAutoPromotion;

                        objMaps.enableSave();

                        objMaps.reindexEnd(emptyMaps);

                        bufferingListener.stopBuffering();
                    } finally {
                        f_doNotSentNotifications.remove();
                    }
                }
                return null;
            }
        }
        );
    }

    @Override
    public IDocumentPersistenceModule getDocumentPersistenceModule() {
        return module;
    }

    @Override
    public IContextId getContextId() {
        return contextId;
    }

    @Override
    public IIdGenerator getIdGenerator() {
        return idgen;
    }

    @Override
    public Collection getDocumentStorageLocations() {
        // Read-only view; the constructor's collection stays the backing store.
        return Collections.unmodifiableCollection(locations);
    }

    @Override
    public boolean isMyLocation(ILocation loc) {
        loc = relativizeLocationWithNull(loc);
        if (loc == null) {
            return false;
        }

        for (Iterator iter = locations.iterator(); iter.hasNext(); ) {
            ILocation thisLoc = (ILocation) iter.next();
            if (loc.hasRootLocation(thisLoc)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used by move and write so that only this storage's locations are written.
     */
    private void checkLocationValidity(ILocation loc) {
        if (!isMyLocation(loc)) {
            throw new IllegalArgumentException("location " + loc + " is not managed by this storage");
        }
    }

    @Override
    public boolean existsDocument(ILocation location) throws PersistenceException {
        // Relative locations are resolved against the context before the file storage is asked.
        location = absolutizeLocation(location);

        return module.getPersistenceEngine().getFileStorage().exists(location);
    }

    /**
     * The file is opened only on first read, and RestartableInputStream lets one fetched content
     * be parsed several times. With checkIsFile, a location that is not a file yields empty
     * content.
     */
    private RestartableInputStream createRestartableStream(final ILocation loc, final boolean checkIsFile) {
        return new RestartableInputStream(
                new LazyInputStream(new LazyInputStream.IInputStreamCreator() {
                    @Override
                    public InputStream createInputStream() throws IOException {
                        try {
                            IFileStorage fileStorage = module.getPersistenceEngine().getFileStorage();
                            ILocation absoluteLocation = absolutizeLocation(loc);
                            if (checkIsFile && !fileStorage.isFile(absoluteLocation)) {
                                // e.g. an auto-created module folder has no file content
                                return new ByteArrayInputStream(new byte[0]);
                            } else {
                                return fileStorage.getContent(absoluteLocation);
                            }
                        }
                        catch (PersistenceException pe) {
                            throw (IOException) new IOException().initCause(pe);
                        }
                    }
                }
                )
        );
    }

    @Override
    public IDocument readDocument(ILocation location) throws PersistenceException, UnknownResourceException {
        return readDocument(location, null);
    }

    private IDocument readDocument(ILocation location, InputStream docStream) throws PersistenceException, UnknownResourceException {
        if (log.isDebugEnabled()) {
            log.debug("readDocument: location=" + location);
        }

        // The absolute form is taken before relativizing; it is what the file storage is asked
        // with.
        ILocation absLoc = absolutizeLocation(location); // it does checks
        location = relativizeLocation(location); //needed for better cache handling and doc list handling

        // A document cached under the requested key, with or without revision, is returned
        // directly.
        if (useTransactionalDocumentCache) {
            TxInfo txInfo = getReadOnlyTxInfo();
            IDocument doc = (IDocument) txInfo.docCache.get(location);
            if (doc != null) {
                return doc;
            }
        }

        String revision = location.getRevision();
        String promoted = getLastPromotedRevision(location.removeRevision());

        boolean changedInTX = false;
        boolean explicitRevision = (revision != null);

        // Only a request without revision, or for the promoted revision, can be served from the
        // latest state or the transaction's changes.
        if (revision == null || revision.equals(promoted)) {
            TxInfo txInfo = getReadOnlyTxInfo();

            // Any write, move or delete of the location in the transaction marks it as changed.
            changedInTX = txInfo.locationObjMap.containsKey(location.removeRevision());//any modification or deletion in the TX counts as changed

            if (revision == null) {
                IFileStorage stor = module.getPersistenceEngine().getFileStorage();
                // Example: promoted "40" and the repository at "45" give revision "45", as 45 >=
                // 40. If the repository reported "38", the promoted "40" would be used.
                if (!changedInTX || promoted != null) {
                    revision = txInfo.getCurrentRevision(absLoc, stor);
                }
                if (revision != null && promoted != null) {
                    if (stor.compareRevisions(revision, promoted) < 0) {
                        revision = promoted;
                    }
                }
            }

            // An explicit revision, with the system-property flag on, or a location unchanged in
            // the transaction, reads that revision. Otherwise the changed location is read without
            // revision, which gives the working content written in the transaction.
            if ((explicitRevision && fixDPP91525) || !changedInTX) {
                absLoc = absLoc.setRevision(revision);
                location = location.setRevision(revision); //touch the TX cache
            } else {
                absLoc = absLoc.removeRevision();
                location = location.removeRevision();
            }
            if (useTransactionalDocumentCache) {
                IDocument doc = (IDocument) txInfo.docCache.get(location);
                if (doc != null) {
                    return doc;
                }
            }
        }

        //In TX revision can be newer - we assume NON-promoted document
        if (log.isDebugEnabled()) {
            log.debug("readDocument: revision=" + revision);
        }

        if (log.isDebugEnabled()) {
            log.debug("readDocument: absLoc=" + absLoc);
        }

        IDocument doc;
        boolean closeStream = false;
        try {
            if (docStream == null) {
                docStream = createRestartableStream(absLoc, false);
                closeStream = true;
            }
            doc = module.getDocumentFactory().parseDocument(this, absLoc, docStream);

            // A changed document read at a known revision records that revision as merged.
            if (changedInTX && revision != null) {
                doc.markAsMerged(revision);
            }
            if (changedInTX && autoPromotion != AUTOPROMOTION_OFF) {
                doc.setPromoted(true);
            } else if (revision == null) {
                doc.setPromoted(true);
            } else {
                // Example: revision "45" with promoted "40" is marked not promoted; a read at "40"
                // is marked promoted.
                doc.setPromoted(revision.equals(promoted));
            }

            if (useTransactionalDocumentCache) {
                TxInfo txInfo = getReadOnlyTxInfo();
                // Cached under the requested key and, when that had no revision but one was
                // resolved, also under the revisioned key, so both lookups hit.
                txInfo.docCache.put(location, doc);

                if (location.getRevision() == null && revision != null) {
                    //cache with explicit revision
                    txInfo.docCache.put(location.setRevision(revision), doc);
                }
            }

            return doc;

        } finally {
            if (closeStream) {
                try {
                    docStream.close();
                } catch (IOException iox) {

                    //ignore
                }
            }
        }
    }

    @Override
    public IDocument readLastPromotedDocument(ILocation location) throws PersistenceException, UnknownResourceException {
        // Relativizes first; the location must have no revision.
        location = relativizeLocation(location);
        if (location.getRevision() != null) {
            throw new IllegalArgumentException("location " + location + " has revision");
        }

        String promoted = getLastPromotedRevision(location);

        if (promoted == null) {
            return null;
        }

        location = location.setRevision(promoted);
        IDocument doc = readDocument(location);
        doc.setPromoted(true);
        return doc;
    }

    @Override
    public void promoteDocument(ILocation location) {
        if (autoPromotion != AUTOPROMOTION_OFF) {
            return;
        }

        location = relativizeLocation(location);
        String revision = location.getRevision();

        if (revision == null) {
            throw new IllegalArgumentException("location " + location + " lacks revision");
        }

        setLastPromoted(location);
    }

    @Override
    public boolean hasUnpromotedRevisions(ILocation location) throws PersistenceException, UnknownResourceException {
        ILocation absLoc = absolutizeLocation(location);
        location = relativizeLocation(location);
        if (location.getRevision() != null) {
            throw new IllegalArgumentException("location " + location + " has revision");
        }

        String revision = module.getPersistenceEngine().getFileStorage().getLastChangedRevision(absLoc);
        String promoted = getLastPromotedRevision(location);

        // A location never promoted counts as unpromoted. Otherwise the answer is true when the
        // document changed after its promoted revision.
        if (promoted == null) {
            return true;
        } else if (module.getPersistenceEngine().getFileStorage().compareRevisions(promoted, revision) < 0) {
            return true;
        }

        return false;
    }

    @Override
    public void deleteDocument(ILocation location) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        // The file is deleted first; the cache entry and the transaction record follow only when
        // the delete succeeds.
        if (readOnly)
            throw new AccessDeniedException(location, "Read-only storage");
        ILocation absLoc = absolutizeLocation(location);

        module.getPersistenceEngine().getFileStorage().delete(absLoc);

        location = relativizeLocation(location);
        if (useTransactionalDocumentCache) {
            TxInfo txInfo = getWritableTxInfo();
            txInfo.docCache.remove(location.removeRevision());
        }
        txDelete(location.removeRevision());
    }

    /**
     * @param location without revision
     */
    private void txDelete(ILocation location) {
        // Marks the location as having no ids in this transaction, and invalidates cached
        // documents for the ids it held before.
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        if (location.getRevision() != null) {
            throw new IllegalArgumentException("location " + location + " has revision");
        }

        /*
         * For efficiency reasons does not delete objects from primaryObjMap.
         * Correctness of primaryObjMap is fulfilled by possible implicit removed ids
         * by locationObjMap.
         */
        TxInfo txInfo = getWritableTxInfo();
        if (useTransactionalDocumentCache) {
            Collection oldCol = (Collection) txInfo.locationObjMap.get(location);
            if (oldCol == null) {
                oldCol = new ArrayList();

                Collection oldColFromObjMaps = objMaps.getLocalIdsForLocation(location);
                if (oldColFromObjMaps != null) {
                    oldCol.addAll(oldColFromObjMaps);
                }
            }
            invalidateTransactionalDocumentCacheIfNeeded(oldCol);
        }
        txInfo.locationObjMap.put(location, Collections.EMPTY_SET);
    }

    /**
     * The old location is marked empty, and the new one takes the ids the old one had in the
     * transaction or in the maps.
     */
    private void txMove(ILocation oldLocation, ILocation newLocation) {
        if (oldLocation == null) {
            throw new IllegalArgumentException("oldLocation is null");
        }
        if (oldLocation.getRevision() != null) {
            throw new IllegalArgumentException("oldLocation "
                    + oldLocation + " has revision");
        }
        if (newLocation == null) {
            throw new IllegalArgumentException("newLocation is null");
        }
        if (newLocation.getRevision() != null) {
            throw new IllegalArgumentException("newLocation "
                    + newLocation + " has revision");
        }

        TxInfo txInfo = getWritableTxInfo();
        Collection oldCol = (Collection) txInfo.locationObjMap.get(oldLocation);
        if (oldCol == null) {
            oldCol = new ArrayList();

            Collection oldColFromObjMaps = objMaps.getLocalIdsForLocation(oldLocation);
            if (oldColFromObjMaps != null) {
                oldCol.addAll(oldColFromObjMaps);
            }
        }

        txInfo.locationObjMap.put(oldLocation, Collections.EMPTY_SET);
        txInfo.locationObjMap.put(newLocation, oldCol);

        invalidateTransactionalDocumentCacheIfNeeded(oldCol);
    }

    /**
     * Records the document's ids and format in the transaction, so lookups inside the transaction
     * see the written state before any file notification arrives.
     */
    private void txChange(IStructuredDocument doc) {
        if (log.isDebugEnabled()) {
            log.debug("txChange: doc=" + doc);
        }

        if (doc == null) {
            throw new IllegalArgumentException("doc is null");
        }
        ILocation loc = doc.getLocation().removeRevision();
        loc = relativizeLocation(loc);

        TxInfo txInfo = getWritableTxInfo();

        Collection ids = new ArrayList(doc.getContainedObjectIds(true));//all contained ids, not only the primary ones
        txInfo.locationObjMap.put(loc, ids);
        invalidateTransactionalDocumentCacheIfNeeded(ids);
        for (Iterator iter = ids.iterator(); iter.hasNext(); ) {
            ILocalId localId = (ILocalId) iter.next();
            txInfo.primaryObjMap.put(localId, loc);
        }

        txInfo.formats.put(loc, doc.getDocumentFormat());
    }

    /**
     * Both locations must belong to this storage. The file storage moves the file; listener events
     * come later from the file notification.
     */
    @Override
    public void moveDocument(ILocation oldLocation, ILocation newLocation) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        checkLocationValidity(oldLocation);
        checkLocationValidity(newLocation);

        if (readOnly) {
            throw new AccessDeniedException(oldLocation, "Read-only storage");
        }

        ILocation absOld = absolutizeLocation(oldLocation);
        ILocation absNew = absolutizeLocation(newLocation);

        module.getPersistenceEngine().getFileStorage().move(absOld, absNew);
        //object events are produced by the file listener
        oldLocation = oldLocation.removeRevision();
        oldLocation = relativizeLocation(oldLocation);
        newLocation = relativizeLocation(newLocation);
        txMove(oldLocation, newLocation);
    }

    @Override
    public void fixupDocument(IDocument doc) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("fixupDocument: doc=" + doc);
        }

        if (doc == null) {
            throw new IllegalArgumentException("doc is null");
        }

        if (readOnly) {
            throw new AccessDeniedException(doc.getLocation(), "Read-only storage");
        }

        ILocation loc = relativizeLocation(doc.getLocation());

        if (doc instanceof IStructuredDocument) {
            IStructuredDocument sdoc = (IStructuredDocument) doc;

            if (sdoc.isInvalid()) {
                throw new IllegalArgumentException("document " + doc
                        + " is not valid");
            }

            Collection idsOnTarget = getObjectIdsForLocation(loc);
            Collection idsToAssign;

            // For an existing location, ids already placed there keep their values, and temporary
            // ids or ids placed elsewhere get new ones.
            if (!idsOnTarget.isEmpty()) {
                //Keep the ids that already belong to this location
                idsToAssign = new ArrayList();
                for (Iterator iter = sdoc.getContainedObjectIds(false).iterator();
                        iter.hasNext(); ) {
                    ILocalId localId = (ILocalId) iter.next();

                    // The lookup uses the transaction overlay, so a location written earlier in
                    // the transaction counts.
                    if (!localId.isTemporary() && loc.removeRevision().equals(getPrimaryObjectLocationWithNull(localId.removeRevision()))) {
                        // rev will be ignored anyway
                        continue;
                    }

                    idsToAssign.add(localId);
                }
                if (log.isDebugEnabled()) {
                    log.debug("fixupDocument: existing document - reassign only some");
                }
            } else {
                //Nothing associated with the requested location
                //Reasssign all, even primary
                idsToAssign = sdoc.getContainedObjectIds(true);
                if (log.isDebugEnabled()) {
                    log.debug("fixupDocument: new document - assign all");
                }
            }

            for (Iterator iter = idsToAssign.iterator(); iter.hasNext(); ) {
                ILocalId idToAssign = (ILocalId) iter.next();

                idgen.generateObjectId(sdoc, idToAssign);
            }
        }
    }

    /**
     * Unmodified documents are skipped after the access checks, so a read-only storage rejects
     * them too.
     */
    private void writeDocumentImpl(IDocument doc) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        if (log.isDebugEnabled()) {
            log.debug("writeDocument: doc=" + doc);
        }

        if (doc == null) {
            throw new IllegalArgumentException("doc is null");
        }

        checkLocationValidity(doc.getLocation());

        if (readOnly) {
            throw new AccessDeniedException(doc.getLocation(), "Read-only storage");
        }

        if (!doc.isModified()) {
            return;
        }

        ILocation absLoc = absolutizeLocation(doc.getLocation());

        if (doc instanceof IStructuredDocument) {
            IStructuredDocument sdoc = (IStructuredDocument) doc;

            if (sdoc.isInvalid()) {
                throw new IllegalArgumentException("document " + doc
                        + " is not valid");
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("writeDocument: absLoc=" + absLoc);
        }

        IFileStorage stor = module.getPersistenceEngine().getFileStorage();

        Boolean locExists = null;
        // Outside module reuse, missing parent folders are created first. Inside it, no existence
        // check is made and store receives null for the existence flag.
        if (!ModuleReuseDeleteContext.isIn()) {
            //do not make folders for module reuse
            locExists = stor.exists(absLoc.removeRevision());
            if (!locExists) {
                ILocation parent = absLoc.getParentLocation();
                if (parent != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("writeDocument: makeFolders " + parent);
                    }
                    stor.makeFolders(parent.removeRevision());
                }
            }
        }

        doc.store(stor, absLoc, locExists);

        if (doc instanceof IStructuredDocument) {
            IStructuredDocument sdoc = (IStructuredDocument) doc;

            // The transaction record is updated after the file is stored, so a failed store leaves
            // no overlay entry.
            txChange(sdoc);
        }

        if (useTransactionalDocumentCache) {
            TxInfo txInfo = getWritableTxInfo();
            ILocation relLoc = relativizeLocation(doc.getLocation());
            // The written document is cached without revision, which is the key readDocument uses
            // for a location changed in the transaction.
            txInfo.docCache.put(relLoc.removeRevision(), doc);
        }
    }

    @Override
    public void writeDocument(IDocument doc) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        MeasureTime mt = null; //lazy
        if (log.isDebugEnabled()) {
            log.debug("writeDocument: loc=" + doc.getLocation());
            mt = new MeasureTime();
        }

        writeDocumentImpl(doc);

        if (log.isDebugEnabled()) {
            log.debug("writeDocument" + mt);
        }
    }

    /**
     * @param localId may be with or without revision
     * @return location (in the repository) or {@code null} if not found
     */
    private ILocation getPrimaryObjectLocationWithNull(ILocalId localId) {
        // Looks in the maps, then in the transaction overlay for ids without revision, then
        // guesses module and wiki page files. Map errors are ignored.
        if (log.isDebugEnabled()) {
            log.debug("getPrimaryObjectLocationWithNull: localId=" + localId);
        }

        if (localId == null) {
            throw new IllegalArgumentException("localId is null");
        }

        ILocation loc = null;
        try {
            loc = objMaps.getPrimaryObjectLocation(localId);
        }
        catch (Exception e) {
            // ignore the exceptions
        }

        // A revisioned id asks about the past, so the transaction overlay is not used.
        if (localId.getRevision() == null) {
            //check the changes made in the transaction
            TxInfo txInfo = getReadOnlyTxInfo();

            if (txInfo.primaryObjMap.containsKey(localId)) {
                loc = (ILocation) txInfo.primaryObjMap.get(localId);

            }

            // An empty id collection for the location means it was deleted or moved away in this
            // transaction.
            if (txInfo.locationObjMap.containsKey(loc)) {
                Collection col = (Collection) txInfo.locationObjMap.get(loc);
                if (col.isEmpty()) {
                    //deleted in the transaction
                    loc = null;
                }
            }
        }

        // Example: Module "Spec" in moduleFolder "Design" is tried as "<context>/<new modules
        // dir>/Design/Spec/document.xml", then under the old directory with "module.xml".
        if (loc == null) {
            // guess the location of modules and wiki pages (existence is not checked)
            String proto = localId.getPrototypeName();
            Map<String, String> dir2fileName = new LinkedHashMap<String, String>();
            if ("Module".equals(proto)) {
                dir2fileName.put(CydeviaProperties.MODULES_DIR_NEW.getLocationPath(), "document.xml");
                dir2fileName.put(CydeviaProperties.MODULES_DIR_OLD.getLocationPath(), "module.xml");
            }
            else if ("WikiPage".equals(proto))
            {
                dir2fileName.put("_wiki", "page.xml");
            }
            for (Map.Entry<String, String> e : dir2fileName.entrySet()) {
                String dir = e.getKey();
                String fileName = e.getValue();
                ILocation guessedLoc = context.getLocation().append(dir);
                if (localId.getContainerId() != null) {
                    guessedLoc = guessedLoc.append(localId.getContainerId().getObjectName());
                }
                guessedLoc = guessedLoc.append(localId.getObjectName()).append(fileName);
                if (localId.getRevision() != null) {
                    guessedLoc = guessedLoc.setRevision(localId.getRevision());
                }
                // A guess is accepted only when the rename record maps it elsewhere; an unchanged
                // result means no known rename and the next directory is tried.
                loc = getCurrentLocation(guessedLoc);
                if (guessedLoc.equals(loc)) {
                    loc = null;
                } else {
                    if (localId.getRevision() != null) {
                        //ensure consistency with the primary object maps
                        loc = loc.setRevision(localId.getRevision());
                    }
                    break;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("getPrimaryObjectLocationWithNull: return " + loc);
        }
        return loc;
    }

    @Override
    public ILocation getPrimaryObjectLocation(ILocalId localId) throws UnknownObjectException {
        ILocation loc = getPrimaryObjectLocationWithNull(localId);
        if (loc == null) {
            throw new UnknownObjectException(localId);
        }
        return loc;
    }

    @Override
    public Collection getObjectIdsForLocation(ILocation location) {
        location = relativizeLocation(location);
        if (location.getRevision() == null) {
            //check the changes made in the transaction
            TxInfo txInfo = getReadOnlyTxInfo();

            if (txInfo.locationObjMap.containsKey(location)) {
                return Collections.unmodifiableCollection((Collection) txInfo.locationObjMap.get(location));
            }
        }

        Collection idsCol /*@GuardedBy("objMaps.lock")*/ = objMaps.getLocalIdsForLocation(location);
        if (idsCol == null) {
            return Collections.EMPTY_SET;
        }
        return idsCol;
    }

    @Override
    public Collection getObjectIdsForLocation(ILocation location, IDataPrototype prototype) {
        Collection col = new HashSet(getObjectIdsForLocation(location));

        for (Iterator iter = col.iterator(); iter.hasNext(); ) {
            ILocalId localId = (ILocalId) iter.next();

            if (!localId.getPrototypeName().equals(prototype.getName())) {
                iter.remove();
            }
        }

        return Collections.unmodifiableCollection(col);
    }

    public Collection getSublocations(ILocation parentLocation) {
        // Asks the maps directly, without the transaction overlay.
        return objMaps.getSublocations(parentLocation);
    }

    @Override
    public Collection getAllPrimaryObjects(String revision, IDataPrototype prototype) {
        Collection col = new HashSet(objMaps.getAllPrimaryObjects(revision));

        for (Iterator iter = col.iterator(); iter.hasNext(); ) {
            ILocalId localId = (ILocalId) iter.next();

            if (!localId.getPrototypeName().equals(prototype.getName())) {
                iter.remove();
            }
        }

        return Collections.unmodifiableCollection(col);
    }

    @Override
    public IStructuredDocument getDocumentForNewObject(IDataObject obj) throws PersistenceException {
        //try the document of the container first
        IObjectId container = module.getDocumentLayouter().
                getContainerForDataObject(obj);
        if (container != null) {
            ILocation loc = getPrimaryObjectLocation(container.getLocalId());
            IStructuredDocument sdoc = (IStructuredDocument)
                    readDocument(loc);
            if (sdoc.canContainObject(obj)) {
                return sdoc;
            }
        }

        //get the default location for the object and read the document
        ILocation loc = module.getDocumentLayouter().
                getLocationForNewObject(this, obj);
        // The && binds first: a WorkItem prototype during module reuse, or any missing document,
        // gets a new empty document in the layouter's format.
        if (ModuleReuseDeleteContext.isIn() && String.valueOf(obj.getPrototype()).indexOf("WorkItem") >= 0 || !existsDocument(loc)) {
            //if the document doesn't exist, return an empty document
            String format;
            format = module.getDocumentLayouter().
                        getDocumentFormatForLocation(this, loc);

            return (IStructuredDocument) module.getDocumentFactory().createDocument(this, loc, format);
        }

        //Otherwise return the read document
        IDocument doc = readDocument(loc);
        if (!(doc instanceof IStructuredDocument)) {
            //new objects can be created only in a structured document
            throw new PersistenceException("Invalid document on location "
                    + loc + " for new object " + obj);
        }

        IStructuredDocument sdoc = (IStructuredDocument) doc;
        if (!sdoc.canContainObject(obj)) {
            //the document cannot accept the new object
            IObjectResolver objectResolver = module.getPersistenceEngine().getObjectResolver();
            SubterraURI prototypeURI = obj.getPrototype();
            String prototype = prototypeURI != null ?
                    objectResolver.getDataPrototypeNameForSubterraURI(prototypeURI)
                    : null;
            String format =
                    "Cannot create the %s in existing location '%s'. Most probably the %s with the same ID already exists.";
            throw new PersistenceException(String.format(format, prototype, loc.getLocationPath(), prototype));
        }

        return sdoc;
    }

    /**
     * Keeps context pointing at the moved context; creation and removal need no action.
     */
    private final IContextChangesListener contextListener = new IContextChangesListener() {
        @Override
        public void contextRemoved(IContextId id) {
        }

        @Override
        public void contextMoved(IContext oldContext, IContext newContext) {
            synchronized (contextLock) {
                context = newContext; //follow the moved context
            }
        }

        @Override
        public void contextCreated(IContextId id) {
        }
    };

    @Override
    public void setDocumentPersistenceModule(IDocumentPersistenceModule module) {
        if (module != null) {
            this.module = module;
            try {
                IContextManager ctxMgr = module.getPersistenceEngine().getContextManager();

                synchronized (contextLock) {
                    context = ctxMgr.getContext(contextId);
                }

                ctxMgr.addContextChangesListener(contextListener,
                        Collections.singleton(contextId));
            }
            catch (UnknownContextException uce) {
                throw new RuntimeException("INTERNAL ERROR: context "
                        + contextId + " is not known", uce);
            }
        } else if (this.module != null) {
            IContextManager ctxMgr = this.module.getPersistenceEngine().getContextManager();
            ctxMgr.removeContextChangesListener(contextListener);

            synchronized (contextLock) {
                context = null;
            }

            //Uninstall the file change listener:
            this.module.getPersistenceEngine().getFileStorage().removeFileChangesListener(bufferingListener);

            this.module = null;
        }
    }

    /**
     * Creates a new buffering wrapper on each call and registers it for the absolute storage
     * locations.
     */
    private void registerFileListener() {
        Collection absLocations = new ArrayList(locations.size());
        for (Iterator iter = locations.iterator(); iter.hasNext(); ) {
            ILocation loc = (ILocation) iter.next();
            ILocation absLoc = absolutizeLocation(loc);
            absLocations.add(absLoc);
        }
        bufferingListener = new BufferingFileChangesListener(fileListener);

        module.getPersistenceEngine().getFileStorage().addFileChangesListener(bufferingListener, absLocations);
    }

    /**
     * Listener to the URIs it wants; an empty collection means all objects. Guarded by its own
     * monitor; LinkedHashMap keeps registration order.
     */
    private final Map<IObjectPersistenceListener, Collection<SubterraURI>> objectListeners = new LinkedHashMap<>();

    /**
     * {@link IObjectPersistenceListener} bulk notification method.
     */
    private interface IListenerInvoker {
        void invoke(IObjectPersistenceListener listener, Collection<SubterraURI> urisToFire, String revision);
    }

    /**
     * Listeners implementing the extended interface receive the revision; plain listeners receive
     * only the URIs.
     */
    private static final IListenerInvoker OBJECTS_CREATED = new IListenerInvoker() {
        @Override
        public void invoke(IObjectPersistenceListener l, Collection<SubterraURI> urisToFire, String revision) {
            if (l instanceof IObjectPersistenceListenerEx) {
                ((IObjectPersistenceListenerEx) l).objectsCreated(urisToFire, revision);
            } else {
                l.objectsCreated(urisToFire);
            }
        }
    };
    private static final IListenerInvoker OBJECTS_MODIFIED = new IListenerInvoker() {
        @Override
        public void invoke(IObjectPersistenceListener l, Collection<SubterraURI> urisToFire, String revision) {
            if (l instanceof IObjectPersistenceListenerEx) {
                ((IObjectPersistenceListenerEx) l).objectsModified(urisToFire, revision);
            } else {
                l.objectsModified(urisToFire);
            }
        }
    };
    private static final IListenerInvoker OBJECTS_REMOVED = new IListenerInvoker() {
        @Override
        public void invoke(IObjectPersistenceListener l, Collection<SubterraURI> urisToFire, String revision) {
            if (l instanceof IObjectPersistenceListenerEx) {
                ((IObjectPersistenceListenerEx) l).objectsRemoved(urisToFire, revision);
            } else {
                l.objectsRemoved(urisToFire);
            }
        }
    };
    private static final IListenerInvoker OBJECTS_NOT_ACCESSIBLE = new IListenerInvoker() {
        @Override
        public void invoke(IObjectPersistenceListener l, Collection<SubterraURI> urisToFire, String revision) {
            if (l instanceof IObjectPersistenceListenerEx) {
                ((IObjectPersistenceListenerEx) l).objectsNotAccessible(urisToFire, revision);
            } else {
                l.objectsNotAccessible(urisToFire);
            }
        }
    };

    /**
     * These wrappers differ only in the invoker passed on.
     */
    private Collection fireObjectCreation(Collection uris, String revision, Collection listeners, @Nullable RevisionStartHandler revisionStartHandler) {
        return fireObjectSomething(uris, revision, listeners, OBJECTS_CREATED, revisionStartHandler);
    }

    private Collection fireObjectModification(Collection uris, String revision, Collection listeners, @Nullable RevisionStartHandler revisionStartHandler) {
        return fireObjectSomething(uris, revision, listeners, OBJECTS_MODIFIED, revisionStartHandler);
    }

    private Collection fireObjectRemoval(Collection uris, String revision, Collection listeners, @Nullable RevisionStartHandler revisionStartHandler) {
        return fireObjectSomething(uris, revision, listeners, OBJECTS_REMOVED, revisionStartHandler);
    }

    private Collection fireObjectInaccessibility(Collection uris, String revision, Collection listeners, @Nullable RevisionStartHandler revisionStartHandler) {
        return fireObjectSomething(uris, revision, listeners, OBJECTS_NOT_ACCESSIBLE, revisionStartHandler);
    }

    /**
     * Notifies the given listeners, or all registered listeners interested in the uris.
     *
     * @param uris       collection of SubterraURI instances
     * @param listeners  {@code null} for regular listeners
     * @param invoker
     * @return a collection of listeners that have relevant objects and thus will fire immediately (e.g. revision end)
     */
    private Collection<IObjectPersistenceListener> fireObjectSomething(Collection<SubterraURI> uris, String revision, Collection<IObjectPersistenceListener> listeners, IListenerInvoker invoker, @Nullable RevisionStartHandler revisionStartHandler) {
        // Given listeners receive all URIs. Otherwise each registered listener receives only the
        // URIs it asked for.
        if (uris == null) {
            throw new IllegalArgumentException("uris is null");
        }

        if (listeners != null) {
            for (IObjectPersistenceListener l : listeners) {
                if (revisionStartHandler != null) {
                    revisionStartHandler.fireRevisionStartIfNeeded(l);
                }
                invoker.invoke(l, Collections.unmodifiableCollection(uris), revision);
            }
            //Let also the caller know about listeners
            return listeners;
        }

        Set<Map.Entry<IObjectPersistenceListener, Collection<SubterraURI>>> entrySet;
        // The entries are copied under the monitor, so listeners are called without holding it and
        // can register or remove listeners.
        synchronized (objectListeners) {
            //Create a safe clone of the map entry set
            entrySet = new LinkedHashSet<Map.Entry<IObjectPersistenceListener, Collection<SubterraURI>>>(objectListeners.entrySet());
        }

        List<IObjectPersistenceListener> touchedListeners = new ArrayList<>(entrySet.size());

        //Now notify all listeners about the objects:
        for (Map.Entry<IObjectPersistenceListener, Collection<SubterraURI>> e : entrySet) {
            IObjectPersistenceListener l = e.getKey();
            Collection<SubterraURI> urisToFire;
            Collection<SubterraURI> listenURICol = e.getValue();
            // Example: a listener interested in {u1, u2} and the URIs {u2, u3} receive {u2}; one
            // interested in {u4} receives nothing and is not counted as touched.
            if (listenURICol.isEmpty()) {
                //Catch-all listener
                urisToFire = uris;
            } else {
                //Send only the requested
                urisToFire = new ArrayList<>(uris);
                urisToFire.retainAll(listenURICol);
            }

            if (!urisToFire.isEmpty()) {
                touchedListeners.add(l);
                if (revisionStartHandler != null) {
                    revisionStartHandler.fireRevisionStartIfNeeded(l);
                }
                invoker.invoke(l, Collections.unmodifiableCollection(urisToFire), revision);
            }
        }

        //Let also the caller know about re-filtered listeners
        return touchedListeners;
    }

    /**
     * Notify all relevant listeners.
     */
    private void fireRevisionEnd(String revision, Collection listeners) {
        // Called with the touched listeners only.
        for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
            IObjectPersistenceListener l = (IObjectPersistenceListener) iter.next();

            l.revisionEnd(revision);
        }
    }

    /**
     * A copy of the registered listeners.
     *
     * @return a collection (LinkedHashSet) of IObjectPersistenceListener instances (may be zero-sized)
     */
    private Set<IObjectPersistenceListener> getListeners() {
        // A copy, so callers can filter it without touching the registry.
        synchronized (objectListeners) {
            return new LinkedHashSet<>(objectListeners.keySet());
        }
    }

    private void fireReindex(boolean reindex) {
        // Sent to every registered listener, whatever its interests.
        for (IObjectPersistenceListener l : getListeners()) {
            l.setReindex(reindex);
        }
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
        synchronized (objectListeners) {
            objectListeners.put(l, new ArrayList());
        }
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
        synchronized (objectListeners) {
            Collection objCol = objectListeners.get(l);
            if (objCol == null) {
                objCol = new ArrayList();
                objectListeners.put(l, objCol);
            }

            objCol.addAll(ids);
        }
    }

    @Override
    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
        synchronized (objectListeners) {
            objectListeners.remove(l);
        }
    }

    /**
     * Replays file changes since fromRevision for one listener. Each changed location gets its
     * created, modified and removed ids from the maps, and every event carries fromRevision.
     */
    private void stuffObjectPersistenceListenerFromRevision(final IObjectPersistenceListener l, final String fromRevision) throws PersistenceException {
        if (l == null) {
            throw new IllegalArgumentException("l is null");
        }
        if (fromRevision == null) {
            throw new IllegalArgumentException("fromRevision is null");
        }

        IFileStorage stor = module.getPersistenceEngine().getFileStorage();
        stor.stuffFileChangesListener(new IFileChangesListener() {
            private void fireCreated(Collection created) {
                if (!created.isEmpty()) {
                    fireObjectCreation(convertLocalIdsToSubterraURIs(created),
                            fromRevision, Collections.singleton(l), null);
                }
            }

            private void fireModified(Collection modified) {
                if (!modified.isEmpty()) {
                    fireObjectModification(convertLocalIdsToSubterraURIs(modified),
                            fromRevision, Collections.singleton(l), null);
                }
            }

            private void fireRemoved(Collection removed) {
                if (!removed.isEmpty()) {
                    fireObjectRemoval(convertLocalIdsToSubterraURIs(removed),
                            fromRevision, Collections.singleton(l), null);
                }
            }

            @Override
            public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
                Collection created = new HashSet(), modified = new HashSet(), removed = new HashSet();
                objMaps.getPrimaryRevisionChanges(newLoc,
                        created, modified, removed);//if doc is moved, we get all new = OK
                fireCreated(created);
                fireModified(modified);
                fireRemoved(removed);
            }

            @Override
            public void resourceModified(ILocation loc) {
                Collection created = new HashSet(), modified = new HashSet(),
                        removed = new HashSet();

                objMaps.getPrimaryRevisionChanges(relativizeLocation(loc),
                        created, modified, removed);

                fireCreated(created);
                fireModified(modified);
                fireRemoved(removed);
            }

            @Override
            public void resourcesRemoved(Collection<ILocation> locs) {
                Collection created = new HashSet(), modified = new HashSet(), removed = new HashSet();
                for (ILocation loc : locs) {
                    objMaps.getPrimaryRevisionChanges(relativizeLocation(loc),
                            created, modified, removed);
                }
                fireCreated(created);
                fireModified(modified);
                fireRemoved(removed);
            }

            @Override
            public void resourceCreated(ILocation loc) {
                Collection created = new HashSet(), modified = new HashSet(),
                        removed = new HashSet();

                objMaps.getPrimaryRevisionChanges(relativizeLocation(loc),
                        created, modified, removed);

                fireCreated(created);
                fireModified(modified);
                fireRemoved(removed);
            }

            @Override
            public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
                resourceCreated(newLoc);
            }

        }, getAbsoluteDocumentStorageLocations(), fromRevision);
    }

    /**
     * Calls objectsCreated.
     */
    @Override
    public void stuffObjectPersistenceListener(final IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
        // With a revision, changes are replayed; without one, every current primary object is
        // reported as created.
        if (fromRevision != null) {
            stuffObjectPersistenceListenerFromRevision(l, fromRevision);
            return;
        }

        IObjectResolver resolver = module.getPersistenceEngine().getObjectResolver();

        Collection uris = new ArrayList();

        // Holds the listener monitor and then the maps' read lock, so registrations wait until the
        // list of objects is complete.
        synchronized (objectListeners) {
            objMaps.runLockedR(new RunnableWEx() {
                @Override
                public Object runWEx() throws Exception {
                    for (Iterator iter = objMaps.getAllPrimaryObjects().iterator(); iter.hasNext(); ) {
                        ILocalId localId = (ILocalId) iter.next();

                        IObjectId objId = ObjectId.getCrossContextObjectId(contextId, localId);
                        SubterraURI uri = resolver.getSubterraURIForObjectId(objId);

                        uris.add(uri);
                    }
                    return null;
                }
            }
            );
        }

        // Nothing is sent when the context has no objects, not even revisionEnd.
        if (!uris.isEmpty()) {
            l.objectsCreated(Collections.unmodifiableCollection(uris));
            l.revisionEnd(null);
        }
    }

    @Override
    public int getAutoPromotion() {
        return autoPromotion;
    }

    @Override
    public void setAutoPromotion(int autoPromotion) {
        this.autoPromotion = autoPromotion;
    }

    @Override
    public String toString() {
        return "DocumentStorage[contextId=" + contextId + ", context=" + context + ", idgen=" + idgen + ", locations=" + locations + ", autoPromotion=" + autoPromotion + ", readOnly=" + readOnly + ", useTransactionalDocumentCache=" + useTransactionalDocumentCache + ", transactionalDocumentCacheSize=" + transactionalDocumentCacheSize + "]";
    }

    @Override
    public void dispose() {
        try {
            saveInternalState(true, true);
        }
        catch (PersistenceException e) {
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    @Override
    public String getDocumentFormatForLocation(ILocation location) {
        location = relativizeLocation(location);
        if (location.getRevision() == null) {
            //check the changes made in the transaction
            TxInfo txInfo = getReadOnlyTxInfo();

            if (txInfo.formats.containsKey(location)) {
                return (String) txInfo.formats.get(location);
            }
        }

        return objMaps.getDocumentFormatForLocation(location);
    }

    @Override
    public Collection getPrimaryObjectLocations(ILocalId localId) throws UnknownObjectException {
        if (log.isDebugEnabled()) {
            log.debug("getPrimaryObjectLocations: localId=" + localId);
        }

        if (localId == null) {
            throw new IllegalArgumentException("localId is null");
        }

        Collection ret = objMaps.getPrimaryObjectLocations(localId);
        if (log.isDebugEnabled()) {
            log.debug("getPrimaryObjectLocations: return " + ret);
        }
        if (ret == null) {
            throw new UnknownObjectException(localId);
        }

        return ret;
    }

    @Override
    public Object[] getPrimaryObjectProperty(ILocalId localId, String propName) {
        if (localId == null) {
            throw new IllegalArgumentException("localId is null");
        }
        if (propName == null) {
            throw new IllegalArgumentException("propName is null");
        }

        Object[] value = objMaps.getPrimaryObjectProperty(localId, propName);

        // save the lazy properties, if any were initialized
        try {
            objMaps.saveIfNeeded();
        }
        catch (IOException e) {
            log.error("Unable to save object maps", e);
        }

        return value;
    }

    public void invalidateTransactionalCache() {
        // Clears the thread's read-only transaction cache.
        if (useTransactionalDocumentCache) {
            TxInfo txInfo = getReadOnlyTxInfo();
            txInfo.docCache.purge();
        }
    }

    public void collectRevisions(ILocalId localId, Collection<String> revisions) {
        // Adds the revisions the maps record for the id into the given collection.
        objMaps.collectRevisions(localId, revisions);
    }

    @Override
    public void shutdownPermanently() {
        Collection allUris = Collections.emptySet();
        try {
            allUris = convertLocalIdsToSubterraURIs(objMaps.getAllPrimaryObjects());
        }
        catch (Exception e) {
            // ignore the exceptions
        }
        fireObjectRemoval(allUris, null, null, null);

        objMaps.disposePermanently();
    }

    @Override
    public boolean internalCheckNewObjectId(@NotNull ILocalId id, boolean skipGaps) {
        return objMaps.checkNewObjectId(id, skipGaps);
    }

    /**
     * Per-thread revision last passed to updateForModification; set before any check and never
     * cleared.
     */
    private final ThreadLocal revision_change_by_pol = new ThreadLocal();

    public String getRevisionChangedByCydevia() {
        return (String) revision_change_by_pol.get();
    }

    /**
     * Set only during reinit replays from empty maps and removed in its finally block.
     */
    private final ThreadLocal f_doNotSentNotifications = new ThreadLocal();

    public boolean doNotSentNotifications() {
        Boolean b = (Boolean) f_doNotSentNotifications.get();
        if (b != null && b.booleanValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * To locate entire document changed bu cydevia. It is contains
     * universal ids of object.
     */
    static class LocatedCUD {
        /**
         * Universal ids by change kind for one document location; LinkedHashSet keeps insertion
         * order and drops duplicates.
         */
        public LinkedHashSet modified = new LinkedHashSet();
        public LinkedHashSet created = new LinkedHashSet();
        public LinkedHashSet removed = new LinkedHashSet();
    }

    /**
     * To keep event that was changed by Cydevia. It is contains universal
     * ids of objects.
     */
    class ChangedByCydevia {
        /**
         * Keyed by location without revision, so records for different revisions of one file
         * merge.
         */
        private Map locatedCUDs = new HashMap();

        /**
         * True after the first record since the last dispose; updateForModification reads this
         * before the records.
         */
        public boolean initialized;

        /**
         * Example: "a/doc.xml@42" and "a/doc.xml@43" both find the record of "a/doc.xml". Without
         * autocreate a missing record gives null.
         */
        public LocatedCUD getLocatedCUD(ILocation location, boolean autocreate) {
            location = location.removeRevision();
            LocatedCUD locatedCUD = (LocatedCUD) locatedCUDs.get(location);
            if (locatedCUD == null && autocreate) {
                locatedCUD = new LocatedCUD();
                locatedCUDs.put(location, locatedCUD);
            }
            return locatedCUD;
        }

        /**
         * Starting a record also clears anything left from before.
         */
        public synchronized void initialize() {
            initialized = true;
            locatedCUDs.clear();
        }

        /**
         * Clears all locations of the thread at once, including those not yet processed.
         */
        public synchronized void dispose() {
            initialized = false;
            locatedCUDs.clear();
        }
    }

    /**
     * Each thread gets its own record, created on first access.
     */
    private final ThreadLocal<ChangedByCydevia> changedByCydevia = new ThreadLocal<ChangedByCydevia>() {
        @Override
        protected ChangedByCydevia initialValue() {
            return new ChangedByCydevia();
        }
    };

    /**
     * A URI already recorded as created in this location is not also recorded as modified.
     */
    public void addModifiedByCydevia(ILocation location, SubterraURI uri) {
        ChangedByCydevia changedByCydevia = setupChangedByCydevia();
        LocatedCUD locatedCUD = changedByCydevia.getLocatedCUD(location, true);
        if (!locatedCUD.created.contains(uri)) {
            locatedCUD.modified.add(uri);
        }
    }

    public void addCreatedByCydevia(ILocation location, SubterraURI uri) {
        ChangedByCydevia changedByCydevia = setupChangedByCydevia();
        LocatedCUD locatedCUD = changedByCydevia.getLocatedCUD(location, true);
        locatedCUD.created.add(uri);
    }

    public void addDeletedByCydevia(ILocation location, SubterraURI uri) {
        ChangedByCydevia changedByCydevia = setupChangedByCydevia();
        LocatedCUD locatedCUD = changedByCydevia.getLocatedCUD(location, true);
        locatedCUD.removed.add(uri);
    }

    /**
     * The first record after a dispose starts a fresh record; later ones add to it.
     */
    private ChangedByCydevia setupChangedByCydevia() {
        ChangedByCydevia cBP = changedByCydevia.get();
        if (!cBP.initialized) {
            cBP.initialize();
        }
        return cBP;
    }

    @Override
    @Nullable
    public List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId) {
        return objMaps.getHistoryRevisions(localId);
    }

    /**
     * Exposes the live maps, not a copy.
     */
    @NotNull
    public IObjectMaps getObjectMaps() {
        return objMaps;
    }
}
