/*
 * Maintains Lucene indices of data objects, a head index and an optional historical one, mirrors
 * indexed objects into a relational store through IDb, and answers Lucene and SQL searches. Add,
 * refresh and remove calls group URIs by index name and split them into batches. Each batch is
 * either processed directly or queued as commands on an AsyncIndexers pair, a DBHistoryCreator and
 * an AttachmentIndexer, which runs afterwards. Batches may run on parallel workers that share one
 * progress counter. Unlimited head search results live in a per-index QueryCache, which write
 * paths clear for each index they touch.
 */
package com.cydevia.subterra.index.impl;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.threads.DaemonThreadFactory;
import com.cydevia.core.util.threads.ParallelWorkers;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LoggingThreadFactory;
import com.cydevia.platform.internal.security.DoAsUserThreadFactory;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.index.AsyncIndexersContext;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexSort;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.QueryIndexException;
import com.cydevia.subterra.index.UserFriendlyIndexException;
import com.cydevia.subterra.index.config.IAliasAttributes;
import com.cydevia.subterra.index.config.IIndexConfig;
import com.cydevia.subterra.index.config.IIndexStorageConfig;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;
import com.cydevia.subterra.index.impl.query.processing.QueryPreprocessor;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.lucene.search.BooleanQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The raw types let the untyped Collection and List parameters of IObjectIndex flow into helpers
 * typed for SubterraURI. Every element is treated as a SubterraURI once getIndex2UrisMap iterates
 * it, so callers must pass URIs only.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ObjectIndex implements IObjectIndex
{

    private static final Logger log = Logger.getLogger(ObjectIndex.class);
    // Receives progress lines of startup reindexing. getStartupLog picks it instead of the class
    // logger when the AsyncIndexers are in startup mode, so the same messages go to different logs
    // depending on the phase.
    private static final Logger startupLog = Logger.getLogger("com.cydevia.platform.startup");
    // Query tracing goes here only while the system property checked in getQueriesLog is true.
    // Otherwise the same debug lines fall back to the class logger.
    private static final Logger queriesLog = Logger.getLogger("com.cydevia.platform.queries");

    private static final String REFRESH_INDEX_THREAD_PREFIX = "ObjectIndex-refreshIndex";
    private static final String REMOVE_FROM_INDEX_THREAD_PREFIX = "ObjectIndex-removeFromIndex";
    // Objects per batch unless the batchLimit system property overrides it. The per-index scaling
    // in getBatchLimit(String) and the size cap in getObjectsLimited both derive from the
    // resulting value.
    private static final int DEFAULT_BATCH_LIMIT = 100;
    // createSort appends this to a requested field that matches no sortable configured field. The
    // result names the sort field of a custom field, e.g. status becomes status.1.
    private static final String CUSTOM_FIELD_SORTING_SUFFIX = ".1";
    // Prototype whose moduleFolder value becomes the container of the placeholder identity built
    // in satisfiesQuery. FAKE is that placeholder's object name.
    private static final String MODULE_PROTO = "Module";
    private static final String MODULE_FOLDER = "moduleFolder";
    private static final String FAKE = "FAKE";

    // Cuts a list into consecutive chunks of at most limit elements using List.subList views, not
    // copies, so the chunks share storage with the input and reflect changes to it. Example: 250
    // elements with limit 100 give 250/100 + 1 = 3 chunks covering [0,100), [100,200) and
    // [200,250). A list no longer than limit, including an empty one, comes back as a one-element
    // array holding the list itself. Because of the division, limit must be positive for any
    // longer list.
    public static List[] splitList(List list, int limit)
    {
        int size = list.size();
        if (size <= limit)
        {
            return new List[]{list};
        }
        else
        {
            // Ceiling division: one extra chunk is added when the size is not a multiple of the
            // limit.
            int sublists = size / limit + (size % limit == 0 ? 0 : 1);
            List[] lists = new List[sublists];
            int pos = 0;
            for (int i = 0; i < lists.length; i++)
            {
                int end = pos + limit;
                if (end >= size)
                {
                    end = size;
                }
                lists[i] = list.subList(pos, end);
                pos = end;
            }
            return lists;
        }
    }

    private static Logger getStartupLog(boolean startup)
    {
        return (startup) ? startupLog : log;
    }

    // Reads the system property on every call, so query logging can be redirected at runtime
    // without reconstructing the index.
    private static Logger getQueriesLog()
    {
        return (Boolean.getBoolean("com.cydevia.platform.queriesLogEnabled"))
                ? queriesLog
                : log;
    }

    // Base directory for the reindex-mode helper stores created in createAsyncIndexers. It is the
    // workDir system property, or the current directory when that property is unset.
    private static File getWorkDir()
    {
        return new File(System.getProperty("workDir", "."));
    }

    // Base batch size read from the batchLimit system property, with DEFAULT_BATCH_LIMIT handed to
    // ObjectHelper.getInt as the fallback. The single-argument constructor uses this value.
    private static final int getBatchLimit()
    {
        return ObjectHelper.getInt(System.getProperty("com.cydevia.subterra.ObjectIndex.batchLimit"), DEFAULT_BATCH_LIMIT);
    }

    // Orders URIs by the object name of their container's local id, so objects in one container
    // sit next to each other before batching. When either URI has no container, the pair compares
    // as equal. Each comparison resolves both URIs through the resolver field, so the comparator
    // only works once the constructor has assigned it.
    private final Comparator<SubterraURI> BY_PARENT = new Comparator<SubterraURI>()
    {

        @Override
        public int compare(SubterraURI o1, SubterraURI o2)
        {
            ILocalId container1 = resolver.getObjectIdForSubterraURI(o1).getLocalId().getContainerId();
            ILocalId container2 = resolver.getObjectIdForSubterraURI(o2).getLocalId().getContainerId();
            return (container1 != null && container2 != null) ? container1.getObjectName().compareTo(container2.getObjectName()) : 0;
        }

    };

    // Orders URIs by their local revision read as a number, so revision 9 sorts before 12 even
    // though the string "12" sorts first. A missing or non-numeric revision counts as 0 and
    // therefore sorts ahead of every positive revision.
    private final Comparator<SubterraURI> BY_REVISION = new Comparator<SubterraURI>()
    {

        @Override
        public int compare(SubterraURI o1, SubterraURI o2)
        {
            return getRev(o1).compareTo(getRev(o2));
        }

        @SuppressWarnings("synthetic-access")
        private Comparable getRev(SubterraURI uri)
        {
            String rev = resolver.getObjectIdForSubterraURI(uri).getLocalId().getRevision();
            if (rev != null)
            {
                try
                {
                    return Long.parseLong(rev);
                }
                catch (NumberFormatException ex)
                {
                }
            }
            return 0L;
        }

    };

    // Base batch size fixed at construction. Add, remove and history paths use it directly as the
    // batch size, refresh paths scale it per index via getBatchLimit(String), and it caps how many
    // objects getObjectsLimited fetches at once.
    private final int batchLimit;
    private final IIndexConfig config;
    private final IDocumentCreator docCreator;
    private final IObjectAccessor accessor;
    private final IObjectResolver resolver;
    // Head wrapper receiving current object state. luceneHistorical holds revision documents and
    // stays null when no historical storage is configured; history reindexing then skips its
    // Lucene step.
    private final LuceneWrapper luceneHead;
    private final LuceneWrapper luceneHistorical;
    // Configured index names. searchIndex answers any resolved name outside this set with an empty
    // result instead of searching.
    private final Set indices;
    // Holds unlimited head search results per index. Write paths call cache.clean for the index
    // they touched so that stale URI lists are dropped.
    private final QueryCache cache;
    private final QueryPreprocessor queryPreprocessor;
    // Assigned through setDb, which the constructor only triggers when a global Guice injector
    // exists, so it can stay null. The add, refresh, remove, SQL and enumeration paths test it for
    // null. The reindex, history and attachment-refresh methods call it without a check.
    private IDb db;

    // Uses the batch size from the system property read by getBatchLimit().
    public ObjectIndex(IIndexConfig config) throws IndexException
    {
        this(config, getBatchLimit());
    }

    // Wires helpers from the configuration, deletes leftover write.lock files, and only then opens
    // the head and optional historical Lucene wrappers over all configured index names. The order
    // matters because Lucene keeps its writer lock in write.lock files. An IOException while
    // opening becomes an IndexException. Member injection runs last, after every final field has
    // been set.
    public ObjectIndex(IIndexConfig config, int batchLimit) throws IndexException
    {
        this.config = config;
        this.batchLimit = batchLimit;
        docCreator = config.getDocumentCreator();
        accessor = config.getObjectAccesor();
        resolver = config.getObjectResolver();
        queryPreprocessor = new QueryPreprocessor();

        IIndexStorageConfig storageConfigHead = config.getStorageConfigHead();
        IIndexStorageConfig storageConfigHistorical = config.getStorageConfigHistorical();
        wipeOldLocks(storageConfigHead.getIndicesRootLocation());

        String[] indexNames = config.getLogicalConfig().getIndexNames();

        try
        {
            luceneHead = new LuceneWrapper(storageConfigHead, indexNames, docCreator);
        }
        catch (IOException e)
        {
            throw new IndexException("Unable to initialize the index.", e);
        }

        // Historical storage is optional, and its lock files are wiped only when that storage
        // exists.
        if (storageConfigHistorical != null)
        {
            wipeOldLocks(storageConfigHistorical.getIndicesRootLocation());
            try
            {
                luceneHistorical = new LuceneWrapper(storageConfigHistorical, indexNames, docCreator);
            }
            catch (IOException e)
            {
                throw new IndexException("Unable to initialize the index.", e);
            }
        }
        else
        {
            luceneHistorical = null;
        }
        // The name set and the query cache are built from the same index list given to the
        // wrappers, so searchIndex, the cache and Lucene agree on which indices exist.
        indices = new HashSet<String>(Arrays.asList(indexNames));
        cache = new QueryCache(indexNames);

        // Without a global injector, setDb is not invoked here, and db stays null unless a caller
        // sets it later.
        Injector globalInjector = GuicePlatform.getGlobalInjector();
        if (globalInjector != null)
        {
            globalInjector.injectMembers(this);
        }
    }

    // Guice injection point for the relational store that mirrors head and history objects. The
    // constructor reaches it through injectMembers when a global injector exists.
    @Inject
    public void setDb(IDb db)
    {
        this.db = db;
    }

    // Recursively deletes every file named write.lock under rootDir and its subdirectories. A root
    // that is not a directory is skipped. The boolean returned by File.delete is ignored, so a
    // lock that cannot be deleted simply remains.
    private void wipeOldLocks(File rootDir)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Deleting old lock files inside " + rootDir.getAbsolutePath());
        }

        if (rootDir != null && rootDir.isDirectory())
        {
            File[] files = rootDir.listFiles(new FilenameFilter()
            {

                @Override
                public boolean accept(File dir, String name)
                {
                    return "write.lock".equals(name);
                }

            });
            if (files != null)
            {
                for (File file : files)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Deleting old lock file " + file.getAbsolutePath());
                    }
                    file.delete();
                }
            }

            File[] dirs = rootDir.listFiles(new FileFilter()
            {

                @Override
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }

            });
            if (dirs != null)
            {
                for (File dir : dirs)
                {
                    wipeOldLocks(dir);
                }
            }
        }
    }

    // Adds objects as new documents, one index at a time. getIndex2UrisMap assigns each URI to
    // every index it belongs to. An IOException for one index is logged, the loop moves on, and a
    // single IndexException is thrown at the end. Any other exception is rethrown unchecked at
    // once, leaving later indices unprocessed. The finally block clears that index's query cache
    // even when adding failed part way.
    @Override
    public void addToIndex(Collection objectUris) throws IndexException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Adding to index: " + objectUris);
        }
        boolean exception = false;

        Map index2uris = getIndex2UrisMap(objectUris);

        for (Iterator iter = index2uris.entrySet().iterator(); iter.hasNext();)
        {
            Entry entry = (Entry) iter.next();
            String index = (String) entry.getKey();
            List uris = (List) entry.getValue();

            try
            {
                log.info("adding " + uris.size() + " objects to index:" + index + " ... ");
                addToIndex(index, uris);
            }
            catch (IOException e)
            {
                log.error("Unable to add objects to index. SubterraURIs: " + uris, e);
                exception = true;
            }
            catch (Exception ex)
            {
                ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            }
            finally
            {
                cache.clean(index);
            }
        }

        if (exception)
        {
            throw new IndexException("Unable to add objects to index. See log for details.");
        }
    }

    // Processes one index's URIs in batches of batchLimit, each inside a fresh InternalROTxContext
    // and DisposableContext that are closed before the next batch starts. The async indexers
    // collect commands across all batches. Inside an AsyncIndexersContext they are the same
    // instance used by other calls in that context.
    private void addToIndex(String index, List allUris) throws Exception
    {
        MeasureTime mt = null;
        if (log.isDebugEnabled())
        {
            log.debug("addToIndex");
            mt = new MeasureTime();
        }

        AsyncIndexers asyncIndexers = getAsyncIndexers();

        List[] lists = splitList(allUris, batchLimit);
        int totalGroups = lists.length;
        for (int i = 0; i < totalGroups; i++)
        {
            List uris = lists[i];
            int group = i + 1;
            try (InternalROTxContext internalROTxContext = new InternalROTxContext(); DisposableContext disposableContext = new DisposableContext())
            {
                addToIndex(index, uris, asyncIndexers, group, totalGroups);
            }
        }

        // Triggered only after every batch has been handled or queued, so all follow-up commands
        // for this index are already collected.
        asyncIndexers.run(false);

        if (log.isDebugEnabled())
        {
            log.debug("addToIndex" + mt);
        }
    }

    // Handles one batch. For an index that is not fully async, objects are loaded, turned into
    // documents and added to the head index; they are then persisted to the database and a history
    // command is queued. For a fully async index nothing is indexed here, and the batch is only
    // queued for the attachment indexer and the history creator.
    private void addToIndex(String index, List uris, AsyncIndexers asyncIndexers, int group, int totalGroups) throws IOException
    {
        if (!isFullyAsync(index, false))
        {
            if (log.isDebugEnabled())
            {
                log.debug("getDocuments  " + uris.size() + " objects to index " + index + ", group " + group + "/" + totalGroups);
            }
            // getDocuments skips null objects and may produce several documents per object, so
            // docs and daos need not have equal lengths.
            List daos = getObjects(uris);
            List<IIndexDocument> docs = getDocuments(index, daos);

            MeasureTime mt = null;
            if (log.isDebugEnabled())
            {
                log.debug("Adding to index " + uris.size() + " ids, group " + group + "/" + totalGroups);
                mt = new MeasureTime();
            }

            luceneHead.addToIndex(index, docs);

            if (log.isDebugEnabled())
            {
                log.debug("addToIndex lucene" + mt);
            }

            // Pairs are formed position by position up to the shorter of the two lists. They carry
            // no deletion term because the documents were just added, not replaced.
            List<LuceneWrapper.RefreshPair> rps = new ArrayList<LuceneWrapper.RefreshPair>(daos.size());
            int s = Math.min(daos.size(), docs.size());

            for (int j = 0; j < s; j++)
            {
                rps.add(new LuceneWrapper.RefreshPair(null, new LuceneWrapper.RefreshPair.DocumentAccessor(docs.get(j)), (IDataObject) daos
                        .get(j)));
            }

            try
            {
                // Database writes use create mode here (true). A failure from persistToDB is
                // wrapped unchecked and leaves the already added Lucene documents in place.
                persistToDB(index, rps, true, asyncIndexers.historyCreator);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            // The second HistoryCommand flag is true unless historyCreator.isFromReindex() is
            // true. The trailing false matches persistToDB and differs from the true used by
            // removeFromDB.
            asyncIndexers.attachmentIndexer.addCommand(new AttachmentIndexingCommand(uris, false));
            asyncIndexers.historyCreator.addCommand(new HistoryCommand(index, uris, !asyncIndexers.historyCreator.isFromReindex(), false));
        }
    }

    // Creates a fresh reindex-mode pair whose history creator and attachment indexer keep their
    // data under the work directory. It is meant for reindexHeadAndHistory and
    // reindexHistoryDeleted, and neither of those methods runs it.
    @Override
    public AsyncIndexers getReindexAsyncIndexers()
    {
        return createAsyncIndexers(true, false);
    }

    // Outside an AsyncIndexersContext, every call gets its own non-reindex indexers. Inside one,
    // the first call creates indexers flagged as in-context and stores them in the context, and
    // later calls in that context reuse them. Commands from several index operations therefore
    // accumulate in the same indexers.
    private AsyncIndexers getAsyncIndexers()
    {
        if (!AsyncIndexersContext.isIn())
        {
            return createAsyncIndexers(false, false);
        }
        else
        {
            AsyncIndexers asyncIndexers = AsyncIndexersContext.getAsyncIndexers();
            if (asyncIndexers == null)
            {
                asyncIndexers = createAsyncIndexers(false, true);
                AsyncIndexersContext.setAsyncIndexers(asyncIndexers);
            }
            return asyncIndexers;
        }
    }

    // Reindex mode places the history creator's store in workDir/database and the attachment
    // indexer's store in workDir/aindexer. Normal mode passes null for both homes. Both helpers
    // come from their getInstance factories, which decide whether an instance is new or shared.
    private AsyncIndexers createAsyncIndexers(boolean reindex, boolean inContext)
    {
        DBHistoryCreator historyCreator;
        AttachmentIndexer attachmentIndexer;

        if (reindex)
        {
            File reindexerDBHome = new File(getWorkDir(), "database"); //$NON-NLS-1$
            historyCreator = DBHistoryCreator.getInstance(db, this, reindex, reindexerDBHome);
            File reindexerAttachmentHome = new File(getWorkDir(), "aindexer"); //$NON-NLS-1$
            attachmentIndexer = AttachmentIndexer.getInstance(this, reindex, reindexerAttachmentHome);
        }
        else
        {
            historyCreator = DBHistoryCreator.getInstance(db, this, reindex, null);
            attachmentIndexer = AttachmentIndexer.getInstance(this, reindex, null);
        }

        return new AsyncIndexers(historyCreator, attachmentIndexer, inContext, reindex);
    }

    // True when the index is configured fully async and the caller did not ask for async fields.
    // Asking for them forces the synchronous path even for a fully async index, as refreshIndex
    // with includeAsyncFields does.
    private boolean isFullyAsync(String index, boolean includeAsyncFields)
    {
        if (!includeAsyncFields && config.getLogicalConfig().isFullyAsync(index))
        {
            return true;
        }
        return false;
    }

    // Applies the same rule as isFullyAsync to the partially async setting. With
    // includeAsyncFields the attachment follow-up is skipped, because the documents were already
    // built with async fields included.
    private boolean isPartiallyAsync(String index, boolean includeAsyncFields)
    {
        if (!includeAsyncFields && config.getLogicalConfig().isPartiallyAsync(index))
        {
            return true;
        }
        return false;
    }

    @Override
    public void refreshIndex(Collection objectUris) throws IndexException
    {
        refreshIndex(objectUris, false);
    }

    // Refreshes existing documents and their database rows for the given URIs, then runs the async
    // indexers that collected the follow-up commands.
    @Override
    public void refreshIndex(Collection objectUris, boolean includeAsyncFields) throws IndexException
    {
        AsyncIndexers asyncIndexers = getAsyncIndexers();
        refreshIndex(objectUris, asyncIndexers, includeAsyncFields);
        asyncIndexers.run(false);
    }

    // Startup reindex entry. The caller's indexers are used and not run here. When they report
    // startup mode, each batch inside refreshIndex takes the reindexHeadAndHistory branch.
    @Override
    public void reindexHeadAndHistory(@NotNull Collection<SubterraURI> objectUris, @NotNull AsyncIndexers asyncIndexers) throws IndexException
    {
        refreshIndex(objectUris, asyncIndexers, false);
    }

    // Queues history reindexing of deleted objects without touching the head index. For a fully
    // async index the URIs are sorted by container first. Each per-index batch then becomes one
    // ReindexHistoryCommand, queued inside its own disposable and startup context. Any failure is
    // rethrown unchecked at once, so later indices are not planned.
    @Override
    public void reindexHistoryDeleted(@NotNull Collection<SubterraURI> deletedUris, @NotNull AsyncIndexers asyncIndexers)
            throws IndexException
    {
        startupLog.info("Planning reindex history of " + deletedUris.size() + " deleted objects BEGIN");
        Map<String, List<SubterraURI>> index2uris = getIndex2UrisMap(deletedUris);
        for (Iterator iter = index2uris.entrySet().iterator(); iter.hasNext();)
        {
            Entry<String, List<SubterraURI>> entry = (Entry) iter.next();
            String index = entry.getKey();
            List<SubterraURI> allUris = entry.getValue();

            startupLog.info(" -- Planning reindex of " + allUris.size() + " deleted objects in index: " + index);

            try
            {
                if (isFullyAsync(index, false))
                {
                    Collections.sort(allUris, BY_PARENT);
                }

                List[] splitUris = splitList(allUris, getBatchLimit(index));
                for (List<SubterraURI> uris : splitUris)
                {
                    try (DisposableContext disposableContext = new DisposableContext();
                            StartupContext startupContext = new StartupContext(asyncIndexers.isStartup()))
                    {
                        reindexHistoryAsync(index, uris, asyncIndexers);
                    }
                }
            }
            catch (Exception e)
            {
                ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
            }
        }
        startupLog.info("Planning reindex history of " + deletedUris.size() + " deleted objects END");
    }

    // Scales the base batch per index: with batchLimit 100, Revision gets 10000 and TestRun gets
    // 10. Math.max keeps TestRun at 1 or more for small limits such as 5, because splitList
    // divides by the limit.
    private int getBatchLimit(@NotNull String index)
    {
        if ("Revision".equals(index))
        {
            return batchLimit * 100;
        }
        else if ("TestRun".equals(index))
        {
            return Math.max(1, batchLimit / 10);
        }
        return batchLimit;
    }

    // Uses the same per-index loop as addToIndex. An IOException is logged and reported after all
    // indices as one IndexException, other exceptions abort at once, and each index's query cache
    // is cleared in the finally block.
    private void refreshIndex(Collection objectUris, AsyncIndexers asyncIndexers, boolean includeAsyncFields) throws IndexException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Refreshing in index: " + objectUris);
        }
        boolean exception = false;

        Map index2uris = getIndex2UrisMap(objectUris);
        for (Iterator iter = index2uris.entrySet().iterator(); iter.hasNext();)
        {
            Entry entry = (Entry) iter.next();
            String index = (String) entry.getKey();
            List uris = (List) entry.getValue();

            try
            {
                // The deferred marker shows that the index will be handled only through queued
                // commands.
                getStartupLog(asyncIndexers.isStartup()).info(" -- Refreshing " + uris.size() + " objects in index: " + index
                        + (isFullyAsync(index, includeAsyncFields) ? " (deferred)" : ""));
                refreshIndex(index, uris, asyncIndexers, includeAsyncFields);
            }
            catch (IOException e)
            {
                log.error("Unable to refresh documents in index (some could be deleted). SubterraURIs: " + uris, e);
                exception = true;
            }
            catch (Exception ex)
            {
                ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            }
            finally
            {
                cache.clean(index);
            }
        }

        if (exception)
        {
            throw new IndexException("Unable to refresh documents in index (some could be deleted). See log for details.");
        }
    }

    // Drives one index's refresh. It sorts by container for fully async indices, splits by the
    // per-index batch limit, and runs each batch as a task. Tasks run on parallel workers only
    // when there is more than one batch, ParallelRefreshContext allows it, and more than one
    // worker is configured. Otherwise each task runs inline on the calling thread, where an
    // exception ends the loop at once.
    private void refreshIndex(final String index, List allUris, final AsyncIndexers asyncIndexers, final boolean includeAsyncFields)
            throws Exception
    {
        MeasureTime mt = null;
        if (log.isDebugEnabled())
        {
            log.debug("refreshIndex");
            mt = new MeasureTime();
        }
        int total = allUris.size();
        // One-element array so the anonymous tasks can add to a shared progress count. total and
        // resolved together give the percentage logged by getRefreshPairsImpl.
        final int[] resolved = new int[1];

        if (isFullyAsync(index, false))
        {
            Collections.sort(allUris, BY_PARENT); // group objects by their parent container
        }
        List[] lists = splitList(allUris, getBatchLimit(index));
        int totalGroups = lists.length;

        ParallelWorkers<Object> workers = null;

        LoggingThreadFactory loggingThreadFactory = null;

        if (totalGroups > 1 && ParallelRefreshContext.isParallelRefreshAllowed())
        {
            int numOfWorkers = StartupConfig.getNumOfWorkersObjectIndexing();
            log.info("Startup workers for phase 7: " + numOfWorkers);
            if (numOfWorkers > 1)
            {
                loggingThreadFactory = new LoggingThreadFactory(DoAsUserThreadFactory
                        .doAsCurrentUser(new DaemonThreadFactory(REFRESH_INDEX_THREAD_PREFIX)));
                // There are never more workers than batches: 3 batches with 8 configured workers
                // give 3 threads. Thread names come from the DaemonThreadFactory with the refresh
                // prefix.
                workers = new ParallelWorkers<Object>(Math.min(totalGroups, numOfWorkers), loggingThreadFactory);
            }
        }

        try
        {
            for (int j = 0; j < totalGroups; j++)
            {
                final List uris = lists[j];

                Callable<Object> task = new Callable<Object>()
                {
                    @Override
                    public Object call() throws Exception
                    {
                        // Each task opens its own transaction, location cache, disposable and
                        // startup contexts on whichever thread runs it, and closes them when its
                        // batch ends.
                        try (InternalROTxContext internalROTxContext = new InternalROTxContext();
                                LocationCacheContext locationCacheContext = new LocationCacheContext(null, false);
                                DisposableContext disposableContext = new DisposableContext();
                                StartupContext startupContext = new StartupContext(asyncIndexers.isStartup()))
                        {
                            // Startup-mode indexers send each batch through reindexHeadAndHistory,
                            // which also deletes head entries of missing objects and queues
                            // history. Otherwise only the head is refreshed, and missing objects
                            // produce no pairs.
                            if (asyncIndexers.isStartup())
                            {
                                reindexHeadAndHistory(index, uris, asyncIndexers, total, resolved);
                            }
                            else
                            {
                                refreshIndex(index, uris, asyncIndexers, includeAsyncFields, total, resolved);
                            }
                        }
                        return null;
                    };
                };

                if (workers != null)
                {
                    workers.addTask(task);
                }
                else
                {
                    task.call();
                }
            }

            if (workers != null)
            {
                // Waits on each future in turn. ProgressMonitorContext.maybeRethrowCanceled sees
                // each failure first; when it returns, the error is only logged and the remaining
                // futures are still awaited.
                for (Future<Object> f : workers.getAllFutures())
                {
                    try
                    {
                        f.get();
                    }
                    catch (Exception e)
                    {
                        ProgressMonitorContext.maybeRethrowCanceled(e);
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        finally
        {
            if (workers != null)
            {
                workers.dispose();
            }
        }

        if (loggingThreadFactory != null)
        {
            loggingThreadFactory.waitTillAllAreLogged();
        }

        if (log.isDebugEnabled())
        {
            log.debug("refreshIndex" + mt);
        }
    }

    // Startup path for one batch. Head entries are rebuilt now or queued, depending on the index's
    // async setting, and history reindexing is queued for the batch in either case.
    private void reindexHeadAndHistory(@NotNull String index, @NotNull List<SubterraURI> uris, @NotNull AsyncIndexers asyncIndexers, int total,
            @NotNull int[] resolved) throws IOException
    {
        if (!isFullyAsync(index, false))
        {
            reindexHeadPartiallyAsync(index, uris, asyncIndexers, total, resolved);
        }
        else
        {
            reindexHeadAsync(index, uris, asyncIndexers);
        }

        reindexHistoryAsync(index, uris, asyncIndexers);
    }

    // Head work for a fully async index goes to the attachment indexer as a ReindexHeadCommand.
    // reindexHistoryAsync likewise hands history to the history creator.
    private void reindexHeadAsync(@NotNull String index, @NotNull List<SubterraURI> uris, @NotNull AsyncIndexers asyncIndexers)
    {
        asyncIndexers.attachmentIndexer.addCommand(new ReindexHeadCommand(index, uris));
    }

    private void reindexHistoryAsync(@NotNull String index, @NotNull List<SubterraURI> uris, @NotNull AsyncIndexers asyncIndexers)
    {
        asyncIndexers.historyCreator.addCommand(new ReindexHistoryCommand(index, uris));
    }

    // Consumes uris window by window. getObjectsLimited fetches a prefix that always includes at
    // least the first URI, so each pass shrinks the list and the loop ends. Because position i in
    // daos belongs to uris.get(i), nulls identify objects that no longer exist. Those lose their
    // head documents and head rows, while found objects are refreshed in Lucene and persisted in
    // create mode.
    private void reindexHeadPartiallyAsync(@NotNull String index, @NotNull List<SubterraURI> uris, @NotNull AsyncIndexers asyncIndexers,
            int total, @NotNull int[] resolved) throws IOException
    {
        while (!uris.isEmpty())
        {
            List<IDataObject> daos = getObjectsLimited(uris);
            List<IDataObject> existingDAOs = new LinkedList<>();
            List<SubterraURI> deletedURIs = new LinkedList<>();
            for (int i = 0; i < daos.size(); i++)
            {
                IDataObject dao = daos.get(i);
                if (dao != null)
                {
                    existingDAOs.add(dao);
                }
                else
                {
                    deletedURIs.add(uris.get(i));
                }
            }

            int[] countRef = new int[1];
            // reindexPhase is true for startup creation and async fields are left out. For
            // partially async indices, attachments are queued below instead.
            List<LuceneWrapper.RefreshPair> refreshPairs = getRefreshPairsImpl(index, daos, total, resolved, true, false, countRef);
            if (!refreshPairs.isEmpty()) luceneHead.refreshInIndex(index, refreshPairs);

            if (!deletedURIs.isEmpty())
            {
                List<IIndexTerm> terms = getDeletionTerms(index, deletedURIs);
                luceneHead.removeFromIndex(index, terms);
            }

            if (!existingDAOs.isEmpty())
            {
                db.persistHead(existingDAOs, true);
            }

            if (!deletedURIs.isEmpty())
            {
                db.deleteFromHead(deletedURIs);
            }

            // For a partially async index, only objects whose attachments value is a non-empty
            // collection are queued, each by its own URI, for head reindexing by the attachment
            // indexer.
            if (isPartiallyAsync(index, false))
            {
                List<SubterraURI> attUris = new ArrayList<>();
                for (LuceneWrapper.RefreshPair rp : refreshPairs)
                {
                    if (hasAttachments(rp.dao))
                    {
                        attUris.add(rp.dao.getId());
                    }
                }

                if (!attUris.isEmpty())
                {
                    reindexHeadAsync(index, attUris, asyncIndexers);
                }
            }

            // subList keeps a view onto the caller's batch list. Advancing by daos.size() skips
            // exactly the URIs fetched, null ones included.
            uris = uris.subList(daos.size(), uris.size());
        }
    }

    // Rebuilds the head synchronously with async fields included, checking the progress monitor
    // for cancellation between steps. On cancellation it returns quietly and keeps whatever
    // earlier steps of the current window already wrote. The query cache is cleared after each
    // window's Lucene changes, before the database writes.
    protected void reindexHead(@NotNull String index, @NotNull List<SubterraURI> uris, @NotNull IProgressMonitor progress) throws Exception
    {
        int total = uris.size();
        int[] resolved = new int[1];

        while (!uris.isEmpty())
        {
            List<IDataObject> daos = getObjectsLimited(uris);
            if (progress.isCanceled())
            {
                return;
            }

            List<IDataObject> existingDAOs = new LinkedList<>();
            List<SubterraURI> deletedURIs = new LinkedList<>();
            for (int i = 0; i < daos.size(); i++)
            {
                IDataObject dao = daos.get(i);
                if (dao != null)
                {
                    existingDAOs.add(dao);
                }
                else
                {
                    deletedURIs.add(uris.get(i));
                }
            }
            if (progress.isCanceled())
            {
                return;
            }

            int[] countRef = new int[1];
            List<LuceneWrapper.RefreshPair> refreshPairs = getRefreshPairsImpl(index, daos, total, resolved, false, true, countRef);
            if (!refreshPairs.isEmpty()) luceneHead.refreshInIndex(index, refreshPairs);

            if (!deletedURIs.isEmpty())
            {
                List<IIndexTerm> terms = getDeletionTerms(index, deletedURIs);
                luceneHead.removeFromIndex(index, terms);
            }
            cache.clean(index);

            if (progress.isCanceled())
            {
                return;
            }

            if (!existingDAOs.isEmpty())
            {
                db.persistHead(existingDAOs, true);
            }

            if (!deletedURIs.isEmpty())
            {
                db.deleteFromHead(deletedURIs);
            }

            if (progress.isCanceled())
            {
                return;
            }

            uris = uris.subList(daos.size(), uris.size());
        }
    }

    // Rebuilds the historical index and history rows for the given URIs. Returns false on
    // cancellation, and true when finished or when there is no history at all. Each URI
    // contributes its complete history, and a URI with no known history is added as a deleted
    // entry. The combined list is sorted by URI and then by numeric revision. Existing revisions
    // are then reindexed in size-limited windows, and deleted ones are marked in the database in
    // batchLimit chunks.
    protected boolean reindexHistory(@NotNull String index, @NotNull List<SubterraURI> uris, @NotNull IProgressMonitor progress)
            throws Exception
    {
        IPersistenceEngine persistenceEngine = PlatformContext.getPlatform().lookupService(IPersistenceEngine.class);
        IObjectResolver objectResolver = PlatformContext.getPlatform().lookupService(IObjectResolver.class);

        List<HistoryURI> history = new ArrayList<>();
        for (SubterraURI uri : uris)
        {
            List<HistoryURI> objectHistory = DBHelper.collectCompleteHistory(uri, persistenceEngine, objectResolver);
            if (objectHistory != null)
            {
                history.addAll(objectHistory);
            }
            else
            {
                history.add(new HistoryURI(uri, true)); // unknown deleted object, pass to the DB, lets it add to the
                // history as is
            }

            if (progress.isCanceled())
            {
                return false;
            }
        }

        if (history.isEmpty())
        {
            return true;
        }

        Collections.sort(history, new HistoryURI.ByURI(BY_REVISION)); // important to sort by ID first and then by
        // revision

        while (!history.isEmpty())
        {
            // The outer loop ends only once history is empty, so it depends on the extract calls
            // removing from history the entries they return.
            List<SubterraURI> existedURIs = HistoryURI.extractExistedURIs(history);
            int total = existedURIs.size();
            int[] resolved = new int[1];

            while (!existedURIs.isEmpty())
            {
                // Raw objects are fetched inside a RawRevisionMapContext. As in
                // reindexHeadPartiallyAsync, each pass consumes at least one URI from the front.
                List<IDataObject> daos = getRawObjectsLimited(existedURIs);
                if (progress.isCanceled())
                {
                    return false;
                }

                int[] countRef = new int[1];
                List<LuceneWrapper.RefreshPair> refreshPairs = getRefreshPairsImpl(index, daos, total, resolved, false, true, countRef);

                // Without historical storage the Lucene step is skipped, but history rows are
                // still written.
                if (luceneHistorical != null)
                {
                    luceneHistorical.refreshInIndex(index, refreshPairs);
                }

                if (progress.isCanceled())
                {
                    return false;
                }

                // Null entries are dropped before transformation, so only found objects reach
                // persistHistory, which is called with removal false.
                List<IDataObject> historyDaos = transformDaosForHistory(daos, persistenceEngine, objectResolver);
                db.persistHistory(historyDaos, false);

                if (progress.isCanceled())
                {
                    return false;
                }

                // This subList view covers exactly the URIs fetched in this pass. Clearing it
                // after invalidation removes them from existedURIs and moves the window forward.
                List<SubterraURI> reindexedURIs = existedURIs.subList(0, daos.size());

                accessor.invalidateObjects(reindexedURIs);

                if (progress.isCanceled())
                {
                    return false;
                }

                reindexedURIs.clear();
            }

            List<SubterraURI> deletedURIs = HistoryURI.extractDeletedURIs(history);
            List[] deletedURIsBatches = splitList(deletedURIs, batchLimit);
            for (List<SubterraURI> deletedURIsBatch : deletedURIsBatches)
            {
                db.markAsDeletedInHistory(deletedURIsBatch);

                if (progress.isCanceled())
                {
                    return false;
                }
            }
        }

        return true;
    }

    // Converts found objects into their history form via DBHelper.transformDao and skips nulls, so
    // the output can be shorter than the input.
    @NotNull
    private List<IDataObject> transformDaosForHistory(@NotNull List<IDataObject> daos, @NotNull IPersistenceEngine persistenceEngine,
            @NotNull IObjectResolver objectResolver) throws Exception
    {
        List<IDataObject> historyDaos = new LinkedList<>();
        for (IDataObject dao : daos)
        {
            if (dao != null)
            {
                historyDaos.add(DBHelper.transformDao(persistenceEngine, objectResolver, dao));
            }
        }
        return historyDaos;
    }

    // Refreshes one batch synchronously unless the index counts as fully async. Each pass fetches
    // a size-limited window, replaces its head documents, persists rows with create false and
    // queues history. countRef reports how many URIs the window consumed, null ones included, and
    // that count drives the subList advance. Fully async batches are only queued for the
    // attachment indexer and the history creator.
    private void refreshIndex(String index, List uris, AsyncIndexers asyncIndexers, boolean includeAsyncFields, int total, int[] resolved)
            throws IOException
    {
        if (!isFullyAsync(index, includeAsyncFields))
        {
            while (!uris.isEmpty())
            {
                int[] countRef = new int[1];

                List<LuceneWrapper.RefreshPair> refreshPairs = getRefreshPairsLimited(index, uris, total, resolved, false, includeAsyncFields,
                        countRef);

                luceneHead.refreshInIndex(index, refreshPairs);

                persistToDB(index, refreshPairs, false, asyncIndexers.historyCreator);

                if (isPartiallyAsync(index, includeAsyncFields))
                {
                    List<SubterraURI> attUris = new ArrayList<>();
                    for (LuceneWrapper.RefreshPair rp : refreshPairs)
                    {
                        if (hasAttachments(rp.dao))
                        {
                            attUris.add(rp.dao.getId());
                        }
                    }

                    if (!attUris.isEmpty())
                    {
                        asyncIndexers.attachmentIndexer.addCommand(new AttachmentIndexingCommand(attUris, false));
                    }
                }

                uris = uris.subList(countRef[0], uris.size());
            }
        }
        else
        {
            asyncIndexers.attachmentIndexer.addCommand(new AttachmentIndexingCommand(uris, false));
            asyncIndexers.historyCreator.addCommand(new HistoryCommand(index, uris, !asyncIndexers.historyCreator.isFromReindex(), false));
        }
    }

    // An object counts as having attachments only when its attachments value is a Collection with
    // at least one element. Null or any other type counts as none.
    private boolean hasAttachments(IDataObject dao)
    {
        final String ATTACHMENTS = "attachments";

        Object att = dao.getValue(ATTACHMENTS);
        if (att instanceof Collection && !((Collection<?>) att).isEmpty())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // Persists one data object per refresh pair into the head tables, so an object with several
    // documents is passed several times. It then queues a history command for the pairs' URIs.
    // create is true from addToIndex and false from refreshes. With no database nothing happens,
    // and no history command is queued either.
    private void persistToDB(String index, List<LuceneWrapper.RefreshPair> refreshPairs, boolean create, DBHistoryCreator historyCreator)
    {
        if (db != null)
        {
            List<IDataObject> daos = new ArrayList<>(refreshPairs.size());
            for (LuceneWrapper.RefreshPair rp : refreshPairs)
            {
                daos.add(rp.dao);
            }
            db.persistHead(daos, create);

            List<SubterraURI> uris = new ArrayList<>();
            for (LuceneWrapper.RefreshPair rp : refreshPairs)
            {
                uris.add(rp.uri);
            }

            historyCreator.addCommand(new HistoryCommand(index, uris, !historyCreator.isFromReindex(), false));
        }
    }

    // Deletes the given URIs from the database and queues a history command for
    // urisWithoutRevision with the last flag true. Like persistToDB, it does nothing without a
    // database.
    private void removeFromDB(String index, Collection<SubterraURI> uris, List<SubterraURI> urisWithoutRevision,
            DBHistoryCreator historyCreator)
    {
        if (db != null)
        {
            db.delete(uris);
            historyCreator.addCommand(new HistoryCommand(index, urisWithoutRevision, !historyCreator.isFromReindex(), true));
        }
    }

    // Handles history commands. Each URI's history is collected through DBHelper.collectHistory
    // with justLast, falling back to the URI itself when that returns false. The list is sorted by
    // numeric revision and processed in batchLimit chunks. Each chunk refreshes the historical
    // index, persists transformed objects with the removal flag and invalidates the chunk in the
    // accessor. Returns false as soon as the monitor reports cancellation, true otherwise.
    boolean internalPersistHistoryToDB(String index, List<SubterraURI> uris, boolean justLast, boolean removal, IProgressMonitor progress)
            throws Exception
    {
        IPersistenceEngine pe = PlatformContext.getPlatform().lookupService(IPersistenceEngine.class);
        IObjectResolver or = PlatformContext.getPlatform().lookupService(IObjectResolver.class);

        List<SubterraURI> history = new ArrayList<>();
        for (SubterraURI u : uris)
        {
            if (!DBHelper.collectHistory(u, history, pe, or, justLast))
            {
                history.add(u); // last resort
            }

            if (progress.isCanceled())
            {
                return false;
            }
        }

        if (history.isEmpty())
        {
            return true;
        }

        Collections.sort(history, BY_REVISION);

        int total = history.size();
        List[] split = splitList(history, batchLimit);
        int[] resolved = new int[1];
        for (List<SubterraURI> list : split)
        {
            // Each chunk runs in its own disposable and object-map caching context. A cancellation
            // return inside the chunk still passes through try-with-resources, which closes both
            // contexts.
            try (DisposableContext disposableContext = new DisposableContext();
                    ObjectMapsCachingContext cachingContext = new ObjectMapsCachingContext())
            {
                List<LuceneWrapper.RefreshPair> refreshPairs = getRefreshPairs(index, list, total, resolved, false, true);
                if (progress.isCanceled())
                {
                    return false;
                }

                if (luceneHistorical != null)
                {
                    luceneHistorical.refreshInIndex(index, refreshPairs);
                }

                if (progress.isCanceled())
                {
                    return false;
                }

                List<IDataObject> daos = transformDaos(refreshPairs, pe, or);
                db.persistHistory(daos, removal);

                accessor.invalidateObjects(list);
            }

            if (progress.isCanceled())
            {
                return false;
            }
        }

        return true;
    }

    // Handles attachment commands. The set gathers each URI, unless removing, plus its container's
    // URI, built by swapping the local id for the container id. LinkedHashSet keeps first-seen
    // order and drops repeats, so two children of one container refresh that container once. After
    // grouping by index, removal deletes documents and rows; a refresh rebuilds head documents
    // with async fields in batchLimit chunks, clears the cache and persists in create mode.
    void internalRefreshAttachments(List<SubterraURI> uris, boolean removal, IProgressMonitor progress) throws Exception
    {
        Set<SubterraURI> alluris = new LinkedHashSet<>();

        for (SubterraURI uri : uris)
        {
            if (!removal)
            {
                alluris.add(uri);
            }

            IObjectId oid = resolver.getObjectIdForSubterraURI(uri);
            ILocalId containerId = oid.getLocalId().getContainerId();

            if (containerId != null)
            {
                oid = oid.setLocalId(containerId);
                alluris.add(resolver.getSubterraURIForObjectId(oid));
            }
        }

        Map<String, List<SubterraURI>> index2UrisMap = getIndex2UrisMap(alluris);

        for (Entry<String, List<SubterraURI>> e : index2UrisMap.entrySet())
        {
            String index = e.getKey();
            List<SubterraURI> toRefresh = e.getValue();

            // Removal uses the original uris for both the Lucene terms and the database delete.
            // The index group's URIs, containers included, are passed as the history list.
            if (removal)
            {
                List terms = getDeletionTerms(index, uris);
                luceneHead.removeFromIndex(index, terms);
                removeFromDB(index, uris, new ArrayList<>(toRefresh), getAsyncIndexers().historyCreator);
            }
            else
            {
                int total = toRefresh.size();
                List[] split = splitList(toRefresh, batchLimit);
                int[] resolved = new int[1];
                for (List<SubterraURI> list : split)
                {
                    try (DisposableContext disposableContext = new DisposableContext();
                            ObjectMapsCachingContext cachingContext = new ObjectMapsCachingContext())
                    {
                        List<LuceneWrapper.RefreshPair> refreshPairs = getRefreshPairs(index, list, total, resolved, false, true);
                        if (progress.isCanceled())
                        {
                            return;
                        }

                        luceneHead.refreshInIndex(index, refreshPairs);
                        cache.clean(index);

                        if (progress.isCanceled())
                        {
                            return;
                        }

                        List<IDataObject> daos = new ArrayList<>(refreshPairs.size());
                        for (LuceneWrapper.RefreshPair rp : refreshPairs)
                        {
                            daos.add(rp.dao);
                        }
                        db.persistHead(daos, true);
                    }

                    if (progress.isCanceled())
                    {
                        return;
                    }
                }
            }
        }
    }

    // Runs SQL against the mirrored database. Without a database the result is an empty immutable
    // list.
    @Override
    public List<SubterraURI> sqlSearch(String sqlQuery)
    {
        if (db != null)
        {
            return db.searchForURIs(sqlQuery);
        }
        else
        {
            return Collections.emptyList();
        }
    }

    // The revision string goes through Long.parseLong, so a non-numeric revision throws
    // NumberFormatException. Otherwise this behaves like sqlSearch, with a baseline revision and
    // an option to include deleted objects.
    @Override
    public List<SubterraURI> sqlSearchInBaseline(String sqlQuery, String revision, boolean includeDeleted)
    {
        if (db != null)
        {
            return db.searchForURIsInBaseline(sqlQuery, Long.parseLong(revision), includeDeleted);
        }
        else
        {
            return Collections.emptyList();
        }
    }

    // Replaces the documents of the given objects in one index. Documents are built first with
    // async fields included; then all existing documents of those URIs are deleted and the new
    // ones added. historical selects the wrapper, so true works only when historical storage was
    // configured. An IOException becomes unchecked, and the cache is cleared either way.
    @Override
    public void internalRefreshIndex(String index, Collection<IDataObject> objects, boolean historical) throws IndexException
    {
        List<IIndexDocument> documents = new ArrayList<>(objects.size());
        List<SubterraURI> uris = new ArrayList<>();

        for (IDataObject dao : objects)
        {
            SubterraURI uri = dao.getId();
            uris.add(uri);

            IIndexDocument[] docs = docCreator.createDocuments(index, dao, false, true);
            documents.addAll(Arrays.asList(docs));
        }

        try
        {
            // Deletion runs even when no documents were built, so objects that now yield none
            // simply disappear from the index.
            internalDeleteFromIndex(index, uris, historical);
            if (!documents.isEmpty())
            {
                LuceneWrapper lucene = historical ? luceneHistorical : luceneHead;
                lucene.addToIndex(index, documents);
            }
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        finally
        {
            cache.clean(index);
        }
    }

    // Deletes every document matching the deletion terms the document creator produces for each
    // URI, in head or historical storage, and clears the cache afterwards.
    @Override
    public void internalDeleteFromIndex(String index, Collection<SubterraURI> uris, boolean historical) throws IndexException
    {
        List<IIndexTerm> deletionTerms = new ArrayList<>(uris.size());
        for (SubterraURI uri : uris)
        {
            IIndexTerm[] dterms = docCreator.createDeletionTerms(index, uri);
            deletionTerms.addAll(Arrays.asList(dterms));
        }

        try
        {
            LuceneWrapper lucene = historical ? luceneHistorical : luceneHead;
            lucene.removeFromIndex(index, deletionTerms);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        finally
        {
            cache.clean(index);
        }
    }

    @Override
    public void removeFromIndex(Collection objectUris) throws IndexException
    {
        AsyncIndexers asyncIndexers = getAsyncIndexers();
        removeFromIndex(objectUris, asyncIndexers);
        asyncIndexers.run(false);
    }

    // Removes objects index by index. Besides a caught exception, a true result from the batch
    // method also counts as a failure for that index.
    @Override
    public void removeFromIndex(Collection objectUris, AsyncIndexers asyncIndexers) throws IndexException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Removing from index: " + objectUris);
        }
        boolean exception = false;

        Map index2uris = getIndex2UrisMap(objectUris);
        for (Iterator iter = index2uris.entrySet().iterator(); iter.hasNext();)
        {
            Entry entry = (Entry) iter.next();
            String index = (String) entry.getKey();
            List uris = (List) entry.getValue();

            try
            {
                log.info(" -- Removing " + uris.size() + " objects from index: " + index);
                exception = removeFromIndex(uris, index, asyncIndexers) || exception;
            }
            catch (Exception e)
            {
                // The exception is logged here. Only the combined IndexException after the loop
                // reports the failure, and other indices are still processed.
                log.error(e.getMessage(), e);
                exception = true;
            }
            finally
            {
                cache.clean(index);
            }
        }

        if (exception)
        {
            throw new IndexException("Unable to remove objects from index. See log for details.");
        }
    }

    // Splits one index's URIs into batchLimit chunks and removes each one, inline or on parallel
    // workers under the same conditions as refreshIndex. The return value is the inverse of
    // statusOK: true means at least one batch failed or threw. Exceptions on the inline path are
    // wrapped unchecked. The finally block disposes the workers and waits for their logging.
    @SuppressWarnings("TypeMayBeWeakened")
    private boolean removeFromIndex(final List allUris, final String index, final AsyncIndexers asyncIndexers)
    {
        List[] lists = splitList(allUris, batchLimit);
        int totalGroups = lists.length;

        ParallelWorkers<Boolean> workers = null;
        LoggingThreadFactory loggingThreadFactory = null;

        if (totalGroups > 1 && ParallelRefreshContext.isParallelRefreshAllowed())
        {
            int numOfWorkers = StartupConfig.getNumOfWorkersObjectIndexing();
            log.info("Startup workers for phase 7: " + numOfWorkers);
            if (numOfWorkers > 1)
            {
                loggingThreadFactory = new LoggingThreadFactory(DoAsUserThreadFactory
                        .doAsCurrentUser(new DaemonThreadFactory(REMOVE_FROM_INDEX_THREAD_PREFIX)));
                workers = new ParallelWorkers<Boolean>(Math.min(totalGroups, numOfWorkers), loggingThreadFactory);
            }
        }

        boolean statusOK = true;
        int total = allUris.size();
        final int[] resolved = new int[1];

        try
        {
            for (int j = 0; j < totalGroups; j++)
            {
                final List uris = lists[j];
                Callable<Boolean> task = new Callable<Boolean>()
                {
                    @Override
                    public Boolean call() throws Exception
                    {
                        try (LocationCacheContext locationCacheContext = new LocationCacheContext(null, false);
                                DisposableContext disposableContext = new DisposableContext())
                        {
                            return Boolean.valueOf(removeFromIndexImpl(uris, index, asyncIndexers, resolved, total).booleanValue());
                        }
                    };
                };
                if (workers != null)
                {
                    workers.addTask(task);
                }
                else
                {
                    // task.call() is evaluated before the &&, so every batch still runs after an
                    // earlier failure, and the status keeps that failure.
                    statusOK = task.call().booleanValue() && statusOK;
                }
            }

            if (workers != null)
            {
                for (Future<Boolean> f : workers.getAllFutures())
                {
                    try
                    {
                        // Every future is awaited, also after a failed batch, so that each
                        // worker failure surfaces through the catch below.
                        statusOK = f.get().booleanValue() && statusOK;
                    }

                    catch (Exception e)
                    {
                        ProgressMonitorContext.maybeRethrowCanceled(e);
                        statusOK = false;
                        log.error(e.getMessage(), e);
                    }
                }
            }

            return !statusOK;

        }
        catch (Exception e)
        {
            statusOK = false;
            throw new RuntimeException(e);
        }
        finally
        {
            if (workers != null)
            {
                workers.dispose();
            }
            if (loggingThreadFactory != null)
            {
                loggingThreadFactory.waitTillAllAreLogged();
            }
        }
    }

    // Removes one batch. Revisions are stripped from the URIs so that deletion terms target
    // revision-less identities, and those documents leave the head index. The original URIs are
    // deleted from the database, and history is queued for the stripped ones. Fully async indices
    // also queue an attachment removal. Progress is shared through resolved, e.g. 150 of 300 logs
    // 50%. An IOException yields FALSE instead of throwing.
    private Boolean removeFromIndexImpl(final List uris, final String index, final AsyncIndexers asyncIndexers, final int[] resolved,
            final int total)
    {
        // Without a resolver the URIs are used as given.
        Collection<SubterraURI> urisWithoutRevision = (resolver != null) ? DBHelper.setRevision(resolver, uris, null) : uris;
        List<IIndexTerm> terms = getDeletionTerms(index, urisWithoutRevision);
        try
        {
            luceneHead.removeFromIndex(index, terms);
            removeFromDB(index, uris, new ArrayList<>(urisWithoutRevision), asyncIndexers.historyCreator);

            if (isFullyAsync(index, false))
            {
                asyncIndexers.attachmentIndexer.addCommand(new AttachmentIndexingCommand(uris, true));
            }
            resolved[0] += uris.size();
            log.info(" -- -- " + resolved[0] + " from " + total + " objects were removed (" + (resolved[0] * 100 / total) + "%)");
            return Boolean.TRUE;
        }
        catch (IOException e)
        {
            log.error("Unable to remove objects from index. SubterraURIs: " + urisWithoutRevision, e);
            return Boolean.FALSE;
        }
    }

    // Groups URIs under every index the document creator assigns them to, so one URI can appear in
    // several lists. A URI assigned to no index is dropped. The lists are fresh ArrayLists that
    // the caller owns; the refresh paths sort them in place.
    private Map<String, List<SubterraURI>> getIndex2UrisMap(Collection<SubterraURI> objectUris)
    {
        Map<String, List<SubterraURI>> i2u = new HashMap<>();
        for (SubterraURI uri : objectUris)
        {
            String[] indices = docCreator.getIndicesForObject(uri);
            for (String index : indices)
            {
                List<SubterraURI> urisList = i2u.get(index);
                if (urisList == null)
                {
                    urisList = new ArrayList<>();
                    i2u.put(index, urisList);
                }
                urisList.add(uri);
            }
        }

        // Sort the indexes to get a stable processing order.
        List<String> keys = new ArrayList<>(i2u.keySet());
        Collections.sort(keys);

        Map<String, List<SubterraURI>> result = new LinkedHashMap<>(i2u.size());
        for (String key : keys)
        {
            result.put(key, i2u.get(key));
        }

        return result;
    }

    // Loads the objects in one accessor call on a copy of the list, with timing logged at debug
    // level.
    private List getObjects(List uris)
    {
        MeasureTime mt = null;
        if (log.isDebugEnabled())
        {
            log.debug("getObjects");
            mt = new MeasureTime();
        }
        List daos = accessor.getObjects(new ArrayList(uris));
        if (log.isDebugEnabled())
        {
            log.debug("getObjects" + mt);
        }
        return daos;
    }

    // Windows the URIs the same way as getObjectsLimited, but inside a RawRevisionMapContext,
    // which is closed before the list is returned.
    @NotNull
    private List<IDataObject> getRawObjectsLimited(@NotNull List<SubterraURI> uris)
    {
        try (RawRevisionMapContext context = new RawRevisionMapContext())
        {
            return getObjectsLimited(uris);
        }
    }

    /**
     * Gets a reasonable amount of data objects. At most {@link #batchLimit} objects are returned,
     * fewer if their total size gets too large.
     * 
     * @param uris ordered collection of URIs to get objects
     * @return list of data objects, a non-null position in the list means the object is present by
     *         the associated URI and a null position means the object is absent for the associated
     *         URI
     */
    private List<IDataObject> getObjectsLimited(List<SubterraURI> uris)
    {
        // With batchLimit 100, a window stops after 100 entries or once the summed sizeOf of found
        // objects reaches 200000, whichever comes first. The object that crosses the size limit is
        // still included. Nulls count toward the entry limit only.
        final int limit = 2000 * batchLimit;
        List<IDataObject> daos = new ArrayList<>(batchLimit);
        int size = 0;
        for (SubterraURI uri : uris)
        {
            IDataObject dao = accessor.getObject(uri);
            daos.add(dao);
            if (dao != null) // check the size only in not null objects
            {
                size += DataObjectIndexUtils.sizeOf(dao);
                if (size >= limit)
                {
                    break;
                }
            }
            if (daos.size() >= batchLimit)
            {
                break;
            }
        }
        return daos;
    }

    // Builds documents with reindexPhase and async fields off. Null objects are counted for
    // progress but skipped, and an object whose creation throws is logged and left out, so the
    // output is not aligned position by position with the input.
    private List<IIndexDocument> getDocuments(String index, List daos)
    {
        List<IIndexDocument> documents = new ArrayList<>(daos.size());
        int resolved = 0;
        int lastI = 0;
        for (Iterator iter = daos.iterator(); iter.hasNext();)
        {
            IDataObject dao = (IDataObject) iter.next();
            resolved++;
            // Logs once per hundred items: lastI rises when resolved reaches 100, 200 and so on.
            // The summary line after the loop appears only when at least one such line was logged.
            if (resolved / 100 > lastI)
            {
                lastI++;
                log.info(" -- PROGRESS: " + resolved + " index items from " + daos.size() + " were already prepared, ...");
            }
            if (dao == null)
            {
                continue;
            }
            try
            {
                IIndexDocument[] daoDocs = docCreator.createDocuments(index, dao, false, false);
                documents.addAll(Arrays.asList(daoDocs));
            }
            catch (Exception e)
            {
                log.error(
                        "Failed to create index document for object: uri=" + dao.getId() + ", index=" + index
                                + ". THE OBJECT WILL NOT BE INDEXED!",
                        e);
            }
        }
        if (lastI > 0)
        {
            log.info(" -- PROGRESS: " + resolved + "  index items were created.");
        }
        return documents;
    }

    /**
     * Gets a list of refresh pairs for a reasonable amount of data objects from the given ordered
     * list of URIs.
     * <p>
     * The size of returned list of refresh pairs may be smaller or greater than
     * {@link #batchLimit}:
     * <ul>
     * <li>Absent data objects produce no refresh pairs.</li>
     * <li>One data object can have several refresh pairs, one per index document.</li>
     * <li>Fewer URIs are processed if the total size of the data objects turns out to be too
     * large.</li>
     * </ul>
     * 
     * @param index
     * @param uris ordered collection of SubterraURIs
     * @param total total number of URIs, used for progress logging
     * @param resolved position 0 holds the number of objects processed so far and is increased by
     *            the number of objects processed by this call
     * @param reindexPhase true if the reindexing is being performed at startup time
     * @param includeAsyncFields true if the async fields of objects should be also indexed
     * @param countRef position 0 returns the number of URIs processed by this call
     * @return a list of refresh pairs for analyzed data objects
     */
    private List<LuceneWrapper.RefreshPair> getRefreshPairsLimited(String index, List uris, int total, int[] resolved,
            boolean reindexPhase, boolean includeAsyncFields, int[] countRef)
    {
        return getRefreshPairsImpl(index, getObjectsLimited(uris), total, resolved, reindexPhase, includeAsyncFields, countRef);
    }

    // Unbounded variant: loads all given URIs in one accessor call and discards the consumed
    // count.
    private List<LuceneWrapper.RefreshPair> getRefreshPairs(String index, List uris, int total, int[] resolved, boolean reindexPhase,
            boolean includeAsyncFields)
    {
        return getRefreshPairsImpl(index, getObjects(uris), total, resolved, reindexPhase, includeAsyncFields, new int[1]);
    }

    /**
     * @param index
     * @param daos
     * @param total
     * @param resolved
     * @param reindexPhase true if the reindexing is being performed at startup time.
     * @param includeAsyncFields true if the async fields of objects should be also indexed
     * @param countRef position 0 is increased by the number of data objects processed
     * @return a list of refresh pairs for analyzed data objects
     */
    @SuppressWarnings("null")
    private List<LuceneWrapper.RefreshPair> getRefreshPairsImpl(final String index, @NotNull List<IDataObject> daos, int total, int[] resolved,
            final boolean reindexPhase, final boolean includeAsyncFields, final int[] countRef)
    {
        List<LuceneWrapper.RefreshPair> pairs = new ArrayList<>(daos.size());

        for (final IDataObject dao : daos)
        {
            // Both counters advance for null objects too, so countRef grows by daos.size() and
            // matches the URIs consumed.
            resolved[0]++;
            countRef[0]++;

            if (dao != null)
            {
                final SubterraURI uri = dao.getId();
                try
                {
                    // The number of deletion terms fixes the number of pairs. Each pair's getter
                    // builds the document lazily: it creates all documents for the object and
                    // picks its own position. For example, two terms give two pairs, and each get
                    // rebuilds both documents. A differing document count throws
                    // IllegalStateException when get is called. An error while creating terms is
                    // logged, and that object gets no pairs.
                    IIndexTerm[] terms = docCreator.createDeletionTerms(index, uri);
                    for (int i = 0; i < terms.length; i++)
                    {
                        final int docIndex = i;
                        LuceneWrapper.RefreshPair.IDocumentGetter docAcc = new LuceneWrapper.RefreshPair.IDocumentGetter()
                        {
                            @Override
                            public IIndexDocument get()
                            {
                                IIndexDocument[] documents = docCreator.createDocuments(index, dao, reindexPhase, includeAsyncFields);
                                if (terms.length != documents.length)
                                {
                                    throw new IllegalStateException("deletion terms do not correspond to documents: "
                                            + terms.length + " != " + documents.length + "; uri: " + uri);
                                }
                                return documents[docIndex];
                            }
                        };
                        pairs.add(new LuceneWrapper.RefreshPair(terms[i], docAcc, dao));
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to create index document for object: " + uri, e);
                }
            }
        }

        if (resolved != null)
        {
            // The percentage uses integer arithmetic on the shared counters, e.g. resolved 37 of
            // total 200 logs 18%.
            getStartupLog(reindexPhase).info(
                    " -- -- " + resolved[0] + " from " + total + " objects were refreshed (" + (resolved[0] * 100 / total) + "%)");
        }

        return pairs;
    }

    // Transforms each pair's object for history storage. There is no null check here, which holds
    // because pairs exist only for found objects.
    private List<IDataObject> transformDaos(List<LuceneWrapper.RefreshPair> refreshPairs, IPersistenceEngine pe, IObjectResolver objectResolver)
            throws Exception
    {
        List<IDataObject> result = new ArrayList<>(refreshPairs.size());
        for (LuceneWrapper.RefreshPair rp : refreshPairs)
        {
            result.add(DBHelper.transformDao(pe, objectResolver, rp.dao));
        }
        return result;
    }

    // Concatenates the deletion terms of every URI in iteration order.
    private List<IIndexTerm> getDeletionTerms(String index, Collection<SubterraURI> uris)
    {
        List terms = new ArrayList(uris.size());
        for (SubterraURI uri : uris)
        {
            IIndexTerm[] uriTerms = docCreator.createDeletionTerms(index, uri);
            terms.addAll(Arrays.asList(uriTerms));
        }
        return terms;
    }

    // Offset 0 with limit -1 requests every match.
    @Override
    public ISparseList searchIndex(String index, String query, String sort) throws QueryIndexException, IndexException
    {
        return searchIndex(index, query, sort, 0, -1);
    }

    @Override
    public ISparseList searchIndex(String index, String query, String sort, int resultLimit) throws QueryIndexException, IndexException
    {
        return searchIndex(index, query, sort, 0, resultLimit);
    }

    @Override
    public ISparseList searchIndex(String alias, String query, String sort, int resultOffset, int resultLimit)
            throws QueryIndexException, IndexException
    {
        return searchIndex(alias, query, sort, resultOffset, resultLimit, false);
    }

    // Resolves an alias to its index, uniqueness and key field, or treats the name as an index
    // keyed by SUBTERRA_URI. An unknown index gives an empty list rather than an error. The query,
    // or a match-all query when it is null or empty, is preprocessed, sorted per createSort and
    // mapped to URIs by processList. Parse failures become localized QueryIndexException messages
    // with the query HTML-escaped.
    @Override
    public ISparseList searchIndex(String alias, String query, String sort, int resultOffset, int resultLimit, boolean historical)
            throws QueryIndexException, IndexException
    {
        Logger queriesLog = getQueriesLog();
        if (queriesLog.isDebugEnabled())
        {
            queriesLog.debug("Searching index: " + alias + ", query: " + query + ", sort: " + sort);
        }

        String index;
        boolean unique;
        String idField;
        IAliasAttributes aliasAttribs = config.getLogicalConfig().getAliasAttributes(alias);
        if (aliasAttribs != null)
        {
            index = aliasAttribs.getIndexName();
            unique = aliasAttribs.isUnique();
            idField = aliasAttribs.getIndexKeyField();
        }
        else
        {
            // not an alias, a real index name
            index = alias;
            unique = config.getLogicalConfig().isUnique(index);
            idField = "SUBTERRA_URI";
        }

        if (!indices.contains(index))
        {
            log.error("Unknown index name: " + index);
            return new SparseList<>(0, 0, new Object[0]);
        }

        ISparseList result = null;
        // The cache is consulted only for unlimited head searches. Limited and historical results
        // are never served from it. An alias answers other URIs than its index, so the alias is
        // part of the key, while the entry stays in the index's cache.
        if (!historical && resultLimit < 0)
        {
            result = cache.get(index, alias + ':' + query, sort);
            if (result != null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Found in cache, result size=" + result.size());
                }
                return result;
            }
        }

        try
        {
            IIndexQuery q;
            LuceneWrapper lucene = historical ? luceneHistorical : luceneHead;

            if (query != null && !"".equals(query))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("About to parse: " + query);
                }

                q = queryPreprocessor.preprocess(index, query, getQueryParser(index, historical));
            }
            else
            {
                q = LuceneWrapper.createAllDocumentsQuery();
            }
            if (log.isDebugEnabled())
            {
                log.debug("Query: " + q);
            }

            IIndexSort s = createSort(sort, index);
            boolean doCache;
            if (unique)
            {
                // For unique indices Lucene applies offset and limit itself. The SparseList keeps
                // docs.size() and resultOffset, while holding only the URIs of the returned page.
                ISparseList<IIndexDocument> docs = lucene.searchIndex(index, q, s, resultOffset, resultLimit);
                SubterraURI[] uris = processList(docs.getDataList(), resultLimit, idField, true);
                result = new SparseList<SubterraURI>(docs.size(), resultOffset, uris);
                // Only a first, unlimited page is stored, since a page from another offset would
                // not answer a later unlimited lookup.
                doCache = resultOffset == 0 && resultLimit == -1;
            }
            else
            { // non-unique: search from offset 0 and return all found URIs
                // Several documents can map to one URI, so neither offset nor limit is applied here.
                // The search always reads all documents from 0, and the result carries the
                // deduplicated URI count with offset 0.
                ISparseList<IIndexDocument> docs = lucene.searchIndex(index, q, s, 0, -1);
                SubterraURI[] uris = processList(docs.getDataList(), resultLimit, idField, false);
                result = new SparseList<SubterraURI>(uris.length, 0, uris);
                doCache = resultLimit == -1;
            }

            if (log.isDebugEnabled())
            {
                log.debug("Search completed, " + result.size() + " uris found.");
            }

            if (doCache && !historical)
            {
                cache.put(index, alias + ':' + query, sort, result);
            }

            return result;
        }
        catch (LuceneWrapper.ParseException e)
        {
            // The deepest cause decides the message. A too-many-clauses failure includes Lucene's
            // maximum clause count, and any other failure gets the generic parse message. Escaping
            // is done before the query is placed into the localized text.
            Throwable deepestCause = ExceptionUtils.findDeapestCause(e);

            query = EscapeChars.forHTMLTag(query);

            String message;
            if (deepestCause instanceof BooleanQuery.TooManyClauses)
            {
                int luceneMaxClauseCount = LuceneWrapper.getMaxClauseCount();
                message = Localization.getString("core.index.message.failedToParseQuery.tooManyClauses",
                        new String[]{query, String.valueOf(luceneMaxClauseCount)});
            }
            else
            {
                message = Localization.getString("core.index.message.failedToParseQuery", new String[]{query});
            }

            throw new QueryIndexException(message, e);
        }
        catch (URISyntaxException e)
        {
            throw new IndexException("Unparsable SubterraURI found in index!", e);
        }
        catch (BooleanQuery.TooManyClauses e)
        {
            // A too-many-clauses error thrown directly, not as a parse cause, is reported as a
            // user-facing message asking for a narrower query.
            throw new UserFriendlyIndexException(
                    "The interval or wildcard part of the query fits too many terms, please narrow it.  ", e);
        }
        catch (IOException e)
        {
            throw new IndexException("Unable to search index, index: " + index, e);
        }
    }

    // Converts documents to URIs read from idField, keeping first-seen order and dropping repeats,
    // until limit distinct URIs exist. Example: documents A, A, B with limit 2 read all three and
    // give [A, B]. For a unique index, three reads against two URIs are logged as a likely
    // inconsistency. A negative limit reads every document.
    private SubterraURI[] processList(List<IIndexDocument> docs, int limit, String idField, boolean unique) throws URISyntaxException
    {
        Collection result = new LinkedHashSet(limit >= 0 ? limit : docs.size());
        int passes = 0;
        for (IIndexDocument doc : docs)
        {
            result.add(SubterraURI.getSubterraURI(doc.getFieldValue(idField)));
            ++passes;
            if (limit >= 0 && result.size() >= limit)
            {
                break;
            }
        }
        if (unique && passes != result.size())
        {
            log.error("Likely data inconsistency, indexed documents transformed in less SubterraURIs.");
        }
        SubterraURI[] uris = new SubterraURI[result.size()];
        result.toArray(uris);
        return uris;
    }

    // Per-thread map of query parsers, so each thread builds and reuses its own parsers, and this
    // map never hands a parser from one thread to another.
    private final ThreadLocal<Map<String, LuceneWrapper.IQueryParser>> queryParsersTL = new ThreadLocal<>();

    private LuceneWrapper.IQueryParser getQueryParser(String index, boolean historical)
    {
        Map<String, LuceneWrapper.IQueryParser> queryParsers = queryParsersTL.get();
        if (queryParsers == null)
        {
            queryParsers = new HashMap<>();
            queryParsersTL.set(queryParsers);
        }
        // The key joins the index name with the storage flag, e.g. Revision on the head gives
        // Revisionfalse. The parser's default field is FULL__TEXT, with that storage's analyzer
        // for the index.
        String key = index + historical;
        LuceneWrapper.IQueryParser parser = queryParsers.get(key);
        if (parser == null)
        {
            LuceneWrapper lw = historical ? luceneHistorical : luceneHead;
            parser = LuceneWrapper.createQueryParser("FULL__TEXT", lw.getAnalyzer(index));
            queryParsers.put(key, parser);
        }
        return parser;
    }

    // Turns a space-separated field list into a string sort, where a leading ~ reverses a field.
    // Each field maps to the first sortable configured field of the index that equals it or
    // extends it with a dot suffix. For example, status matches status or status.key but not
    // statusText. With no match, the field name plus .1 is used. A null list means no sort. Each
    // token's first character is read, so tokens must be non-empty.
    @Nullable
    private IIndexSort createSort(String fieldsStr, String index)
    {
        if (fieldsStr == null)
        {
            return null;
        }

        final String space = " ";
        String[] fields = fieldsStr.split(space);
        IIndexSort sort = LuceneWrapper.createSort();

        String[] indexed = config.getLogicalConfig().getIndexFields(index);
        for (String field : fields)
        {
            boolean reversed = false;
            if (field.charAt(0) == '~')
            {
                reversed = true;
                field = field.substring(1);
            }

            String indexedField = null;
            for (String element : indexed)
            {
                if (element.startsWith(field) && (element.length() == field.length() || element.charAt(field.length()) == '.'))
                {
                    if (config.getLogicalConfig().getFieldAttributes(index, element).isSortable())
                    {
                        indexedField = element;
                        break;
                    }
                }
            }

            if (indexedField == null)
            {
                indexedField = field + CUSTOM_FIELD_SORTING_SUFFIX; // custom field
            }

            sort.addStringField(indexedField, reversed);
        }

        return sort;
    }

    // Forwards an enumeration refresh for the context to the database, if one is set.
    @Override
    public void refreshEnumerations(IContextId contextId)
    {
        if (db != null)
        {
            db.refreshEnumerations(contextId);
        }
    }

    // Checks an object against a query. The object temporarily gets a placeholder identity: its
    // prototype, object name FAKE and, for Module objects, its moduleFolder as container. It is
    // then turned into documents of the index named after its prototype, and these go with the
    // preprocessed query to luceneHead.satisfiesQuery. The original id is restored in finally. The
    // object must be a DataObject; errors are logged and yield false.
    @Override
    public boolean satisfiesQuery(@NotNull IDataObject dataObject, @NotNull IContextId ctxId, @NotNull String query)
    {
        String proto = resolver.getDataPrototypeNameForSubterraURI(dataObject.getPrototype());
        SubterraURI oldId = dataObject.getId();
        try
        {
            ILocalId containerId = null;
            if (MODULE_PROTO.equals(proto))
            {
                String moduleFolder = (String) dataObject.getValue(MODULE_FOLDER);
                if (moduleFolder != null)
                {
                    containerId = LocalId.getLocalId(MODULE_FOLDER, moduleFolder);
                }
            }

            // Non-Module objects, and Modules without a moduleFolder value, get a local id with no
            // container.
            ILocalId fakeLid = (containerId != null) ? LocalId.getLocalIdWithContainer(proto, containerId, FAKE)
                    : LocalId.getLocalId(proto, FAKE);
            SubterraURI fakeId = resolver.getSubterraURIForObjectId(ctxId, fakeLid);

            ((DataObject) dataObject).setId(fakeId);

            List<IIndexDocument> docs = getDocuments(proto, Collections.singletonList(dataObject));
            IIndexQuery q = queryPreprocessor.preprocess(proto, query, getQueryParser(proto, false));
            return luceneHead.satisfiesQuery(proto, docs, q);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            return false;
        }
        finally
        {
            ((DataObject) dataObject).setId(oldId);
        }
    }

}
