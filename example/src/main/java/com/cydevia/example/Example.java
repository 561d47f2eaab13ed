/*
 * Builds a persistence engine with one document module for the context Demo, then runs three
 * demonstrations against a folder given on the command line: basic transactions, change tracking
 * through listeners, and indexing with search. The constructor's order matters. Config and modules
 * go to the engine, and initializeService adds the module. The DocumentStorage is then created and
 * registered, the locations history cache gets the file storage, and reinit and initModule follow.
 * All steps share one engine, storage and transaction provider, and engine calls are framed by
 * begin and commit or rollback. main calls dispose in a finally block, so the engine is shut and
 * the history cache saved even when a step fails.
 */
package com.cydevia.example;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.host.context.ContextManager;
import com.cydevia.host.document.XmlObjectDocumentFactory;
import com.cydevia.host.document.XmlObjectDocumentLayouter;
import com.cydevia.host.document.XmlObjectIdGenerator;
import com.cydevia.host.file.LocalFileStorage;
import com.cydevia.host.model.CustomFieldsProvider;
import com.cydevia.host.model.DataPrototypeProvider;
import com.cydevia.host.tx.TransactionProvider;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.DefaultObjectResolver;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.model.DataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.internal.location.LocationWrapper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.impl.AsyncIndexers;
import com.cydevia.subterra.index.impl.AttachmentIndexerJob;
import com.cydevia.subterra.index.impl.CheckoutCallback;
import com.cydevia.subterra.index.impl.DBHistoryCreatorJob;
import com.cydevia.subterra.index.impl.DBNormalHistoryCreator;
import com.cydevia.subterra.index.impl.IndexingJobsStartup;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListenerEx;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.impl.Context;
import com.cydevia.subterra.persistence.document.DocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.internal.LocationsHistoryCache;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.internal.EngineConfig;
import com.cydevia.subterra.persistence.internal.EngineModulesConfig;
import com.cydevia.subterra.persistence.internal.PersistenceEngine;
import com.cydevia.subterra.persistence.reference.impl.DelegatingReferenceResolver;
import com.cydevia.subterra.persistence.spi.serialization.DelegatingPrimitiveValueSerializer;
import com.cydevia.subterra.persistence.spi.serialization.LocationPrimitiveValueSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The host's wiring of the library: a persistence engine whose one module keeps the objects of
 * the context "Demo" as XML documents in a revisioned file storage below a folder. main runs a
 * few transactions on it and prints what comes back.
 */
public class Example {

    /**
     * The cluster is local, and the context matches the one given to the ContextManager with its
     * root /Demo in repository default.
     */
    public static final IContextId CONTEXT_ID = ContextId.getContextIdFromClusterAndContext("local", "Demo");

    /**
     * The one prototype whose objects the example creates, lists and indexes.
     */
    public static final String PROTOTYPE = "WorkItem";

    /**
     * Shared by the file storage and the engine; begin, commit and rollback all go through it.
     */
    public final TransactionProvider txProvider = new TransactionProvider();
    public final PersistenceEngine engine = new PersistenceEngine();
    public final DocumentPersistenceModule module;
    public final DocumentStorage storage;
    public final IDataPrototype prototype;

