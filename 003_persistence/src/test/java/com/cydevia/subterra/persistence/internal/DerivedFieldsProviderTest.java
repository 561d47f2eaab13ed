/*
 * Checks how DerivedFieldsProvider writes the fields its contributors derive for an object and how
 * it removes them again. Each test builds a provider with two fixed contributors and an engine
 * config whose custom fields provider makes "severity" custom only for WorkItem objects whose
 * "type" is "defect". A work item of that type then gets the derived fields. The tests expect
 * custom fields among the custom values, the other fields among the plain values, and the later
 * contributor to win on a shared key.
 */
package com.cydevia.subterra.persistence.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.DefaultObjectResolver;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IDerivedFieldsContributor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class DerivedFieldsProviderTest {

    private final IObjectResolver resolver = new DefaultObjectResolver("data-service", "data-service");
    /**
     * A cross-context id for work item WI-1 in context P1; the same id is given to the provider
     * and built into the object's URI.
     */
    private final IObjectId objectId = ObjectId.getCrossContextObjectId(ContextId.getContextIdFromContext("P1"), LocalId.getLocalId("WorkItem", "WI-1"));

    private DerivedFieldsProvider provider() {
        // The first contributor gives severity and linkCount 1, and the second gives only
        // linkCount 2, so the two overlap on linkCount alone.
        Map<String, Object> first = new HashMap<String, Object>();
        first.put("severity", "major");
        first.put("linkCount", Integer.valueOf(1));
        DerivedFieldsProvider provider = new DerivedFieldsProvider();
        provider.setContributors(Arrays.asList(new Contributor(first),
                new Contributor(Collections.<String, Object>singletonMap("linkCount", Integer.valueOf(2)))));
        EngineConfig config = new EngineConfig();
        // The config carries only the custom fields provider, which the tests rely on to tell
        // custom fields from plain ones.
        config.setCustomFieldsProvider(new CustomFields());
        provider.setConfig(Collections.singletonList(config));
        return provider;
    }

    private IDataObject defect() {
        IDataObject dao = new DataObject(resolver.getSubterraURIForObjectId(objectId), resolver.getSubterraURIForDataPrototypeName("WorkItem"));
        // "defect" under the control field "type" is what makes "severity" a defined custom field
        // for this object.
        dao.setValue("type", "defect");
        return dao;
    }

    @Test
    public void derivedFieldsGoToCustomOrPlainValuesAsTheCustomFieldsProviderDefines() {
        IDataObject dao = defect();
        provider().setDerivedFields(objectId, dao);
        assertEquals("major", dao.getCustomValue("severity"));
        // severity is custom for a defect, so it must not also show up as a plain value.
        assertNull(dao.getValue("severity"));
        // the later contributor wins
        assertEquals(Integer.valueOf(2), dao.getValue("linkCount"));
    }

    @Test
    public void removedDerivedFieldsLeaveTheOtherValues() {
        IDataObject dao = defect();
        DerivedFieldsProvider provider = provider();
        provider.setDerivedFields(objectId, dao);
        // Removal runs with the same id and object after the fields were set, so it should take
        // out exactly the derived keys severity and linkCount.
        provider.removeDerivedFields(objectId, dao);
        assertTrue(dao.getCustomKeySet().isEmpty());
        // type was set before the provider ran and is not a derived key, so it must be the only
        // plain key left.
        assertEquals(Collections.singleton("type"), dao.getKeySet());
    }

    /** Contributes fixed fields. */
    private static class Contributor implements IDerivedFieldsContributor {
        /**
         * Shared as is: the same map is returned as the derived fields, and its key set as the
         * derived field ids.
         */
        private final Map<String, Object> fields;

        Contributor(Map<String, Object> fields) {
            this.fields = fields;
        }

        /**
         * Fixed fields depend on nothing, so no object is invalidated for any dependency.
         */
        public Set getObjectsToInvalidate(Collection dependencyObjects) {
            return Collections.emptySet();
        }

        public Map getDerivedFields(IObjectId objectId, IDataObject dependencyObject) {
            return fields;
        }

        public Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dependencyObject) {
            return fields.keySet();
        }
    }

    /** "severity" is a custom field of work items whose control field "type" is "defect". */
    private static class CustomFields implements ICustomFieldsProvider {
        public String getControlField(String name) {
            // Only the WorkItem prototype has a control field; every other name gets null.
            return "WorkItem".equals(name) ? "type" : null;
        }

        public boolean isCustomFieldDefined(String prototype, String key, IContextId context, Object contextKey) {
            // True only for WorkItem, severity and defect together, so the three-argument
            // overload, which passes a null context key, always answers false.
            return "WorkItem".equals(prototype) && "severity".equals(key) && "defect".equals(contextKey);
        }

        public boolean isCustomFieldDefined(String prototype, String key, IContextId context) {
            return isCustomFieldDefined(prototype, key, context, null);
        }

        public List<ICustomField> getAllCustomFields(String prototype, IContextId context) {
            return Collections.emptyList();
        }

        public List<ICustomField> getDefinedCustomFields(String prototype, IContextId context, Object contextKey) {
            return Collections.emptyList();
        }

        public ICustomField getCustomField(String prototype, String key, IContextId context) {
            // Throws with the key as the message, so any test path that asks for a field
            // definition fails at once.
            throw new IllegalArgumentException(key);
        }

        public ICustomField getCustomField(String prototype, String key, IContextId context, Object contextKey) {
            throw new IllegalArgumentException(key);
        }

        public ICustomField getListCustomField(String prototype, String key, IContextId context) {
            throw new IllegalArgumentException(key);
        }

        public ICustomField getListCustomField(String prototype, String key, IContextId context, Object contextKey) {
            throw new IllegalArgumentException(key);
        }
    }
}
