/*
 * Integration tests of ObjectIndex over Lucene. Before each test a fresh index is built in a
 * temporary folder from the shared test configuration, with a TestObjectAccessor holding the work
 * items that the test creates. Objects are added, refreshed and removed by URI, and the index
 * reads their values through the accessor. Searches on the WorkItem index or the Parent alias are
 * mapped back to object names for comparison. Further tests cover query syntax, null markers,
 * sorting and paging, matching a single object, and a few lower-level helpers.
 */
package com.cydevia.subterra.index;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.DefaultObjectResolver;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.index.config.ConfigParser;
import com.cydevia.subterra.index.config.IndexConfig;
import com.cydevia.subterra.index.functions.BooleanIndexingFunction;
import com.cydevia.subterra.index.functions.ContextIndexFunction;
import com.cydevia.subterra.index.functions.IntegerSortingIndexFunction;
import com.cydevia.subterra.index.functions.LowerCaseStringIndexFunction;
import com.cydevia.subterra.index.impl.DiskNode;
import com.cydevia.subterra.index.impl.LuceneWrapper;
import com.cydevia.subterra.index.impl.ObjectIndex;
import com.cydevia.subterra.index.impl.query.QueryNodeFactory;
import com.cydevia.subterra.index.impl.query.processing.WorkItemTitleQueryVisitor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ObjectIndexTest {

    /**
     * Shared with the other test classes of this package to turn object ids into URIs and back.
     */
    static final IObjectResolver RESOLVER = new DefaultObjectResolver("data-service", "data-service");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TestObjectAccessor accessor = new TestObjectAccessor();
    private IObjectIndex index;

    /**
     * Closes the given stream once parsing ends, whether or not parsing fails.
     */
    static Document readXml(InputStream in) throws Exception {
        try (InputStream is = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        }
    }

    /**
     * Parses the bundled index-config.xml with the given root path. The function lookup maps each
     * known name to a function and throws IllegalArgumentException for any other name. boolean
     * returns one instance created up front, and the other names get a new instance on each
     * lookup.
     */
    static IndexConfig parseTestConfig(String rootPath, IObjectAccessor accessor) throws Exception {
        BooleanIndexingFunction bool = new BooleanIndexingFunction();
        bool.setObjectAccesor(accessor);
        return ConfigParser.parseConfig(readXml(ObjectIndexTest.class.getResourceAsStream("index-config.xml")), rootPath, name -> {
            switch (name) {
            case "boolean":
                return bool;
            case "context":
                return new ContextIndexFunction(RESOLVER);
            case "integerSorting":
                return new IntegerSortingIndexFunction();
            case "lowerCase":
                return new LowerCaseStringIndexFunction(accessor);
            default:
                throw new IllegalArgumentException(name);
            }
        });
    }

    /**
     * URI of a WorkItem with the given name in the context of the given project.
     */
    static SubterraURI uri(String project, String name) {
        return RESOLVER.getSubterraURIForObjectId(
                ObjectId.getCrossContextObjectId(ContextId.getContextIdFromContext(project), LocalId.getLocalId("WorkItem", name)));
    }

    /**
     * Runs before each test, so every test starts with an empty index in its own temporary folder.
     */
    @Before
    public void createIndex() throws Exception {
        IndexConfig config = parseTestConfig(tmp.getRoot().getPath(), accessor);
        config.setObjectAccessor(accessor);
        config.setObjectResolver(RESOLVER);
        config.setDocumentCreator(new TestDocumentCreator(config.getLogicalConfig(), accessor, RESOLVER));
        index = IndexFactory.createIndex(config);
    }

    /** A work item of project "projA" with the given values, known to the accessor. */
    private DataObject item(String name, Object... keyValues) {
        // The object gets the WorkItem prototype, and id is set to the name so that sorting by id
        // orders results by name.
        DataObject dao = new DataObject(uri("projA", name), RESOLVER.getSubterraURIForDataPrototypeName("WorkItem"));
        dao.setValue("id", name);
        for (int i = 0; i < keyValues.length; i += 2) {
            dao.setValue((String) keyValues[i], keyValues[i + 1]);
        }
        accessor.put(dao);
        return dao;
    }

    private void add(DataObject... daos) throws Exception {
        List<SubterraURI> uris = new ArrayList<>();
        for (DataObject dao : daos) {
            uris.add(dao.getId());
        }
        // Only URIs are passed; the index reads the objects themselves from the accessor.
        index.addToIndex(uris);
    }

    private static List<String> names(List<SubterraURI> uris) {
        List<String> names = new ArrayList<>();
        for (SubterraURI uri : uris) {
            // Maps each result URI back to its local object name, keeping the result order.
            names.add(RESOLVER.getObjectIdForSubterraURI(uri).getLocalId().getObjectName());
        }
        return names;
    }

    private List<String> search(String query, String sort) throws Exception {
        return names(index.searchIndex("WorkItem", query, sort));
    }

    private List<String> search(String query) throws Exception {
        // Sorting by id makes the expected lists follow name order.
        return search(query, "id");
    }

    @Test
    public void indexesRefreshesRemovesAndSearchesObjects() throws Exception {
        DataObject a = item("WI-1", "title", "Hello world", "status", "Open");
        DataObject b = item("WI-2", "title", "Other thing", "status", "Closed");
        add(a, b);
        assertEquals(asList("WI-1"), search("status:Open"));

        a.setValue("status", "Closed");
        // The object was changed in memory; refreshIndex re-reads it, so its old Open status no
        // longer matches.
        index.refreshIndex(asList(a.getId()));
        assertEquals(asList(), search("status:Open"));
        assertEquals(asList("WI-1", "WI-2"), search("status:Closed"));

        index.removeFromIndex(asList(b.getId()));
        assertEquals(asList("WI-1"), search("status:Closed"));
    }

    @Test
    public void refreshAndRemoveRunInBatchesOnWorkers() throws Exception {
        // Sets the indexing worker property to 3 for this test only, and the finally block clears
        // it.
        System.setProperty("com.cydevia.platform.startup.workers.objectIndexing", "3");
        try {
            IndexConfig config = parseTestConfig(tmp.newFolder().getPath(), accessor);
            config.setObjectAccessor(accessor);
            config.setObjectResolver(RESOLVER);
            config.setDocumentCreator(new TestDocumentCreator(config.getLogicalConfig(), accessor, RESOLVER));
            // Replaces the index made before the test, so the searches below run against this one
            // in its own folder.
            index = new ObjectIndex(config, 2);
            List<DataObject> daos = new ArrayList<>();
            for (int i = 1; i <= 7; i++) {
                daos.add(item("WI-" + i, "status", "Open"));
            }
            add(daos.toArray(new DataObject[0]));
            for (DataObject dao : daos) {
                dao.setValue("status", "Closed");
            }
            // Five of the seven objects are refreshed, so only WI-6 and WI-7 still carry Open in
            // the index.
            index.refreshIndex(asList(daos.get(0).getId(), daos.get(1).getId(), daos.get(2).getId(), daos.get(3).getId(),
                    daos.get(4).getId()));
            assertEquals(asList("WI-6", "WI-7"), search("status:Open"));

            // Removing WI-1, WI-2, WI-3 and WI-6 leaves WI-4, WI-5 and WI-7, which the match-all
            // query lists.
            index.removeFromIndex(asList(daos.get(0).getId(), daos.get(1).getId(), daos.get(2).getId(), daos.get(5).getId()));
            assertEquals(asList("WI-4", "WI-5", "WI-7"), search("ALL:ALL_VALUE"));
        } finally {
            System.clearProperty("com.cydevia.platform.startup.workers.objectIndexing");
        }
    }

    @Test
    public void valuesBecomeFieldsAndFullText() throws Exception {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 15, 10, 30, 0);
        add(item("WI-1", "title", "Hello world", "tags", asList("red", "Blue"), "created", c.getTime()),
                item("WI-2", "title", "Other", "status", asList("Open", "Closed")));

        // every value also goes to the default field
        assertEquals(asList("WI-1"), search("world"));
        // Both list entries become terms of the tags field, so requiring both still finds WI-1.
        assertEquals(asList("WI-1"), search("tags:Blue AND tags:red"));
        // a date is indexed with its time and as its day
        assertEquals(asList("WI-1"), search("created:20240315103000"));
        assertEquals(asList("WI-1"), search("created:20240315"));
        // several values in a field that is not a collection are not indexed
        assertEquals(asList(), search("status:Open"));
        // Both items match project:projA, the project of their context.
        assertEquals(asList("WI-1", "WI-2"), search("project:projA"));
    }

    @Test
    public void keywordFieldsKeepTheirCaseInExpandedTerms() throws Exception {
        add(item("WI-1", "status", "Open", "title", "Hello world"), item("WI-2", "status", "open", "title", "hello there"));

        // A prefix, a wildcard, a fuzzy term and a range on the keyword field status each match
        // Open but not open.
        assertEquals(asList("WI-1"), search("status:Op*"));
        assertEquals(asList("WI-1"), search("status:O?en"));
        assertEquals(asList("WI-1"), search("status:Opem~1"));
        assertEquals(asList("WI-1"), search("status:[Oa TO Oz]"));
        // other fields are lower-cased
        assertEquals(asList("WI-1", "WI-2"), search("title:HEL*"));
    }

    @Test
    public void slashesInQueriesAreEscaped() throws Exception {
        add(item("WI-1", "status", "a//b"), item("WI-2", "status", "a/b"));

        // Doubled and single slashes each match only their own value.
        assertEquals(asList("WI-1"), search("status:a//b"));
        assertEquals(asList("WI-2"), search("status:a/b"));
    }

    @Test
    public void titleExpansionKeepsThePositionsOfAPhrase() {
        PhraseQuery phrase = new PhraseQuery(); // as "hello the world" is parsed, with the stop word dropped
        phrase.add(new Term("title", "hello"), 0);
        phrase.add(new Term("title", "world"), 2);
        // The visitor yields a boolean query whose second clause is a copy of the phrase on
        // title.1.
        WorkItemTitleQueryVisitor visitor = new WorkItemTitleQueryVisitor();
        QueryNodeFactory.createQueryNode(phrase, null).acceptVisitor(visitor);

        PhraseQuery copy = (PhraseQuery) ((BooleanQuery) visitor.getResult()).getClauses()[1].getQuery();
        assertEquals("title.1", copy.getTerms()[1].field());
        // Positions 0 and 2 survive in the copy, so the gap left by the dropped stop word is kept.
        assertArrayEquals(new int[] { 0, 2 }, copy.getPositions());
    }

    @Test
    public void documentTakesFieldsWithoutValue() {
        // A null value still adds a field, so both calls count.
        IIndexDocument doc = LuceneWrapper.createDocument();
        doc.addField("status", null, true, false);
        doc.addField("title", null, true, true);

        assertEquals(2, doc.getFields().size());
    }

    @Test
    public void diskNodeFindsNothingBelowAFile() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "text".getBytes());
        DiskNode root = new DiskNode(tmp.getRoot());

        // find walks the names from the root and returns the file's node with its content; a name
        // below a regular file gives null instead of an error.
        assertEquals("text", new String(root.find(new ArrayList<>(asList("a.txt"))).getContent()));
        assertNull(root.find(new ArrayList<>(asList("a.txt", "b"))));
    }

    @Test
    public void allQueries() throws Exception {
        add(item("WI-1", "status", "Open"), item("WI-2", "status", "Closed"));

        // ALL:ALL_VALUE matches every document, ALL with any other value matches none, and
        // negating that matches all.
        assertEquals(asList("WI-1", "WI-2"), search("ALL:ALL_VALUE"));
        assertEquals(asList(), search("ALL:other"));
        assertEquals(asList("WI-1", "WI-2"), search("NOT ALL:other"));
        // The ALL:other clause is required, so nothing matches even though WI-1 is Open.
        assertEquals(asList(), search("+status:Open +ALL:other"));
    }

    @Test
    public void nullValuesAndHasValue() throws Exception {
        // WI-2 has no status and WI-3 has no resolved value.
        add(item("WI-1", "status", "Open", "resolved", true), item("WI-2", "resolved", false), item("WI-3", "status", "Closed"));

        // Both null markers match only the object without a status, and negating the marker gives
        // the others.
        assertEquals(asList("WI-2"), search("status:nnnnnnnull"));
        assertEquals(asList("WI-2"), search("status:######NULL"));
        assertEquals(asList("WI-1", "WI-3"), search("-status:nnnnnnnull"));
        assertEquals(asList("WI-3"), search("+resolved:false -status:nnnnnnnull"));
        assertEquals(asList("WI-2", "WI-3"), search("status:nnnnnnnull status:Closed"));
        // false counts as no value
        assertEquals(asList("WI-2", "WI-3"), search("resolved:nnnnnnnull"));
        // Only WI-1 lists resolved among its custom fields, because false counts as no value.
        assertEquals(asList("WI-1"), search("CUSTOM_FIELDS:resolved"));
    }

    @Test
    public void notQueries() throws Exception {
        add(item("WI-1", "status", "Open"), item("WI-2", "status", "Closed"), item("WI-3", "status", "Open"));

        assertEquals(asList("WI-2"), search("NOT status:Open"));
        // The negated clause inside an OR still gives its complement, so together the two clauses
        // cover all three items.
        assertEquals(asList("WI-1", "WI-2", "WI-3"), search("(NOT status:Open) OR status:Open"));
    }

    @Test
    public void titleQueriesAreExpandedWhenEnabled() throws Exception {
        add(item("WI-1", "title", "Hello world"), item("WI-2", "title", "Hello"));

        // Without expansion, a pattern spanning two words finds nothing; with expansion on, the
        // pattern below finds WI-1 but not the one-word title Hello.
        assertEquals(asList(), search("title:hello?world"));
        System.setProperty("com.cydevia.titleQueriesExpansionEnabled", "true");
        try {
            // another query string, as results are cached by it
            assertEquals(asList("WI-1"), search("title:hello?w*"));
        } finally {
            System.clearProperty("com.cydevia.titleQueriesExpansionEnabled");
        }
    }

    @Test
    public void sortsAndPages() throws Exception {
        add(item("WI-1", "title", "beta", "priority", 10, "status", "Open"),
                item("WI-2", "title", "Alpha", "priority", 9, "status", "Closed"),
                item("WI-3", "title", "gamma", "priority", 2, "status", "Open"));

        // Ascending priority gives 2, 9, 10, which is numeric rather than text order; the tilde
        // reverses the sort.
        assertEquals(asList("WI-3", "WI-2", "WI-1"), search("", "priority"));
        assertEquals(asList("WI-1", "WI-2", "WI-3"), search("", "~priority"));
        // title is not sortable, so its sortable title.1 is used
        assertEquals(asList("WI-2", "WI-1", "WI-3"), search(null, "title"));
        // Closed comes before Open, and within Open priority 10 comes before 2.
        assertEquals(asList("WI-2", "WI-1", "WI-3"), search("", "status ~priority"));

        // A page of one result at offset 1: size still reports all three, the data list holds only
        // WI-2, and the position before the page gives null.
        ISparseList<SubterraURI> page = index.searchIndex("WorkItem", "", "priority", 1, 1);
        assertEquals(3, page.size());
        assertEquals(1, page.getOffset());
        assertEquals(asList("WI-2"), names(page.getDataList()));
        assertNull(page.get(0));
    }

    @Test
    public void aliasGivesDistinctKeysWithinTheLimit() throws Exception {
        SubterraURI p1 = uri("projA", "P-1");
        SubterraURI p2 = uri("projA", "P-2");
        // WI-1 and WI-2 share parent P-1, and WI-4 has no parent.
        add(item("WI-1", "parent", p1), item("WI-2", "parent", p1), item("WI-3", "parent", p2), item("WI-4"));

        // The alias returns each parent URI once rather than the work items; with a limit of 2 it
        // still returns both.
        assertEquals(asList(p1, p2), index.searchIndex("Parent", "HAS_VALUE:parent", "id"));
        assertEquals(asList(p1, p2), index.searchIndex("Parent", "HAS_VALUE:parent", "id", 2));
        // the alias's cached result is not served to a search of its index
        assertEquals(asList("WI-1", "WI-2", "WI-3"), search("HAS_VALUE:parent"));
    }

    @Test
    public void satisfiesQueryMatchesAnObjectOutsideTheIndex() throws Exception {
        // The object is known to the accessor but is never added to the index.
        DataObject dao = item("WI-9", "status", "Open");
        SubterraURI id = dao.getId();

        // The object is matched as if in projB, not its own projA. A query that fails to parse
        // gives false rather than throwing, and the object's id is left as it was.
        assertTrue(index.satisfiesQuery(dao, ContextId.getContextIdFromContext("projB"), "status:Open AND project:projB"));
        assertFalse(index.satisfiesQuery(dao, ContextId.getContextIdFromContext("projB"), "status:Closed"));
        assertFalse(index.satisfiesQuery(dao, ContextId.getContextIdFromContext("projB"), "status:(Open"));
        assertSame(id, dao.getId());
        // The index itself stays empty after these checks.
        assertEquals(asList(), search("status:Open"));
    }

    @Test
    public void badQueryIsRefusedAndUnknownIndexIsEmpty() throws Exception {
        add(item("WI-1", "status", "Open"));
        try {
            // A bad query raises QueryIndexException naming the query, while an unknown index name
            // gives an empty result.
            index.searchIndex("WorkItem", "status:(Open", null);
            fail();
        } catch (QueryIndexException e) {
            assertEquals("Failed to parse the query: status:(Open", e.getMessage());
        }
        assertEquals(0, index.searchIndex("Other", "status:Open", null).size());
    }
}
