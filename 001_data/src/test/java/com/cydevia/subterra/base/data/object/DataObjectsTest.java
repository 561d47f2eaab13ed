/*
 * Exercises the data object utilities: cloning and merging of plain and custom values, key types
 * gathered over a prototype and its supertypes, versioned, located and read-only views of an
 * object, and type labels mapped to types and back. The provider reads prototypes from a map that
 * each test fills through prototype(...).
 */
package com.cydevia.subterra.base.data.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.DefaultObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.DataPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DataObjectsTest {

    private final DefaultObjectResolver resolver = new DefaultObjectResolver("data-service", "data-service");

    /**
     * Filled only by prototype(...); the provider returns null for any name not registered here.
     */
    private final Map<String, IDataPrototype> prototypes = new HashMap<String, IDataPrototype>();

    private final IDataPrototypeProvider provider = new IDataPrototypeProvider() {
        public IDataPrototype getDataPrototype(String typeId) {
            return prototypes.get(typeId);
        }
    };

    private final TypeMaper types = TypeMaper.getInstance();

    @Before
    public void clearCaches() {
        // Clears DataObjectUtils' caches before every test, so nothing computed for one test's
        // prototypes is reused in the next.
        DataObjectUtils.clearCaches();
    }

    /**
     * keysAndTypes alternate key and type label, for example "id", "string". The LinkedHashMap
     * keeps declaration order, which the key order check in keyTypesOfSupertypesAreMerged relies
     * on.
     */
    private IDataPrototype prototype(String name, List<SubterraURI> supertypes, String... keysAndTypes) {
        Map keys = new LinkedHashMap();
        for (int i = 0; i < keysAndTypes.length; i += 2) {
            // Each key's info map holds only its type, stored under KEY_INFO_TYPE.
            keys.put(keysAndTypes[i], Collections.singletonMap(DataPrototype.KEY_INFO_TYPE, types.getType(keysAndTypes[i + 1])));
        }
        IDataPrototype proto = new DataPrototype(resolver.getSubterraURIForDataPrototypeName(name), null, name, false,
                supertypes, keys, null);
        // Registers the prototype under its name so the provider can find it by name.
        prototypes.put(name, proto);
        return proto;
    }

    @Test
    public void valuesAreClonedAndMerged() throws Exception {
        SubterraURI task = resolver.getSubterraURIForDataPrototypeName("Task");
        IDataObject obj = DataObjectUtils.createDataObject(task);
        List<String> tags = new ArrayList<String>(Arrays.asList("x"));
        obj.setValue("title", "T");
        obj.setValue("tags", tags);
        obj.setCustomValue("severity", "high");
        ICustomField oldField = new ICustomField() {
        };
        // A value stored together with an old field counts as incompatible: afterwards
        // getCustomValue gives null and getIncompatibleCustomValue gives the value, as the clone
        // checks below show.
        obj.setCustomValue("estimate", "3 days", oldField);

        IDataObject clone = DataObjectUtils.cloneDataObject(obj);
        assertEquals(obj.getKeySet(), clone.getKeySet());
        assertEquals(tags, clone.getValue("tags"));
        // The clone holds an equal but separate list, so changing one object's list leaves the
        // other's alone.
        assertNotSame(tags, clone.getValue("tags"));
        assertEquals("high", clone.getCustomValue("severity"));
        assertNull(clone.getCustomValue("estimate"));
        assertEquals("3 days", clone.getIncompatibleCustomValue("estimate"));
        assertSame(oldField, clone.getIncompatibleCustomField("estimate"));
        // an equal target is no change, incompatible custom value included
        assertFalse(DataObjectUtils.cloneDataObjectContent(obj, clone));
        // Merging into an equal target changes nothing and returns false.
        assertFalse(DataObjectUtils.mergeDataObjects(obj, clone));

        IDataObject target = DataObjectUtils.createDataObject(task);
        target.setValue("title", "old");
        target.setValue("other", 1);
        // The merge overwrites "title" and keeps the target's own "other" key, so it returns true;
        // a second merge then finds nothing to change and returns false.
        assertTrue(DataObjectUtils.mergeDataObjects(obj, target));
        assertEquals("T", target.getValue("title"));
        assertEquals(new java.util.HashSet<String>(Arrays.asList("title", "other")), target.getKeySet());
        assertFalse(DataObjectUtils.mergeDataObjects(obj, target));
    }

    @Test
    public void keyTypesOfSupertypesAreMerged() {
        IDataPrototype base = prototype("Base", Collections.<SubterraURI>emptyList(), "id", "string", "b", "integer");
        IDataPrototype task = prototype("Task", Arrays.asList(base.getId()), "b", "text/html", "c", "enum:severity");

        IDataObject obj = DataObjectUtils.createDataObject(task.getId());
        Map keyTypes = DataObjectUtils.getDataTypes(obj, resolver, provider);
        // Base's keys come first and Task's new key "c" after them. The redefined "b" keeps its
        // place from Base but takes its type and prototype from Task.
        assertEquals(Arrays.asList("id", "b", "c"), new ArrayList(keyTypes.keySet()));
        DataObjectUtils.TypeWithPrototype b = (DataObjectUtils.TypeWithPrototype) keyTypes.get("b");
        assertSame(task, b.getPrototype());
        assertEquals("text/html", types.getTypeLabel(b.getType()));
        assertSame(base, ((DataObjectUtils.TypeWithPrototype) keyTypes.get("id")).getPrototype());

        // Subtyping follows Task's supertype list through the provider and holds in one direction
        // only.
        assertTrue(DataObjectUtils.isSubtypeOf(task, base, provider, resolver));
        assertFalse(DataObjectUtils.isSubtypeOf(base, task, provider, resolver));

        // Setting the object id also writes the object name, "T-1", into the "id" value.
        DataObjectUtils.setDataObjectId(obj, resolver.getSubterraURIForObjectId(
                ObjectId.getContextLessObjectId(LocalId.getLocalId("Task", "T-1"))), resolver, provider);
        assertEquals("T-1", obj.getValue("id"));
    }

    @Test
    public void versionedAndLocatedViews() {
        IDataObject obj = new DataObject(resolver.getSubterraURIForObjectId(
                ObjectId.getContextLessObjectId(LocalId.getLocalId("Task", "T-1"))), null);
        IVersionedDataObject versioned = DataObjectUtils.getVersionedDataObjectExtension(obj, resolver);
        // A revision set on the versioned view lands in the "revision" value and in the sticky
        // id's local revision, while the sticky revision stays null.
        versioned.setRevision("7");
        assertEquals("7", obj.getValue("revision"));
        assertEquals("7", resolver.getObjectIdForSubterraURI(versioned.getStickyId()).getLocalId().getRevision());
        assertNull(versioned.getStickyRevision());

        // The location value is a "[repository:]path" string that the located view parses into a
        // Location.
        obj.setValue("location", "default:/a/b.xml");
        assertEquals(Location.getLocationWithRepository("default", "/a/b.xml"),
                DataObjectUtils.getLocatedDataObjectExtension(obj).getLocation());

        // The versioned view of an object created read-only reports it as read-only.
        assertTrue(DataObjectUtils.isReadOnlyDataObject(DataObjectUtils.getVersionedDataObjectExtension(
                DataObjectUtils.createReadOnlyDataObject(obj.getId()), resolver)));
    }

    @Test
    public void typeLabelsMapToTypesAndBack() {
        // The labels cover plain names, subtyped names such as "text/html" and prefixed forms such
        // as "enum:", "ref:" and "struct:"; each must map to a type and back to the same label.
        String[] labels = {"string", "text", "text/html", "date-time", "currency", "enum:severity", "ref:Task",
                "struct:money", "string/email", "text/markdown"};
        for (String label : labels) {
            IType type = types.getType(label);
            assertEquals(label, types.getTypeLabel(type));
        }
        // "string" maps to the primitive type named by String's full class name, with no subtype.
        assertEquals(TypeFactory.getInstance().getPrimitiveType(String.class), types.getType("string"));
        // "string/email" shares String's type name as well, yet it round-trips to its own label
        // above.
        assertEquals(String.class.getName(), ((com.cydevia.subterra.base.data.model.IPrimitiveType) types.getType("string/email")).getTypeName());
        // A label that maps to no type gives null rather than an exception.
        assertNull(types.getType("unknown"));
    }
}
