/*
 * Combines derived fields from a list of contributors into data objects. Each public method walks
 * the contributors in list order and brackets each call with TxLogger began/ended markers named
 * after that contributor. setDerivedFields merges the returned field maps and writes each entry as
 * a custom value or a plain value. removeDerivedFields gathers field ids and removes them by the
 * same custom-or-plain rule. setContributors and setConfig must run first, because contributors
 * and cfProvider are used without null checks.
 */
package com.cydevia.subterra.persistence.internal;

import com.cydevia.platform.internal.TxLogger;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IDerivedFieldsContributor;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DerivedFieldsProvider implements IDerivedFieldsProvider {

    /**
     * Each element is cast to IDerivedFieldsContributor when used, so any other element type fails
     * with ClassCastException; list order decides which contributor wins a duplicate field.
     */
    private List contributors;

    /**
     * Decides, per prototype, context and control value, whether a field name is a custom field.
     */
    private ICustomFieldsProvider cfProvider;

    public DerivedFieldsProvider() {
    }

    public void setContributors(List contributors) {
        this.contributors = contributors;
    }

    /**
     * Only the first element is read and it must be an EngineConfig; an empty list throws from
     * get(0). The custom fields provider is captured once, so a later change on that EngineConfig
     * is not seen here.
     */
    public void setConfig(List config) {
        EngineConfig cfg = (EngineConfig) config.get(0);
        cfProvider = cfg.getCustomFieldsProvider();
    }

    /**
     * Returns the union of every contributor's result; the HashSet drops duplicates. Each
     * contributor must return a non-null collection here, since addAll is given the result
     * directly.
     */
    public Set getObjectsToInvalidate(Collection updatedObjects) {
        Set uris = new HashSet();
        for (Iterator iterator = contributors.iterator(); iterator.hasNext();) {
            IDerivedFieldsContributor contributor = (IDerivedFieldsContributor) iterator.next();
            String name = getName(contributor);
            try {
                TxLogger.began(name, "objectsToInv");
                uris.addAll(contributor.getObjectsToInvalidate(updatedObjects));
            } finally {
                // Runs in finally so the ended marker is logged even when a contributor throws;
                // the exception still propagates and the remaining contributors are skipped.
                TxLogger.ended(name, "objectsToInv");
            }
        }
        return uris;
    }

    @NotNull
    private String getName(@NotNull IDerivedFieldsContributor contribution) {
        return TxLogger.contributionName(contribution, IDerivedFieldsContributor.class);
    }

    public void setDerivedFields(IObjectId objectId, IDataObject dao) {
        // putAll lets a later contributor overwrite an earlier one's key, e.g. A returns {x=1} and
        // B returns {x=2}, so x ends up 2.
        Map fields = new HashMap();
        for (Iterator iterator = contributors.iterator(); iterator.hasNext();) {
            IDerivedFieldsContributor contributor = (IDerivedFieldsContributor) iterator.next();
            Map contribution = null;
            String name = getName(contributor);
            try {
                TxLogger.began(name, "fields");
                contribution = contributor.getDerivedFields(objectId, dao);
            } finally {
                TxLogger.ended(name, "fields");
            }
            // A null map from a contributor simply adds nothing.
            if (contribution != null) {
                fields.putAll(contribution);
            }
        }
        setDerivedFieldsValues(objectId, dao, fields);
    }

    /**
     * The control value is read once per object and then used for every key, so all keys are
     * classified against the same value.
     */
    private void setDerivedFieldsValues(@NotNull IObjectId objectId, @NotNull IDataObject dao, @NotNull Map fields) {
        String protoName = objectId.getLocalId().getPrototypeName();
        String controlField = cfProvider.getControlField(protoName);
        Object controlValue = dao.getValue(controlField);
        IContextId contextId = objectId.getContextId();
        for (Iterator iter = fields.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (cfProvider.isCustomFieldDefined(protoName, key, contextId, controlValue)) {
                dao.setCustomValue(key, value);
            } else {
                dao.setValue(key, value);
            }
        }
    }

    public void removeDerivedFields(IObjectId objectId, IDataObject dao) {
        Set fields = new HashSet();
        for (Iterator iterator = contributors.iterator(); iterator.hasNext();) {
            IDerivedFieldsContributor contributor = (IDerivedFieldsContributor) iterator.next();
            Set contribution = null;
            String name = getName(contributor);
            try {
                TxLogger.began(name, "fieldIds");
                contribution = contributor.getDerivedFieldIds(objectId, dao);
            } finally {
                TxLogger.ended(name, "fieldIds");
            }
            if (contribution != null) {
                fields.addAll(contribution);
            }
        }
        String protoName = objectId.getLocalId().getPrototypeName();
        String controlField = cfProvider.getControlField(protoName);
        // With no control field for the prototype, the check runs with a null control value.
        Object controlValue = controlField != null ? dao.getValue(controlField) : null;
        IContextId contextId = objectId.getContextId();
        // Each field is removed from the same store that setDerivedFieldsValues would write it to,
        // given the same control value.
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            String field = (String) iter.next();
            if (cfProvider.isCustomFieldDefined(protoName, field, contextId, controlValue)) {
                dao.removeCustomKey(field);
            } else {
                dao.removeKey(field);
            }
        }
    }
}
