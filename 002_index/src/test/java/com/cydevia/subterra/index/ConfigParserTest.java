/*
 * Tests ConfigParser against the bundled test configuration and against small inline XML
 * documents. The first test parses the shared configuration and checks the storage settings, the
 * index fields, the field attributes and the alias. It then builds a live index from that
 * configuration and queries it while it is still empty. The other tests check that the storage
 * rootPath attribute is used when no root path is passed, and that each of a list of malformed
 * configurations raises IndexException while the same pieces put together correctly parse.
 */
package com.cydevia.subterra.index;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.subterra.index.config.ConfigParser;
import com.cydevia.subterra.index.config.IAliasAttributes;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.config.IndexConfig;
import com.cydevia.subterra.index.functions.LowerCaseStringIndexFunction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passes null for both the root path and the function lookup; the inline configs below name no
     * indexing functions.
     */
    private static IndexConfig parse(String xml) throws Exception {
        return ConfigParser.parseConfig(ObjectIndexTest.readXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), null, null);
    }

    /**
     * A field that parses both alone and as an alias key; the invalid variants below each change
     * some of its attributes.
     */
    private static final String FIELD = "<field name='id' sortable='true' keyword='true' collection='false' stored='true' async='false'/>";
    private static final String STORAGE = "<storage rootPath='idx' stopWords='a'/>";

    @Test
    public void parsesConfigAndBuildsIndexOnIt() throws Exception {
        TestObjectAccessor accessor = new TestObjectAccessor();
        IndexConfig config = ObjectIndexTest.parseTestConfig(tmp.getRoot().getPath(), accessor);

        // The root path given to the parser becomes the indices root, stop words keep their
        // configured order, and no historical storage is set up.
        assertEquals(tmp.getRoot(), config.getStorageConfigHead().getIndicesRootLocation());
        assertArrayEquals(new String[] { "the", "a" }, config.getStorageConfigHead().getStopWords());
        assertNull(config.getStorageConfigHistorical());

        IIndexLogicalConfig logical = config.getLogicalConfig();
        assertEquals(asList("WorkItem"), asList(logical.getIndexNames()));
        assertTrue(logical.isUnique("WorkItem"));
        assertTrue(logical.isAutoFill("WorkItem"));
        // The third WorkItem field, title.1, is a separate field whose feature is still title,
        // sortable, a keyword and lower-cased by its function.
        assertEquals("title.1", logical.getIndexFields("WorkItem")[2]);
        IFieldAttributes title1 = logical.getFieldAttributes("WorkItem", "title.1");
        assertEquals("title", title1.getFeatureName());
        assertTrue(title1.isSortable() && title1.isKeyword() && !title1.isStored() && !title1.isCollection() && !title1.isAsync());
        assertTrue(title1.getIndexingFunction() instanceof LowerCaseStringIndexFunction);
        assertEquals("tags", logical.getFieldAttributes("WorkItem", "tags").getFeatureName());
        // Parent is an alias over WorkItem, keyed by its parent field, and is not unique.
        IAliasAttributes alias = logical.getAliasAttributes("Parent");
        assertEquals("WorkItem", alias.getIndexName());
        assertEquals("parent", alias.getIndexKeyField());
        assertFalse(alias.isUnique());

        // The accessor and document creator are set on the parsed config before the index is
        // created from it, as in ObjectIndexTest; creation makes a WorkItem directory under the
        // root.
        config.setObjectAccessor(accessor);
        config.setDocumentCreator(new TestDocumentCreator(logical, accessor, ObjectIndexTest.RESOLVER));
        IObjectIndex index = IndexFactory.createIndex(config);
        assertTrue(new File(tmp.getRoot(), "WorkItem").isDirectory());
        // A freshly created index holds nothing, so any query returns an empty list.
        assertEquals(0, index.searchIndex("WorkItem", "status:Open", null).size());
    }

    @Test
    public void rootPathDefaultsToTheStorageAttribute() throws Exception {
        // With null as the root path, the relative rootPath attribute becomes the indices root as
        // it stands, without being resolved.
        assertEquals(new File("idx"), parse("<index-config>" + STORAGE + "</index-config>").getStorageConfigHead().getIndicesRootLocation());
    }

    @Test
    public void invalidConfigsAreRefused() throws Exception {
        String index = "<index name='I' unique='true'>" + FIELD + "</index>";
        // In order: a wrong root element, no storage, a duplicate index, an alias named like an
        // index, an alias over an unknown index, and an alias keyed by an unknown field. Then an
        // alias key that is neither sortable nor stored, one that is neither sortable nor a
        // keyword, a collection field, a sortable field that is not a keyword, a field without
        // async, and an alias without indexKey.
        String[] invalid = {
                "<config>" + STORAGE + "</config>",
                "<index-config>" + index + "</index-config>",
                "<index-config>" + STORAGE + index + index + "</index-config>",
                "<index-config>" + STORAGE + index + "<alias name='I' unique='true' index='I' indexKey='id'/></index-config>",
                "<index-config>" + STORAGE + index + "<alias name='A' unique='true' index='X' indexKey='id'/></index-config>",
                "<index-config>" + STORAGE + index + "<alias name='A' unique='true' index='I' indexKey='x'/></index-config>",
                "<index-config>" + STORAGE + "<index name='I' unique='true'>"
                        + "<field name='id' sortable='false' keyword='true' collection='false' stored='false' async='false'/></index>"
                        + "<alias name='A' unique='true' index='I' indexKey='id'/></index-config>",
                "<index-config>" + STORAGE + "<index name='I' unique='true'>"
                        + "<field name='id' sortable='false' keyword='false' collection='false' stored='true' async='false'/></index>"
                        + "<alias name='A' unique='true' index='I' indexKey='id'/></index-config>",
                "<index-config>" + STORAGE + "<index name='I' unique='true'>"
                        + "<field name='id' sortable='true' keyword='true' collection='true' stored='true' async='false'/></index></index-config>",
                "<index-config>" + STORAGE + "<index name='I' unique='true'>"
                        + "<field name='id' sortable='true' keyword='false' collection='false' stored='true' async='false'/></index></index-config>",
                "<index-config>" + STORAGE + "<index name='I' unique='true'>"
                        + "<field name='id' sortable='false' keyword='true' collection='false' stored='true'/></index></index-config>",
                "<index-config>" + STORAGE + index + "<alias name='A' unique='true' index='I'/></index-config>",
        };
        // Each config must fail with IndexException; any other exception propagates and fails the
        // test as an error.
        for (String xml : invalid) {
            try {
                parse(xml);
                fail(xml);
            } catch (IndexException expected) {
            }
        }
        // the same parts in a valid whole
        parse("<index-config>" + STORAGE + index + "<alias name='A' unique='true' index='I' indexKey='id'/></index-config>");
    }
}
