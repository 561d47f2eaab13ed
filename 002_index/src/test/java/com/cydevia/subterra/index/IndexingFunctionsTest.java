/*
 * Tests the indexing functions one at a time on DataObjects built in memory and registered with a
 * TestObjectAccessor, so that dotted feature paths can follow references to other objects. Each
 * test calls getIndexingData with a field whose feature names the value to read, then compares the
 * returned string array.
 */
package com.cydevia.subterra.index;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.ext.FieldAttributes;
import com.cydevia.subterra.index.functions.BooleanIndexingFunction;
import com.cydevia.subterra.index.functions.ContextIndexFunction;
import com.cydevia.subterra.index.functions.DateNoTimeIndexFunction;
import com.cydevia.subterra.index.functions.IntegerSortingIndexFunction;
import com.cydevia.subterra.index.functions.LowerCaseStringIndexFunction;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class IndexingFunctionsTest {

    private final TestObjectAccessor accessor = new TestObjectAccessor();

    /**
     * Builds a projA object from alternating key and value arguments and registers it with the
     * accessor so that references to it resolve; an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private DataObject object(String name, Object... keyValues) {
        DataObject dao = new DataObject(ObjectIndexTest.uri("projA", name), null);
        for (int i = 0; i < keyValues.length; i += 2) {
            dao.setValue((String) keyValues[i], keyValues[i + 1]);
        }
        accessor.put(dao);
        return dao;
    }

    /** A field whose feature is the given one. */
    private static IFieldAttributes field(String feature) {
        // The other constructor arguments stay fixed across all tests, so each result depends only
        // on the feature.
        return new FieldAttributes("f", feature, false, true, false, false, null, false);
    }

    @Test
    public void booleanFunctionGivesTrueOrFalseAlsoThroughReferences() {
        BooleanIndexingFunction f = new BooleanIndexingFunction();
        f.setObjectAccesor(accessor);
        SubterraURI child1 = object("C-1", "done", true).getId();
        SubterraURI child2 = object("C-2", "done", "yes").getId();
        // The second child points to an object the accessor never received, and the third holds
        // the string yes rather than a boolean.
        DataObject dao = object("WI-1", "done", true, "children", asList(child1, ObjectIndexTest.uri("projA", "gone"), child2));

        assertArrayEquals(new String[] { "true" }, f.getIndexingData(dao, "f", field("done")));
        // A feature the object lacks still gives false, not an empty array.
        assertArrayEquals(new String[] { "false" }, f.getIndexingData(dao, "f", field("missing")));
        // Three references yield only two values.
        assertArrayEquals(new String[] { "true", "false" }, f.getIndexingData(dao, "f", field("children.done")));
    }

    @Test
    public void contextFunctionGivesTheContextName() {
        ContextIndexFunction f = new ContextIndexFunction(ObjectIndexTest.RESOLVER);
        // An object in the global context, which carries no project name.
        DataObject global = new DataObject(ObjectIndexTest.RESOLVER.getSubterraURIForObjectId(
                ObjectId.getCrossContextObjectId(ContextId.getGlobalContextId(), LocalId.getLocalId("User", "u"))), null);

        assertArrayEquals(new String[] { "projA" }, f.getIndexingData(object("WI-1"), "f", field("f")));
        // The global object gives an empty array.
        assertArrayEquals(new String[0], f.getIndexingData(global, "f", field("f")));
    }

    @Test
    public void dateFunctionGivesTheDayOfDatesAndDays() throws Exception {
        DateNoTimeIndexFunction f = new DateNoTimeIndexFunction();
        Calendar c = Calendar.getInstance();
        c.clear();
        // A time one minute before midnight still gives that day's date, since only the day is
        // kept.
        c.set(2024, Calendar.MARCH, 5, 23, 59, 0);
        DataObject dao = object("WI-1", "created", c.getTime(), "due", DateOnly.parse("2024-12-31"), "other", "20240101");

        assertArrayEquals(new String[] { "20240305" }, f.getIndexingData(dao, "f", field("created")));
        // With a null feature the field name passed in, here due, is read; a DateOnly value gives
        // its day in the same form.
        assertArrayEquals(new String[] { "20241231" }, f.getIndexingData(dao, "due", field(null)));
        // A string that merely looks like a date is not converted and gives nothing.
        assertArrayEquals(new String[0], f.getIndexingData(dao, "f", field("other")));
        assertArrayEquals(new String[0], f.getIndexingData(dao, "f", field("missing")));
    }

    @Test
    public void integerFunctionPadsIntegersOnly() {
        IntegerSortingIndexFunction f = new IntegerSortingIndexFunction();
        DataObject dao = object("WI-1", "p", 42, "l", 42L);

        // An Integer is zero-padded to ten digits, so padded non-negative values sort as text in
        // numeric order; a Long of the same value gives nothing.
        assertArrayEquals(new String[] { "0000000042" }, f.getIndexingData(dao, "f", field("p")));
        assertArrayEquals(new String[0], f.getIndexingData(dao, "f", field("l")));
    }

    @Test
    public void lowerCaseFunctionJoinsSortedValues() {
        LowerCaseStringIndexFunction f = new LowerCaseStringIndexFunction(accessor);
        SubterraURI ref = object("U-1", "name", "Zed").getId();
        DataObject dao = object("WI-1", "title", "HeLLo", "tags", asList("b", null, "A"), "owner", ref);

        assertArrayEquals(new String[] { "hello" }, f.getIndexingData(dao, "f", field("title")));
        // The null entry is skipped, and the rest are lower-cased, sorted and joined with a comma
        // and a space into one string, so B and a give a, b.
        assertArrayEquals(new String[] { "a, b" }, f.getIndexingData(dao, "f", field("tags")));
        // owner.name follows the reference to U-1 and lower-cases its name, Zed.
        assertArrayEquals(new String[] { "zed" }, f.getIndexingData(dao, "f", field("owner.name")));
        assertArrayEquals(new String[0], f.getIndexingData(dao, "f", field("missing")));
    }

    @Test
    public void referencesThatTheAccessorFailsToLoadAreUnresolved() {
        // An accessor whose bulk load always throws.
        LowerCaseStringIndexFunction f = new LowerCaseStringIndexFunction(new TestObjectAccessor() {
            @Override
            public List getObjects(List uris) {
                throw new IllegalStateException("unavailable");
            }
        });
        DataObject dao = object("WI-1", "author", ObjectIndexTest.uri("projA", "U-1"));

        // The failure does not reach the caller; the unloaded reference is indexed as u-1, the
        // lower-cased name of the referenced object.
        assertArrayEquals(new String[] { "u-1" }, f.getIndexingData(dao, "f", field("author.id")));
    }
}