    /**
     * Wires the engine on the repository and state kept in dir.
     */
    public Example(File dir) throws PersistenceException {
        // The resolver turns object ids into URIs and back for every helper below.
        IObjectResolver resolver = new DefaultObjectResolver("data-service", "data-service");
        ContextManager contexts = new ContextManager();
        contexts.addContext(new Context(CONTEXT_ID, null, Location.getLocationWithRepository("default", "/Demo")));
        DataPrototypeProvider prototypes = new DataPrototypeProvider();
        // The prototype's URI comes from the resolver, so ids built from PROTOTYPE resolve to this
        // prototype.
        prototype = new DataPrototype(resolver.getSubterraURIForDataPrototypeName(PROTOTYPE), null, PROTOTYPE, false,
                new ArrayList(), new HashMap(), null);
        prototypes.addDataPrototype(prototype);
        DelegatingPrimitiveValueSerializer values = new DelegatingPrimitiveValueSerializer();
        // Only ILocation gets a serializer in this setup.
        values.addSerializer(ILocation.class, new LocationPrimitiveValueSerializer());

        EngineConfig config = new EngineConfig();
        config.setObjectResolver(resolver);
        config.setContextManager(contexts);
        // The repository lives in dir/repository and works with the transactions of txProvider.
        config.setFileStorage(new LocalFileStorage(new File(dir, "repository"), txProvider));
        config.setTransactionProvider(txProvider);
        config.setPrimitiveValueSerializer(values);
        // References resolve through the engine itself, which exists already as a field.
        config.setReferenceResolver(new DelegatingReferenceResolver(engine));
        config.setDataPrototypeProvider(prototypes);
        config.setCustomFieldsProvider(new CustomFieldsProvider());

        // The id generator is shared by the layouter and the storage.
        XmlObjectIdGenerator idgen = new XmlObjectIdGenerator();
        XmlObjectDocumentLayouter layouter = new XmlObjectDocumentLayouter(CONTEXT_ID, idgen);
        module = new DocumentPersistenceModule(new XmlObjectDocumentFactory(), layouter);
        // Layouter and module refer to each other, so the link is set once both exist.
        layouter.setDocumentPersistenceModule(module);
        EngineModulesConfig modules = new EngineModulesConfig();
        modules.addPersistenceModule(module);

        engine.setConfig(Collections.singletonList(config));
        engine.setModulesConfig(Collections.singletonList(modules));
        engine.initializeService(); // adds the module, which must know the engine before its storages

        // The storage keeps its promotion log and object maps below dir/state and covers the
        // location objects of the context.
        storage = new DocumentStorage(engine, CONTEXT_ID, Collections.singleton(Location.getLocation("objects")), idgen,
                new File(dir, "state/promotions"), new File(dir, "state/maps"), true, false, null,
                new DocumentStorage.ICachesInvalidator() {
                    public void invalidateInCaches(Collection ids, boolean addWIsSublocs) {
                        // the example keeps no caches of objects
                    }
                });
        // Registered with the module before auto promotion is switched on and before reinit.
        module.addDocumentStorage(storage);
        storage.setAutoPromotion(DocumentStorage.AUTOPROMOTION_ON);
        // The platform's locations history cache follows the file storage; it is kept in
        // database/lhc.ser below the folder named by the system property workDir.
        System.setProperty("workDir", dir.getPath());
        new File(dir, "database").mkdirs();
        LocationsHistoryCache.getInstance().setFileStorage(engine.getFileStorage());
        // registers the file listener that keeps the object maps up to date, and reads what
        // earlier runs left in the repository
        storage.reinit(false, false, false);
        // Comes last, after the storage is registered and reinitialized.
        engine.initModule(false);
    }

    /**
     * The engine is disposed first, then the locations history cache is written out.
     */
    public void dispose() {
        engine.dispose();
        LocationsHistoryCache.getInstance().save();
    }

    public void begin(String message) {
        txProvider.begin("example", message);
    }

    public void commit() throws Exception {
        txProvider.commit();
    }

    /**
     * @param name the "id" value that names the object, null to have the id generator name it
     */
    public SubterraURI create(String name, String title) throws Exception {
        // The new object gets the prototype's id; when name is null no id value is set and the id
        // generator chooses one.
        IDataObject obj = DataObjectUtils.createDataObject(prototype.getId());
        if (name != null) {
            obj.setValue("id", name);
        }
        obj.setValue("title", title);
        // The engine returns the URIs of the created objects, and the first and only one is taken.
        return (SubterraURI) engine.createObjects(Collections.singleton(obj)).iterator().next();
    }

    public IDataObject read(SubterraURI uri) throws Exception {
        // run expects a PersistenceException from this call for a removed object.
        return (IDataObject) engine.getObjects(Collections.singleton(uri)).iterator().next();
    }

