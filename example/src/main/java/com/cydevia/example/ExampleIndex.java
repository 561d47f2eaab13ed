package com.cydevia.example;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.internal.ClusterInfoServiceImpl;
import com.cydevia.host.index.EngineObjectAccessor;
import com.cydevia.host.index.H2Db;
import com.cydevia.host.index.IndexFunctionResolver;
import com.cydevia.host.index.PrototypeDocumentCreator;
import com.cydevia.host.repository.RepositoryService;
import com.cydevia.platform.core.Platform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.spi.service.JobService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.SecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.shutdown.ShutdownService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.IndexFactory;
import com.cydevia.subterra.index.config.ConfigParser;
import com.cydevia.subterra.index.config.IndexConfig;
import com.cydevia.subterra.index.ext.IndexStorageConfig;
import com.cydevia.subterra.index.impl.AttachmentIndexerJob;
import com.cydevia.subterra.index.impl.DBHistoryCreatorJob;
import com.cydevia.subterra.index.impl.DBHistoryCreatorKillerJob;
import com.cydevia.subterra.index.impl.ObjectIndex;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The host's wiring of the object index over an example's engine: a head and a history Lucene
 * index below dir/index (configured by index-config.xml beside this class), the index database in
 * an H2 file there, and the platform services and jobs that the index and its background jobs look
 * up. The reindex commands are kept in the platform's work directory (the system property workDir,
 * which the example sets).
 * <p>
 * The platform keeps one reindex history creator and one attachment indexer per process, made for
 * the first index that asks for them, so a process wires one index.
 */
public class ExampleIndex {

    public final H2Db db;
    public final ObjectIndex index;
    public final JobService jobs = new JobService();
    public final ShutdownService shutdown = new ShutdownService();

    public ExampleIndex(Example ex, File dir) throws Exception {
        IPersistenceEngine engine = ex.engine;
        IObjectResolver resolver = engine.getObjectResolver();
        db = new H2Db("jdbc:h2:" + new File(dir, "index/db").getAbsolutePath(), resolver, engine);
        db.create();

        Platform platform = PlatformContext.getPlatform();
        platform.registerService(IPersistenceEngine.class, engine);
        platform.registerService(IObjectResolver.class, resolver);
        platform.registerService(ISecurityService.class, new SecurityService());
        platform.registerService(IShutdownService.class, shutdown);
        platform.registerService(IJobService.class, jobs);
        platform.registerService(ClusterService.class, new ClusterService(new ClusterInfoServiceImpl("node1")));
        platform.registerService(IRepositoryService.class, new RepositoryService(engine.getFileStorage()));
        jobs.registerJobUnitFactory(new AttachmentIndexerJob());
        jobs.registerJobUnitFactory(new DBHistoryCreatorJob());
        jobs.registerJobUnitFactory(new DBHistoryCreatorKillerJob());

        EngineObjectAccessor accessor = new EngineObjectAccessor(engine.getDataObjectProvider());
        IndexFunctionResolver functions = new IndexFunctionResolver(accessor, resolver);
        Document doc;
        try (InputStream in = ExampleIndex.class.getResourceAsStream("index-config.xml")) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // ConfigParser builds a single storage, the head's; the history's is parsed again for a folder of its own
        IndexConfig head = ConfigParser.parseConfig(doc, new File(dir, "index/head").getPath(), functions);
        IndexStorageConfig history = (IndexStorageConfig) ConfigParser.parseConfig(doc, new File(dir, "index/history").getPath(),
                functions).getStorageConfigHead();
        history.setHistorical(true);
        IndexConfig config = new IndexConfig(Arrays.asList(head.getStorageConfigHead(), history), head.getLogicalConfig());
        config.setObjectAccessor(accessor);
        config.setObjectResolver(resolver);
        config.setDocumentCreator(new PrototypeDocumentCreator(config.getLogicalConfig(), accessor, resolver));
        index = (ObjectIndex) IndexFactory.createIndex(config);
        index.setDb(db);
    }

    /**
     * Shuts the platform down (the background indexers stop) and closes the index database.
     */
    public void dispose() {
        shutdown.shutdown();
        db.shutdown();
    }
}
