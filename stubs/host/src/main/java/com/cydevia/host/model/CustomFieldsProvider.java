// Stand-in for the host platform's custom field configuration, which the host hands to the
// persistence engine as its ICustomFieldsProvider.
package com.cydevia.host.model;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the custom fields the host defines for a prototype, each for one context or all and for
 * one value of the prototype's control field (the context key) or any, and the control field of
 * each prototype.
 */
public class CustomFieldsProvider implements ICustomFieldsProvider {

    private final Map<String, String> controlFields = new HashMap<String, String>();

    private final List<Definition> definitions = new ArrayList<Definition>();

    /**
     * The control field's value of an object is the context key its custom fields are looked up
     * with.
     */
    public synchronized void setControlField(String prototype, String controlField) {
        controlFields.put(prototype, controlField);
    }

    /**
     * @param context null for all contexts
     * @param contextKey null for any value of the control field
     */
    public synchronized void addCustomField(String prototype, String key, IContextId context, Object contextKey, ICustomField field) {
        definitions.add(new Definition(prototype, key, context, contextKey, field));
    }

    /**
     * @param customFieldId the prototype name, as the persistence engine passes it
     */
    @Override
    @Nullable
    public synchronized String getControlField(@NotNull String customFieldId) {
        return controlFields.get(customFieldId);
    }

    @Override
    @NotNull
    public List<ICustomField> getAllCustomFields(@NotNull String prototype, @NotNull IContextId context) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public List<ICustomField> getDefinedCustomFields(@NotNull String prototype, @NotNull IContextId context, @Nullable Object contextKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCustomFieldDefined(@NotNull String prototype, @NotNull String key, @NotNull IContextId context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCustomFieldDefined(@NotNull String prototype, @NotNull String key, @NotNull IContextId context, @Nullable Object contextKey) {
        return fields(prototype, context, contextKey).containsKey(key);
    }

    @Override
    @NotNull
    public ICustomField getCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public ICustomField getCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context, @Nullable Object contextKey) {
        ICustomField field = fields(prototype, context, contextKey).get(key);
        if (field == null) {
            throw new IllegalArgumentException("Custom field " + key + " is not defined for " + prototype + " in " + context);
        }
        return field;
    }

    @Override
    @NotNull
    public ICustomField getListCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public ICustomField getListCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context, @Nullable Object contextKey) {
        throw new UnsupportedOperationException("list custom fields are not used by the library");
    }

    /**
     * @return key to field, sorted by key
     */
    private synchronized Map<String, ICustomField> fields(String prototype, IContextId context, Object contextKey) {
        Map<String, ICustomField> result = new TreeMap<String, ICustomField>();
        for (Definition d : definitions) {
            if (d.prototype.equals(prototype) && (d.context == null || d.context.equals(context))
                    && (d.contextKey == null || d.contextKey.equals(contextKey))) {
                result.put(d.key, d.field);
            }
        }
        return result;
    }

    private static final class Definition {
        final String prototype;
        final String key;
        final IContextId context;
        final Object contextKey;
        final ICustomField field;

        Definition(String prototype, String key, IContextId context, Object contextKey, ICustomField field) {
            this.prototype = prototype;
            this.key = key;
            this.context = context;
            this.contextKey = contextKey;
            this.field = field;
        }
    }
}