    /**
     * The URI of the object at a revision.
     */
    public SubterraURI atRevision(SubterraURI uri, String revision) {
        // The revision is set on the local id, for example WorkItem-1 at revision 3, and the URI
        // is rebuilt from the changed object id.
        IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
        return engine.getObjectResolver().getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(revision)));
    }

    /**
     * Prints the normalized local id, the title and the revision that the versioned extension
     * reports.
     */
    private String show(IDataObject obj) {
        String revision = DataObjectUtils.getVersionedDataObjectExtension(obj, engine.getObjectResolver()).getRevision();
        return engine.getObjectResolver().getObjectIdForSubterraURI(obj.getId()).getLocalId().toNormalizedString()
                + " title=" + obj.getValue("title") + " (revision " + revision + ")";
    }

    /**
     * Exits with status 2 unless exactly one folder is given; logging is cut to warnings.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <folder>");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Example ex = new Example(new File(args[0]));
        // The three steps work on the same repository in this order, and the objects of earlier
        // runs stay in it.
        try {
            ex.run();
            ex.trackChanges();
            ex.indexAndSearch(new File(args[0]));
        } finally {
            ex.dispose();
        }
    }

    /**
     * The objects in the index, wired by {@link ExampleIndex}: they are indexed and searched; the
     * reindex stores its commands, which the background jobs run; then the history and the index
     * database are searched. Last, the checkout callback answers about repository locations.
     */
    private void indexAndSearch(File dir) throws Exception {
        // ExampleIndex gets this example and the folder; its index and jobs are used below and
        // disposed in the finally block.
        ExampleIndex ix = new ExampleIndex(this, dir);
        try {
            List objects = new ArrayList();
            // Collects the URIs of every stored work item, old and new, as the set the index
            // should hold.
            for (Iterator iter = storage.getAllPrimaryObjects(null, prototype).iterator(); iter.hasNext();) {
                objects.add(engine.getObjectResolver().getSubterraURIForObjectId(CONTEXT_ID, (ILocalId) iter.next()));
            }
            // One new object gets an attachment name, which the attachments:manual* search later
            // looks for.
            begin("attachment");
            SubterraURI manual = create(null, "Write the manual");
            IDataObject obj = read(manual);
            obj.setValue("attachments", new ArrayList(Collections.singletonList("manual-draft.odt")));
            engine.updateObjects(Collections.singleton(obj));
            commit();
            objects.add(manual);

            // Objects are split against what the index already holds. For example, an object from
            // an earlier run that is still stored is refreshed rather than added, and one no
            // longer stored is removed.
            Collection earlier = ix.index.searchIndex(PROTOTYPE, "", null); // indexed by earlier runs
            List added = new ArrayList(objects);
            added.removeAll(earlier);
            List kept = new ArrayList(objects);
            kept.retainAll(earlier);
            List gone = new ArrayList(earlier);
            gone.removeAll(objects);
            ix.index.addToIndex(added);
            ix.index.refreshIndex(kept);
            ix.index.removeFromIndex(gone);
            DBNormalHistoryCreator.waitUntilEverythingIsProcessed();
            System.out.println("indexed " + revisions(added) + ", refreshed " + revisions(kept) + ", removed " + revisions(gone)
                    + "; title:updated finds " + revisions(ix.index.searchIndex(PROTOTYPE, "title:updated", "id")));
            System.out.println("  the index database finds title 'Updated title' in "
                    + revisions(ix.index.sqlSearch("SELECT URI FROM FIELDS WHERE NAME = 'title' AND VAL = 'Updated title'")));

            // Named was removed in run; its URI is built from the local id alone.
            SubterraURI named = engine.getObjectResolver().getSubterraURIForObjectId(CONTEXT_ID, LocalId.getLocalId(PROTOTYPE, "Named"));
            AsyncIndexers reindex = ix.index.getReindexAsyncIndexers();
            // The head and history reindex covers every stored object, while Named goes to the
            // reindex of deleted history only.
            ix.index.reindexHeadAndHistory(objects, reindex);
            ix.index.reindexHistoryDeleted(new ArrayList(Collections.singletonList(named)), reindex);
            System.out.println("reindex stored " + reindex.attachmentIndexer.getCommandsCount() + " attachment and "
                    + reindex.historyCreator.getCommandsCount() + " history commands below " + System.getProperty("workDir"));
            // The status is set before IndexingJobsStartup, and the printed job types come from
            // waiting on each job by name.
            StatusFile.getInstance().setStatus("Started OK");
            new IndexingJobsStartup();
            System.out.println("  " + AttachmentIndexerJob.JOB_LABEL + ": " + ix.jobs.waitForJob(AttachmentIndexerJob.JOB_NAME).getType()
                    + ", " + DBHistoryCreatorJob.JOB_LABEL + ": " + ix.jobs.waitForJob(DBHistoryCreatorJob.JOB_NAME).getType());
            System.out.println("  attachments:manual* finds " + revisions(ix.index.searchIndex(PROTOTYPE, "attachments:manual*", "id")));

            // Searches history for part of a title that the first object had before its update in
            // run, and for part of its new one.
            System.out.println("history: title:generated finds " + revisions(ix.index.searchIndex(PROTOTYPE, "title:generated", "id", 0, -1, true))
                    + ", title:updated finds " + revisions(ix.index.searchIndex(PROTOTYPE, "title:updated", "id", 0, -1, true)));
            List namedRevisions = engine.getHistoryRevisions(named);
            // Takes the last entry of Named's history, which is printed as the revision where
            // Named was deleted.
            String deletedAt = ((HistoryRevision) namedRevisions.get(namedRevisions.size() - 1)).getRevision();
            String query = "SELECT URI FROM FIELDS WHERE NAME = 'title' AND VAL = 'Id from the id value'";
            // The same baseline query runs at that revision twice: without deleted objects and
            // with them.
            System.out.println("  the index database at revision " + deletedAt + " (Named deleted) finds " + revisions(
                    ix.index.sqlSearchInBaseline(query, deletedAt, false)) + ", with the deleted objects "
                    + revisions(ix.index.sqlSearchInBaseline(query, deletedAt, true)));

            IFileStorage files = engine.getFileStorage();
            ILocation documents = Location.getLocationWithRepository("default", "/Demo/documents");
            ILocation guide = documents.append("guide.txt");
            // The guide file is written in a transaction of its own only when it does not exist
            // yet, so later runs reuse it.
            if (!files.exists(guide)) {
                begin("guide");
                files.makeFolders(documents);
                files.create(guide);
                files.setContent(guide, new ByteArrayInputStream("How to use the demo".getBytes(StandardCharsets.UTF_8)));
                commit();
            }
            // The checkout callback is asked about the documents folder, its guide and a file that
            // does not exist.
            CheckoutCallback checkout = CheckoutCallback.INSTANCE;
            Collection subs = new ArrayList();
            // Sublocations come wrapped, and each one is unwrapped to its location for printing.
            for (Iterator iter = checkout.getSubLocations(documents).iterator(); iter.hasNext();) {
                subs.add(((LocationWrapper) iter.next()).getLocation());
            }
            System.out.println("checkout: " + documents + " is a folder: " + checkout.isFolder(documents) + ", holds " + subs + "; "
                    + guide + " is a file: " + checkout.isFile(guide) + ", last changed in revision " + checkout.getLatestRevision(guide)
                    + ", reads \"" + new String(checkout.getContent(guide), StandardCharsets.UTF_8) + "\"; "
                    + documents.append("missing.txt") + " exists: " + checkout.exists(documents.append("missing.txt")));
        } finally {
            ix.dispose();
        }
    }

    /** Object names with the revision, if any, e.g. WorkItem-1%3. */
    private String revisions(Collection uris) {
        // Names keep the order of the given collection, with %revision added only where the id
        // carries one.
        Collection result = new ArrayList();
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            ILocalId id = engine.getObjectResolver().getObjectIdForSubterraURI((SubterraURI) iter.next()).getLocalId();
            result.add(id.getObjectName() + (id.getRevision() != null ? "%" + id.getRevision() : ""));
        }
        return result.toString();
    }

    /**
     * Lists the work items left by earlier runs, then creates, reads, updates, tries a stale
     * update, removes and prints histories.
     */
    private void run() throws Exception {
        Collection found = storage.getAllPrimaryObjects(null, prototype);
        System.out.println("found " + found.size() + " objects of earlier runs");
        for (Iterator iter = found.iterator(); iter.hasNext();) {
            ILocalId id = (ILocalId) iter.next();
            System.out.println("  " + show(read(engine.getObjectResolver().getSubterraURIForObjectId(CONTEXT_ID, id))));
        }

        begin("create");
        SubterraURI first = create(null, "Generated id");
        SubterraURI second = create(null, "Another generated id");
        // The first two objects have a null name and are named by the id generator.
        SubterraURI named = create("Named", "Id from the id value");
        commit();
        System.out.println("created " + first + ", " + second + ", " + named);

        begin("read");
        IDataObject obj = read(first);
        System.out.println("read    " + show(obj));
        commit();
        // The revision read before the update, used below to read the object as it was then.
        String createdAt = DataObjectUtils.getVersionedDataObjectExtension(obj, engine.getObjectResolver()).getRevision();

        begin("update");
        // Read before the update is committed, so it keeps the old state for the stale update
        // later on.
        IDataObject stale = read(first);
        obj.setValue("title", "Updated title");
        engine.updateObjects(Collections.singleton(obj));
        commit();
        begin("read");
        System.out.println("updated " + show(read(first)));
        // atRevision builds the URI of the object at its creation revision.
        System.out.println("at " + createdAt + "  " + show(read(atRevision(first, createdAt))));
        commit();

        // The stale copy predates the committed update; a refusal comes as
        // ObjectConflictException, and the transaction is rolled back either way.
        begin("stale update");
        stale.setValue("title", "Stale title");
        try {
            engine.updateObjects(Collections.singleton(stale));
            System.out.println("stale update was taken");
        } catch (ObjectConflictException e) {
            System.out.println("stale update refused: " + e.getMessage());
        }
        txProvider.rollback();

        begin("remove");
        engine.removeObjects(Collections.singleton(named));
        commit();
        begin("read");
        try {
            read(named);
        } catch (PersistenceException e) {
            System.out.println("removed " + named + ": reading it raises " + e.getClass().getSimpleName());
        }
        commit();
        System.out.println("revisions of " + named + ": " + engine.getHistoryRevisions(named));

        System.out.println("revisions of " + first + ": " + engine.getHistoryRevisions(first));
        // Each revision of first has a meta object; its name, author and description are read
        // through getObjects.
        Collection metas = engine.getRevisionMetaObjects(first);
        for (Iterator iter = engine.getObjects(metas).iterator(); iter.hasNext();) {
            IDataObject meta = (IDataObject) iter.next();
            System.out.println("  revision " + meta.getValue("name") + " by " + meta.getValue("author") + ": "
                    + meta.getValue("description"));
        }
    }

    private ILocalId id(SubterraURI uri) {
        return engine.getObjectResolver().getObjectIdForSubterraURI(uri).getLocalId();
    }

    private String name(SubterraURI uri) {
        return id(uri).getObjectName();
    }

    private String names(Collection uris) {
        // A TreeSet sorts the names and drops duplicates.
        Collection names = new TreeSet();
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            names.add(name((SubterraURI) iter.next()));
        }
        return names.toString();
    }

    private String where(SubterraURI uri) {
        // A PersistenceException from the lookup is taken to mean the object is gone.
        try {
            return name(uri) + " is at " + storage.getPrimaryObjectLocation(id(uri));
        } catch (PersistenceException e) {
            return name(uri) + " is gone";
        }
    }

    /**
     * Documents changed through the storage and straight through the file storage: the file
     * listener that reinit registered updates the object maps, and the object listeners hear of it.
     */
    private void trackChanges() throws Exception {
        // Every event is printed, and the variants without a revision pass null; the revision
        // start and end and the reindex flag are ignored.
        IObjectPersistenceListenerEx listener = new IObjectPersistenceListenerEx() {
            public void objectsCreated(Collection ids, String revision) {
                System.out.println("  listener: created " + names(ids) + " in revision " + revision);
            }
            public void objectsModified(Collection ids, String revision) {
                System.out.println("  listener: modified " + names(ids) + " in revision " + revision);
            }
            public void objectsRemoved(Collection ids, String revision) {
                System.out.println("  listener: removed " + names(ids) + " in revision " + revision);
            }
            public void objectsNotAccessible(Collection ids, String revision) {
                System.out.println("  listener: not accessible " + names(ids) + " in revision " + revision);
            }
            public void objectsCreated(Collection ids) {
                objectsCreated(ids, null);
            }
            public void objectsModified(Collection ids) {
                objectsModified(ids, null);
            }
            public void objectsRemoved(Collection ids) {
                objectsRemoved(ids, null);
            }
            public void objectsNotAccessible(Collection ids) {
                objectsNotAccessible(ids, null);
            }
            public void revisionStart(String revision) {
            }
            public void revisionEnd(String revision) {
            }
            public void setReindex(boolean reindex) {
            }
        };
        // Added here and removed at the end of this method, so only these changes are heard.
        module.addObjectPersistenceListener(listener);
        IFileStorage files = engine.getFileStorage();

        System.out.println("create two objects");
        begin("create two");
        SubterraURI tracked = create(null, "Tracked");
        SubterraURI changed = create(null, "Changed outside");
        commit();
        ILocation oldDocument = storage.getPrimaryObjectLocation(id(tracked));
        // The revision in which the tracked document last changed, its creation, used later to
        // look up its old place.
        String createdAt = files.getLastChangedRevision(storage.absolutizeLocation(oldDocument));

        System.out.println("write a new title of " + name(changed) + " straight into its file");
        // The map location is relative and is made absolute before the file storage can read it.
        ILocation file = storage.absolutizeLocation(storage.getPrimaryObjectLocation(id(changed)));
        String xml = new String(files.getContent(file).readAllBytes(), StandardCharsets.UTF_8);
        // Written with no begin around it and not through the storage; the read that follows
        // prints what the engine makes of it.
        files.setContent(file, new ByteArrayInputStream(xml.replace("Changed outside", "Changed in the file")
                .getBytes(StandardCharsets.UTF_8)));
        begin("read");
        System.out.println("  " + show(read(changed)));
        commit();

        ILocation folder = Location.getLocation("objects/Moved-" + name(tracked));
        System.out.println("move the document of " + name(tracked) + " into the new folder " + folder);
        begin("move");
        files.makeFolders(storage.absolutizeLocation(folder));
        // The new path keeps the document's file name below the new folder.
        storage.moveDocument(oldDocument, folder.append(oldDocument.getLastComponent()));
        commit();
        begin("read");
        // Prints the current place, then the place and title at createdAt, from before the move.
        System.out.println("  " + where(tracked) + "; at revision " + createdAt + " it was at "
                + storage.getPrimaryObjectLocation(id(tracked).setRevision(createdAt)) + " with title "
                + read(atRevision(tracked, createdAt)).getValue("title"));
        commit();
        // The static lookup follows the moved-objects map from the old absolute path.
        System.out.println("  the moved-objects map leads from " + storage.absolutizeLocation(oldDocument) + " to "
                + DocumentStorage.getCurrentLocation(storage.absolutizeLocation(oldDocument)));

        ILocation copy = Location.getLocation("objects/Copy-" + name(tracked));
        ILocation copyFolder = storage.absolutizeLocation(copy);
        // The last change of the moved folder, taken before the copy adds a later revision.
        String movedAt = files.getLastChangedRevision(storage.absolutizeLocation(folder));
        System.out.println("copy the folder " + folder + " to " + copy + " straight through the file storage");
        // The copy goes straight through the file storage, outside the document storage and with
        // no begin around it.
        files.copy(storage.absolutizeLocation(folder), copyFolder);
        String copiedAt = files.getLastChangedRevision(copyFolder);
        System.out.println("  " + where(tracked) + " (the newest copy)");
        LocationsHistoryCache history = LocationsHistoryCache.getInstance();
        // The cache is asked about the copied folder at the move revision, before the copy
        // existed, and at the copy revision.
        System.out.println("  below it the locations history cache has " + history.getSubLocations(copyFolder.setRevision(movedAt))
                + " at revision " + movedAt + ", " + history.getSubLocations(copyFolder.setRevision(copiedAt)) + " at revision "
                + copiedAt + " (null where it has no answer)");

        System.out.println("delete the document of " + name(changed));
        begin("delete");
        // Deleted through the storage inside a transaction, so the listener hears of it.
        storage.deleteDocument(storage.getPrimaryObjectLocation(id(changed)));
        commit();
        // The id is checked twice, once as a plain new id and once as id generation would check
        // it; the second result is printed negated.
        System.out.println("  " + where(changed) + "; its id is free: " + storage.internalCheckNewObjectId(id(changed), false)
                + ", but id generation passes it over: " + !storage.internalCheckNewObjectId(id(changed), true));
        module.removeObjectPersistenceListener(listener);
    }
}
