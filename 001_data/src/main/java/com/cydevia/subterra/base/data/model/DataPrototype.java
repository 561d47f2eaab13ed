/*
 * Holds a type definition as a read-only data object, with its name, stereotype flag, supertypes,
 * key descriptors and primary key. The constructor writes these as values through setValue and
 * then turns on the read-only guard, so any later setValue throws. Per-key metadata is not read
 * back from the stored values but from the raw keys map kept in a field. Equality and hashing use
 * only the id.
 */
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.DataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataPrototype extends DataObject implements IDataPrototype
    {
    /**
     * Compares the given name with the stored primary key; a null argument throws
     * NullPointerException, and a null primary key makes any non-null name return false.
     */
    @Override
    public boolean isPrimaryKey(String k)
        {
        if(k.equals(getPrimaryKey()))
            {
            return true;
            }
        return false;
        }

    private static final long serialVersionUID = 1764190459001368682L;

    public static final String KEY_NAME = "name";

    public static final String KEY_IS_STEREOTYPE = "isStereotype";

    /**
     * Supertypes are stored as passed, but getSupertypes casts them to List, so callers must pass
     * a List.
     */
    public static final String KEY_SUPERTYPES = "supertypes";

    public static final String KEY_KEYS = "keys";

    /**
     * Same string as KEY_NAME, but used inside each key-info map rather than as a top-level value.
     */
    public static final String KEY_INFO_NAME = "name";

    public static final String KEY_INFO_TYPE = "type";

    public static final String KEY_INFO_IS_REQUIRED = "isRequired";

    public static final String KEY_INFO_IS_READ_ONLY = "isReadOnly";

    public static final String KEY_INFO_IS_NAVIGABLE = "isNavigable";

    public static final String KEY_INFO_NOT_CACHED = "notCached";

    public static final String KEY_PRIMARY_KEY = "primaryKey";

    public static final String TYPE_SUPERTYPES_LIST = "PrototypeSupertypesList";

    public static final String TYPE_KEYS_LIST = "PrototypeKeysList";

    public static final String TYPE_ANNOTATIONS_LIST = "PrototypeAnnotationsList";
    public static final String TYPE_ANNOTATIONS_VALUES_LIST = "PrototypeAnnotationsValuesList";

    public static final String TYPE_KEY_STRUCT = "PrototypeKeyStruct";
    public static final String TYPE_ANNOTATION_STRUCT = "PrototypeAnotationStruct";
    

    /**
     * Requires a non-null keys map whose names are Strings and whose values are Maps. The field
     * initializer leaves ro false during the body, so these setValue calls pass the guard.
     */
    public DataPrototype(SubterraURI id, SubterraURI prototype, String name, boolean isStereotype, Collection supertypes, Map keys,
            String primaryKey)
        {
        super(id, prototype);

        this.keys = keys;

        setValue(KEY_NAME, name);
        setValue(KEY_IS_STEREOTYPE, isStereotype ? Boolean.TRUE : Boolean.FALSE);
        setValue(KEY_SUPERTYPES, supertypes);
        // The stored value is a derived list of descriptors; the getKey methods below read the raw
        // map instead.
        setValue(KEY_KEYS, createProperKeys(keys));
        setValue(KEY_PRIMARY_KEY, primaryKey);

        // from now on the prototype is read-only
        ro = true;
        }

    /**
     * Once set to true at the end of the constructor, every setValue call on this object,
     * including calls from subclasses, throws.
     */
    private boolean ro = false;

    /**
     * Maps each key name to its info map of KEY_INFO_ entries, held by reference, so later changes
     * to the caller's map show through getKeyNames and the per-key getters.
     */
    private final Map keys;

    /**
     * Turns the name-to-info map into a list of info maps that carry their own name. For example
     * {"title" -> {type: T, isRequired: true}} becomes [{type: T, isRequired: true, name:
     * "title"}]. Each info map is copied first, so the caller's map is untouched, and the put
     * replaces any existing "name" entry. The order follows the map's iteration order.
     */
    private static Collection createProperKeys(Map keys)
        {
        List ret = new ArrayList(keys.size());
        Iterator iter = keys.entrySet().iterator();
        while (iter.hasNext())
            {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            Map info = (Map) entry.getValue();

            Map newInfo = new HashMap(info);

            newInfo.put(KEY_INFO_NAME, name);
            ret.add(Collections.unmodifiableMap(newInfo));
            }

        return Collections.unmodifiableList(ret);
        }

    public String getName()
        {
        return (String) getValue(KEY_NAME);
        }

    @Override
    public Collection getSupertypes()
        {
        return (List) getValue(KEY_SUPERTYPES);
        }

    private Map getKeys()
        {
        return keys;
        }

    /**
     * Shared lookup for the per-key getters; it throws IllegalArgumentException for a name that is
     * absent or mapped to null.
     */
    private Map getKeyInfo(String key)
        {
        Map info = (Map) getKeys().get(key);
        if (info == null)
            {
            throw new IllegalArgumentException("Unknown key " + key);
            }
        return info;
        }

    public Collection getKeyNames()
        {
        return Collections.unmodifiableCollection(getKeys().keySet());
        }

    public com.cydevia.subterra.base.data.model.IType getKeyType(String key)
        {
        return (com.cydevia.subterra.base.data.model.IType) getKeyInfo(key).get(KEY_INFO_TYPE);
        }

    public boolean isKeyRequired(String key)
        {
        // Unboxing means the info map must hold a Boolean here; a missing entry throws
        // NullPointerException, and the same holds for the read-only and not-cached flags.
        return (Boolean) getKeyInfo(key).get(KEY_INFO_IS_REQUIRED);
        }

    public boolean isKeyReadOnly(String key)
        {
        return (Boolean) getKeyInfo(key).get(KEY_INFO_IS_READ_ONLY);
        }

    public boolean canKeyBeCached(String key)
        {
        // Inverts the stored flag, so notCached true yields false.
        return !(Boolean) getKeyInfo(key).get(KEY_INFO_NOT_CACHED);
        }

    public void setValue(String key, Object value)
        {
        if (ro)
            {
            throw new UnsupportedOperationException("Read-only object");
            }
        super.setValue(key, value);
        }

    /**
     * Any IDataPrototype with an equal id counts as equal, whatever its class; hashCode uses the
     * same id to stay consistent.
     */
    public boolean equals(Object obj)
        {
        if (obj instanceof IDataPrototype)
            {
            IDataPrototype other = (IDataPrototype) obj;
            return getId().equals(other.getId());
            }
        return false;
        }

    public int hashCode()
        {
        return getId().hashCode();
        }

    /**
     * Unlike getKeyInfo this never throws; a name mapped to a null info map reports false.
     */
    @Override
    public boolean isKeyDefined(String key)
        {
        Map info = (Map) getKeys().get(key);
        if (info != null)
            {
            return true;
            }
        return false;
        }

    @Override
    public boolean isStereotype()
        {
        return (Boolean) getValue(KEY_IS_STEREOTYPE);
        }

    @Override
    public String getPrimaryKey()
        {
        return (String) getValue(KEY_PRIMARY_KEY);
        }
    }
