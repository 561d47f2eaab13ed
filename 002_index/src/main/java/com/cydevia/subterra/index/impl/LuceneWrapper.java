/*
 * Stores, updates, deletes and searches documents in named Lucene indices, each kept as a
 * subfolder under one root folder. The constructor creates the root folder, a writer pool, a
 * searcher pool and one analyzer per index, then asks the writer pool to create every index whose
 * folder is missing. Each writing method acquires a writer from the pool, applies its changes,
 * then in a finally block releases the writer and invalidates that index's searchers so later
 * searches see the change. Searches borrow a pooled searcher, collect every hit and cut out the
 * requested page. Static factories wrap Lucene documents, terms, queries and sorts in the index
 * interfaces, and the private unwrap helpers cast them back, so objects of any other
 * implementation fail with a ClassCastException.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.internal.TxLogger;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexSort;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.config.IIndexStorageConfig;
import com.cydevia.subterra.index.impl.analyzer.FieldBasedAnalyzer;
import com.cydevia.subterra.index.impl.analyzer.SimpleSplittingAnalyzer;
import com.cydevia.subterra.index.impl.lucene.FieldBasedQueryParser;
import com.cydevia.subterra.index.impl.lucene.LuceneDocument;
import com.cydevia.subterra.index.impl.lucene.LuceneQuery;
import com.cydevia.subterra.index.impl.lucene.LuceneSort;
import com.cydevia.subterra.index.impl.lucene.LuceneTerm;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.LimitTokenCountAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneWrapper {
    
    private static final Logger         log                = Logger.getLogger(LuceneWrapper.class);
    
    /**
     * Shared match version for every analyzer, stop set, tokenizer, query parser and in-memory
     * writer built here.
     */
    public static final Version         VERSION            = Version.LUCENE_47;
    
    /**
     * The system property 'luceneMaxFieldLength' limits number of tokens per field.
     * A negative value (the default) means no limit.
     */
    static final String MAX_TOKEN_COUNT_PROPERTY = "luceneMaxFieldLength";
    /**
     * Read once when the class is initialized, so changing the system property later has no
     * effect; an absent or non-numeric value yields -1.
     */
    static final int    MAX_TOKEN_COUNT    = Integer.getInteger(MAX_TOKEN_COUNT_PROPERTY, -1);
    
    /**
     * Warning this method impacts all Lucene indices
     * <br>In case you need to check or increase the current maximum use {@link LuceneWrapper#getMaxClauseCount()}
     */
    public static void setMaxClauseCount(int maxClauseCount) {
        BooleanQuery.setMaxClauseCount(maxClauseCount);
    }
    
    /**
     * Currently valid in runtime max clauses count for query  
     * @return maximum number of boolean clauses
     */
    public static int getMaxClauseCount() {
        return BooleanQuery.getMaxClauseCount();
    }
    
    
    @NotNull
    private File                                     rootPath;
    /**
     * Filled lazily by getDirectory, one Directory per index name; entries are never removed and
     * are all closed in close().
     */
    @NotNull
    private Map<String, Directory>                   directories        = Collections.synchronizedMap(new HashMap<String, Directory>());
    @NotNull
    private final IndexWriters                       writers;
    @NotNull
    private final IndexSearchers                     searchers;
    /**
     * Unmodifiable and keyed by exactly the index names given to the constructor, so getAnalyzer
     * returns null for any other name.
     */
    @NotNull
    private final Map<String, Analyzer>              analyzers;
    
    public LuceneWrapper(IIndexStorageConfig storageConfig, String[] indices, IDocumentCreator docCreator)
            throws IOException {
        this(storageConfig, indices, docCreator, false);
    }
    
    /**
     * The index-creation loop runs last, once the writer pool, searcher pool and analyzers are all
     * assigned.
     */
    public LuceneWrapper(IIndexStorageConfig storageConfig, String[] indices, IDocumentCreator docCreator, boolean alwaysCloseUnusedWriter)
            throws IOException {
        rootPath = storageConfig.getIndicesRootLocation();
        // The boolean result is ignored; if the folder cannot be created, the later per-index
        // folder checks and opens fail instead.
        rootPath.mkdirs();
        writers = createWriters(alwaysCloseUnusedWriter);
        searchers = createSearchers();
        analyzers = createAnalyzers(storageConfig, indices, docCreator);
        
        for (String index : indices) {
            // An index counts as existing as soon as its subfolder is a directory; the folder's
            // contents are not checked.
            if (!indexExists(index)) {
                writers.createIndex(index);
            }
        }
    }
    
    /**
     * Overridable hook called from the constructor before the analyzers field is assigned, so an
     * override must not read that field.
     */
    protected IndexWriters createWriters(boolean alwaysCloseUnusedWriter) {
        return new IndexWriters(this, -1L, alwaysCloseUnusedWriter);
    }
    
    protected IndexSearchers createSearchers() {
        return new IndexSearchers(this);
    }
    
    /**
     * One KeywordAnalyzer and one text analyzer are shared by all indices; each index gets a
     * FieldBasedAnalyzer built with its own name and the document creator. A duplicate index name
     * simply replaces the earlier entry.
     */
    @NotNull
    private Map<String, Analyzer> createAnalyzers(@NotNull IIndexStorageConfig storageConfig, @NotNull String[] indices,
            @NotNull IDocumentCreator docCreator) {
        final KeywordAnalyzer analyzer = new KeywordAnalyzer();
        final Analyzer textAnalyzer = createNonKeywordAnalyzer(storageConfig);

        final Map<String, Analyzer> analyzersMap = new HashMap<String, Analyzer>();
        for (String index : indices) {
            analyzersMap.put(index, new FieldBasedAnalyzer(index, docCreator, analyzer, textAnalyzer));
        }
        return Collections.unmodifiableMap(analyzersMap);
    }
    
    @NotNull
    private static Analyzer createNonKeywordAnalyzer(IIndexStorageConfig indexConfig) {
        // Stop words come from the storage config; ignoreCase is false, so a stop word only
        // removes tokens with exactly the same case.
        CharArraySet stopSet = new CharArraySet(VERSION, Arrays.asList(indexConfig.getStopWords()), false);
        stopSet = CharArraySet.unmodifiableSet(stopSet);
        Analyzer analyzer;
        switch (indexConfig.getWordBoundaries()) {
        case STANDARD:
            analyzer = new StandardAnalyzer(VERSION, stopSet);
            break;
        case SPLIT_BY_PATTERN:
            analyzer = new SimpleSplittingAnalyzer(VERSION, stopSet, indexConfig.getWordBoundariesSplitByPattern());
            break;
        // An unhandled word-boundary setting makes the constructor fail with this exception.
        default:
            throw new RuntimeException("Unknown word boundaries type: " + indexConfig.getWordBoundaries());
        }
        // Only the text analyzer is capped. For example, -DluceneMaxFieldLength=1000 keeps the
        // first 1000 tokens of each analyzed field, while the default -1 leaves it unwrapped.
        if (MAX_TOKEN_COUNT >= 0) {
            analyzer = new LimitTokenCountAnalyzer(analyzer, MAX_TOKEN_COUNT);
        }
        return analyzer;
    }
    
    public void invalidateSearchers(@NotNull String index) {
        searchers.invalidate(index);
    }
    
    @NotNull
    public Directory getDirectory(@NotNull String index) throws IOException {
        // Double-checked lookup: the unlocked get serves the common case, and the second get
        // inside the lock ensures two threads asking for the same new index share one
        // FSDirectory.open result.
        Directory directory = directories.get(index);
        if (directory == null) {
            // Locks the synchronized map object itself, the same monitor its own get and put use.
            synchronized (directories) {
                directory = directories.get(index);
                if (directory == null) {
                    directory = FSDirectory.open(getIndexPath(index));
                    directories.put(index, directory);
                }
            }
        }
        return directory;
    }
    
    @NotNull
    public File getIndexPath(@NotNull String index) {
        return new File(rootPath, index);
    }
    
    private boolean indexExists(String index) {
        return getIndexPath(index).isDirectory();
    }
    
    public Analyzer getAnalyzer(String index) {
        return analyzers.get(index);
    }
    
    /**
     * Each index gets its own writer acquisition; if one index fails, indices processed before it
     * keep their changes.
     */
    public void addToIndex(Map<String, List<IIndexDocument>> index2documents) throws IOException {
        for (String index : index2documents.keySet()) {
            Collection<IIndexDocument> documents = index2documents.get(index);
            addToIndex(index, documents);
        }
    }
    
    /**
     * Terms and documents are paired by position after copying each collection to a list, so both
     * must iterate in matching order. Example: terms [t1, t2] and documents [d1, d2] give pairs
     * (t1, d1) and (t2, d2); a null document turns its pair into a delete by term.
     */
    public void refreshInIndex(Map<String, Collection<IIndexTerm>> index2terms, Map<String, Collection<IIndexDocument>> index2documents)
            throws IOException {
        // A differing map size is only logged; an index key missing from index2documents then
        // fails below, since copying a null collection throws a NullPointerException.
        if (index2terms.size() != index2documents.size()) {
            // if one wants to remove from some index then one has to also add to it: the same collection!
            log.error("[Asserion failed] The refresh has different add and removal sets!");
        }
        
        for (String index : index2terms.keySet()) {
            List<IIndexTerm> terms = new ArrayList<IIndexTerm>(index2terms.get(index));
            List<IIndexDocument> documents = new ArrayList<IIndexDocument>(index2documents.get(index));
            if (terms.size() != documents.size()) {
                // Thrown per index, so indices refreshed earlier in this loop are already changed.
                throw new IllegalArgumentException("terms size does not match documents size: " + terms.size() + " != " + documents.size());
            }
            Collection<RefreshPair> pairs = new ArrayList<RefreshPair>(terms.size());
            for (int i = 0; i < terms.size(); i++) {
                final IIndexTerm term = terms.get(i);
                final IIndexDocument doc = documents.get(i);
                pairs.add(new RefreshPair(term, new RefreshPair.DocumentAccessor(doc)));
            }
            refreshInIndex(index, pairs);
        }
    }
    
    public void removeFromIndex(Map<String, Collection<IIndexTerm>> index2terms) throws IOException {
        for (String index : index2terms.keySet()) {
            Collection<IIndexTerm> terms = index2terms.get(index);
            removeFromIndex(index, terms);
        }
    }
    
    public void addToIndex(String index, Collection<IIndexDocument> documents) throws IOException {
        // TxLogger.began and ended bracket the whole operation, so ended runs even when acquiring
        // the writer or adding throws.
        try {
            TxLogger.began("Lucene", "add");
            final IndexWriters.IndexWriterWrapper writer = writers.acquireWriter(index);
            try {
                for (IIndexDocument doc : documents) {
                    writer.getWriter().addDocument(unwrap(doc));
                }
            } finally {
                // Runs even if addDocument throws partway, so documents added before the failure
                // stay with the writer and searchers are still invalidated.
                writers.releaseWriter(writer);
                searchers.invalidate(index);
            }
        } finally {
            TxLogger.ended("Lucene", "add");
        }
    }

    public void removeFromIndex(String index, Collection<IIndexTerm> terms) throws IOException {
        try {
            TxLogger.began("Lucene", "remove");
            final IndexWriters.IndexWriterWrapper writer = writers.acquireWriter(index);
            try {
                // All terms go into one array, so a single deleteDocuments call removes every
                // document that matches any of them.
                Term[] luceneTerms = terms.stream()
                        .map(term -> unwrap(term))
                        .toArray(Term[]::new);
                writer.getWriter().deleteDocuments(luceneTerms);
            } finally {
                writers.releaseWriter(writer);
                searchers.invalidate(index);
            }
        } finally {
            TxLogger.ended("Lucene", "remove");
        }
    }
    
    public void removeFromIndex(String index, IIndexQuery query) throws IOException {
        final Query luceneQuery = unwrap(query);
        // A null query returns before logging or acquiring a writer: nothing is deleted and no
        // searcher is invalidated.
        if (luceneQuery == null) {
            return;
        }
        try {
            TxLogger.began("Lucene", "remove");
            final IndexWriters.IndexWriterWrapper writer = writers.acquireWriter(index);
            try {
                writer.getWriter().deleteDocuments(luceneQuery);
            } finally {
                writers.releaseWriter(writer);
                searchers.invalidate(index);
            }
        } finally {
            TxLogger.ended("Lucene", "remove");
        }
    }
    
    public void refreshInIndex(String index, Collection refreshPairs) throws IOException {
        try {
            TxLogger.began("Lucene", "refresh");
            final IndexWriters.IndexWriterWrapper writer = writers.acquireWriter(index);
            try {
                Iterator iter = refreshPairs.iterator();
                while (iter.hasNext()) {
                    // The collection is raw, so an element that is not a RefreshPair throws a
                    // ClassCastException after the writer was acquired; the finally block still
                    // releases it.
                    final RefreshPair pair = (RefreshPair) iter.next();
                    // The document is fetched only now through the accessor, so a getter may build
                    // it lazily while the writer is held.
                    final IIndexDocument document = pair.documentAccessor.get();
                    if (document != null) {
                        // updateDocument deletes every document matching the term and adds the new
                        // one, so a pair replaces rather than duplicates.
                        writer.getWriter().updateDocument(pair.term, unwrap(document));
                    } else {
                        writer.getWriter().deleteDocuments(pair.term);
                    }
                }
            } finally {
                writers.releaseWriter(writer);
                searchers.invalidate(index);
            }
        } finally {
            TxLogger.ended("Lucene", "refresh");
        }
    }
    
    public ISparseList<IIndexDocument> searchIndex(String index, IIndexQuery q, IIndexSort s, int offset, int maxCount)
            throws IOException {
        try {
            TxLogger.began("Lucene", "search");
            final IndexSearchers.IndexSearcherWrapper searcher = searchers.acquireSearcher(index);
            try {
                return searchIndexImpl(searcher.getSearcher(), unwrap(q), unwrap(s), offset, maxCount);
            } finally {
                // The searcher goes back to the pool whether or not the search throws.
                searchers.releaseSearcher(searcher);
            }
        } finally {
            TxLogger.ended("Lucene", "search");
        }
    }
    
    private ISparseList<IIndexDocument> searchIndexImpl(IndexSearcher searcher, Query q, Sort s, int offset, int maxCount)
            throws IOException, CorruptIndexException {
        // Asks for as many hits as the index has document slots, so every match is collected
        // before paging; the minimum of 1 keeps the count positive for an empty index.
        int maxDoc = Math.max(searcher.getIndexReader().maxDoc(), 1);
        final TopDocs hits;
        if (s == null) {
            hits = searcher.search(q, maxDoc);
        } else {
            hits = searcher.search(q, maxDoc, s);
        }
        ScoreDoc[] topHits = hits.scoreDocs;
        int totalHits = hits.totalHits;
        // Example: 25 hits with offset 20 and maxCount 10 gives 5 documents taken from
        // topHits[20..24]; offset 30 gives an empty page, while the total of 25 is still reported.
        // A maxCount of -1 means no cap.
        int dataLength = totalHits <= offset ? 0 : totalHits - offset;
        if (maxCount != -1) {
            dataLength = Math.min(dataLength, maxCount);
        }
        IIndexDocument[] docs = new IIndexDocument[dataLength];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = wrap(searcher.doc(topHits[offset + i].doc));
        }
        // The list carries the full hit count and the offset with only the fetched page.
        return new SparseList<IIndexDocument>(totalHits, offset, docs);
    }
    
    public static IIndexQuery createAllDocumentsQuery() {
        return LuceneQuery.wrap(new MatchAllDocsQuery());
    }
    
    public static IIndexQuery createTermQuery(IIndexTerm term) {
        return LuceneQuery.wrap(new TermQuery(unwrap(term)));
    }
    
    @NotNull
    public static IIndexQuery createTermQuery(@NotNull String name, @NotNull String value) {
        return createTermQuery(createTerm(name, value));
    }
    
    @NotNull
    public static IQueryParser createQueryParser(String defaultField, Analyzer analyzer) {
        return new LuceneQueryParser(VERSION, defaultField, analyzer);
    }
    
    /**
     * Create a parser whose analyzer just splits text into tokens separated by space.
     */
    @NotNull
    public static IQueryParser createQueryParserWithTrivialAnalyzer(String defaultField) {
        // Builds a new Analyzer per parser; each field is tokenized by the tokenizer below without
        // lowercasing or stop words.
        return new LuceneQueryParser(VERSION, defaultField, new Analyzer() {
            protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
                return new TokenStreamComponents(new CharTokenizer(VERSION, reader) {
                    protected boolean isTokenChar(final int c) {
                        // Only the space character U+0020 separates tokens, so "Foo  Bar" yields
                        // "Foo" and "Bar", while tabs and newlines stay inside a token.
                        return c != ' ';
                    }
                });
            }
        });
    }
    
    public static String escapeSlashes(@NotNull String query) {
        // all slashes that are not already escapes should be escaped
        if (query.startsWith("/")) {
            query = "\\" + query;
        }
        // Escapes each slash whose preceding character in the input is not a backslash, so the
        // classic parser does not read slashes as regular-expression delimiters. Examples: "a/b"
        // becomes "a\/b", "a\/b" stays as it is, and "a//b" becomes "a\/\/b" because the second
        // slash follows a slash.
        return query.replaceAll("(?<=[^\\\\])/", "\\\\/");
    }
    
    public static interface IQueryParser {
        IIndexQuery parse(@NotNull String queryString) throws ParseException;
    }
    
    public static class LuceneQueryParser implements IQueryParser {
        private QueryParser queryParser;
        
        public LuceneQueryParser(Version matchVersion, String defaultField, Analyzer analyzer) {
            queryParser = new FieldBasedQueryParser(matchVersion, defaultField, analyzer);
        }
        
        /**
         * Any exception, runtime ones included, becomes a ParseException; because the query is
         * reassigned first, its message shows the escaped text.
         */
        public IIndexQuery parse(@NotNull String query) throws ParseException {
            try {
                query = escapeSlashes(query);
                return LuceneQuery.wrap(queryParser.parse(query));
            } catch (Exception e) {
                throw new ParseException(query, e);
            }
        }
        
    }
    
    public static class ParseException extends Exception {
        private static final long serialVersionUID = -4390984409559903673L;
        
        public ParseException(String query, Exception cause) {
            super("Unparseable query: " + query, cause);
        }
    }
    
    /**
     * Searchers are closed before writers and directories last; a directory that fails to close is
     * logged by index name and the loop continues with the rest.
     */
    public void close() {
        searchers.close();
        writers.close();
        for (Map.Entry<String, Directory> entry : this.directories.entrySet()) {
            try {
                entry.getValue().close();
            } catch (IOException e) {
                log.error("Failed to close directory for index " + entry.getKey());
            }
        }
    }
    
    private static Document unwrap(@NotNull IIndexDocument document) {
        // Casts without a check, so an IIndexDocument not created by LuceneDocument throws a
        // ClassCastException.
        return ((LuceneDocument) document).unwrap();
    }
    
    @Nullable
    private static Term unwrap(@Nullable IIndexTerm term) {
        return term != null ? ((LuceneTerm) term).unwrap() : null;
    }
    
    @Nullable
    private static Query unwrap(@Nullable IIndexQuery query) {
        return query != null ? ((LuceneQuery) query).unwrap() : null;
    }
    
    private static IIndexDocument wrap(@NotNull Document document) {
        return new LuceneDocument(document);
    }
    
    @NotNull
    public static IIndexDocument createDocument() {
        return wrap(new Document());
    }
    
    @NotNull
    public static IIndexTerm createTerm(@NotNull String name, @NotNull String value) {
        return new LuceneTerm(name, value);
    }
    
    @NotNull
    public static IIndexSort createSort() {
        return new LuceneSort();
    }
    
    @Nullable
    private static Sort unwrap(@Nullable IIndexSort sort) {
        return sort != null ? ((LuceneSort) sort).unwrap() : null;
    }

    /**
     * Tests documents without touching any stored index: it builds a throwaway in-memory index
     * with the analyzer of the index named by proto, searches it for a single hit and returns
     * whether anything matched. An empty list always yields false.
     */
    public boolean satisfiesQuery(@NotNull final String proto, @NotNull final List<IIndexDocument> docs, @NotNull final IIndexQuery q)
            throws IOException {
        try {
            TxLogger.began("Lucene", "satisfiesQuery");
            IndexWriter writer = null;
            DirectoryReader reader = null;
            try {
                writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(VERSION, getAnalyzer(proto)));
                for (IIndexDocument doc : docs) {
                    writer.addDocument(unwrap(doc));
                }
                // Opens a near-real-time reader on the uncommitted writer; false skips applying
                // deletes, which this fresh index has none of.
                reader = DirectoryReader.open(writer, false);
                final IndexSearcher searcher = new IndexSearcher(reader);
                final TopDocs topDocs = searcher.search(unwrap(q), 1);
                return topDocs.totalHits > 0;
            } finally {
                if (reader != null) {
                    // The reader is closed before the writer is rolled back, and rollback discards
                    // the in-memory writer without committing anything.
                    reader.close();
                }
                if (writer != null) {
                    writer.rollback();
                }
            }
        } finally {
            TxLogger.ended("Lucene", "satisfiesQuery");
        }
    }
    
    /**
     * Pairs the term that identifies existing documents with a getter for their replacement; a
     * null document means delete only. The term is unwrapped once at construction.
     */
    public static class RefreshPair {
        public static interface IDocumentGetter {
            IIndexDocument get();
        }
        
        /**
         * Returns the fixed document it was given, which may be null to request a delete.
         */
        public static class DocumentAccessor implements IDocumentGetter{
            
            private final IIndexDocument doc;
            
            public DocumentAccessor(IIndexDocument doc) {
                this.doc = doc;
            }
            
            public IIndexDocument get() {
                return this.doc;
            }
            
        }
        
        public final Term            term;
        /**
         * Left non-final, unlike the other fields, so the getter can be swapped after
         * construction.
         */
        public IDocumentGetter         documentAccessor;
        public final IDataObject     dao;
        public final SubterraURI uri;
        
        public RefreshPair(IIndexTerm term, IDocumentGetter documentAccessor) {
            this(term, documentAccessor, null);
        }
        
        public RefreshPair(@Nullable IIndexTerm term, IDocumentGetter documentAccessor, IDataObject dao) {
            this.term = unwrap(term);
            this.documentAccessor = documentAccessor;
            this.dao = dao;
            // The URI is taken from the data object's id when one is given; otherwise both stay
            // null.
            this.uri = dao != null ? dao.getId() : null;
        }
    }
    
}
