package com.cydevia.example;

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
import com.cydevia.subterra.base.data.model.DataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.impl.Context;
import com.cydevia.subterra.persistence.document.DocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.internal.EngineConfig;
import com.cydevia.subterra.persistence.internal.EngineModulesConfig;
import com.cydevia.subterra.persistence.internal.PersistenceEngine;
import com.cydevia.subterra.persistence.reference.impl.DelegatingReferenceResolver;
import com.cydevia.subterra.persistence.spi.serialization.DelegatingPrimitiveValueSerializer;
import com.cydevia.subterra.persistence.spi.serialization.LocationPrimitiveValueSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The host's wiring of the library: a persistence engine whose one module keeps the objects of
 * the context "Demo" as XML documents in a revisioned file storage below a folder. main runs a
 * few transactions on it and prints what comes back.
 */
public class Example {

    public static final IContextId CONTEXT_ID = ContextId.getContextIdFromClusterAndContext("local", "Demo");

    public static final String PROTOTYPE = "WorkItem";

    public final TransactionProvider txProvider = new TransactionProvider();
    public final PersistenceEngine engine = new PersistenceEngine();
    public final DocumentPersistenceModule module;
    public final DocumentStorage storage;
    public final IDataPrototype prototype;

    /**
     * Wires the engine on the repository and state kept in dir.
     */
    public Example(File dir) throws PersistenceException {
        IObjectResolver resolver = new DefaultObjectResolver("data-service", "data-service");
        ContextManager contexts = new ContextManager();
        contexts.addContext(new Context(CONTEXT_ID, null, Location.getLocationWithRepository("default", "/Demo")), null);
        DataPrototypeProvider prototypes = new DataPrototypeProvider();
        prototype = new DataPrototype(resolver.getSubterraURIForDataPrototypeName(PROTOTYPE), null, PROTOTYPE, false,
                new ArrayList(), new HashMap(), null);
        prototypes.addDataPrototype(prototype);
        DelegatingPrimitiveValueSerializer values = new DelegatingPrimitiveValueSerializer();
        values.addSerializer(ILocation.class, new LocationPrimitiveValueSerializer());

        EngineConfig config = new EngineConfig();
        config.setObjectResolver(resolver);
        config.setContextManager(contexts);
        config.setFileStorage(new LocalFileStorage(new File(dir, "repository"), txProvider));
        config.setTransactionProvider(txProvider);
        config.setPrimitiveValueSerializer(values);
        config.setReferenceResolver(new DelegatingReferenceResolver(engine));
        config.setDataPrototypeProvider(prototypes);
        config.setCustomFieldsProvider(new CustomFieldsProvider());

        XmlObjectIdGenerator idgen = new XmlObjectIdGenerator();
        XmlObjectDocumentLayouter layouter = new XmlObjectDocumentLayouter(CONTEXT_ID, idgen);
        module = new DocumentPersistenceModule(new XmlObjectDocumentFactory(), layouter);
        layouter.setDocumentPersistenceModule(module);
        EngineModulesConfig modules = new EngineModulesConfig();
        modules.addPersistenceModule(module);

        engine.setConfig(Collections.singletonList(config));
        engine.setModulesConfig(Collections.singletonList(modules));
        engine.initializeService(); // adds the module, which must know the engine before its storages

        storage = new DocumentStorage(engine, CONTEXT_ID, Collections.singleton(Location.getLocation("objects")), idgen,
                new File(dir, "state/promotions"), new File(dir, "state/maps"), true, false, null,
                new DocumentStorage.ICachesInvalidator() {
                    public void invalidateInCaches(Collection ids, boolean addWIsSublocs) {
                        // the example keeps no caches of objects
                    }
                });
        module.addDocumentStorage(storage);
        storage.setAutoPromotion(DocumentStorage.AUTOPROMOTION_ON);
        storage.reinit(false, false, false); // reads what earlier runs left in the repository
        engine.initModule(false);
    }

    public void dispose() {
        engine.dispose();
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
        IDataObject obj = DataObjectUtils.createDataObject(prototype.getId());
        if (name != null) {
            obj.setValue("id", name);
        }
        obj.setValue("title", title);
        return (SubterraURI) engine.createObjects(Collections.singleton(obj)).iterator().next();
    }

    public IDataObject read(SubterraURI uri) throws Exception {
        return (IDataObject) engine.getObjects(Collections.singleton(uri)).iterator().next();
    }

    /**
     * The URI of the object at a revision.
     */
    public SubterraURI atRevision(SubterraURI uri, String revision) {
        IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
        return engine.getObjectResolver().getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(revision)));
    }

    private String show(IDataObject obj) {
        String revision = DataObjectUtils.getVersionedDataObjectExtension(obj, engine.getObjectResolver()).getRevision();
        return engine.getObjectResolver().getObjectIdForSubterraURI(obj.getId()).getLocalId().toNormalizedString()
                + " title=" + obj.getValue("title") + " (revision " + revision + ")";
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <folder>");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Example ex = new Example(new File(args[0]));
        try {
            ex.run();
        } finally {
            ex.dispose();
        }
    }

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
        SubterraURI named = create("Named", "Id from the id value");
        commit();
        System.out.println("created " + first + ", " + second + ", " + named);

        begin("read");
        IDataObject obj = read(first);
        System.out.println("read    " + show(obj));
        commit();
        String createdAt = DataObjectUtils.getVersionedDataObjectExtension(obj, engine.getObjectResolver()).getRevision();

        begin("update");
        IDataObject stale = read(first);
        obj.setValue("title", "Updated title");
        engine.updateObjects(Collections.singleton(obj));
        commit();
        begin("read");
        System.out.println("updated " + show(read(first)));
        System.out.println("at " + createdAt + "  " + show(read(atRevision(first, createdAt))));
        commit();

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
        Collection metas = engine.getRevisionMetaObjects(first);
        for (Iterator iter = engine.getObjects(metas).iterator(); iter.hasNext();) {
            IDataObject meta = (IDataObject) iter.next();
            System.out.println("  revision " + meta.getValue("name") + " by " + meta.getValue("author") + ": "
                    + meta.getValue("description"));
        }
    }
}
