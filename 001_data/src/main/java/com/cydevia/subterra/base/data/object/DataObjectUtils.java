/*
 * Static helpers that copy, merge, create and describe data objects. Cloning makes a fresh
 * instance with cloneInstance and then syncs plain keys and custom keys through
 * cloneDataObjectContent, which deep-copies values via cloneObj. Prototype type information comes
 * from getDataTypes, which walks supertypes recursively; setDataObjectId and fillEmptyDataObject
 * read its result. getDataTypes and isSubtypeOf keep static caches in synchronized maps shared by
 * all callers. The caches are keyed by prototype name and by prototype-id pair, and their entries
 * are only dropped by clearCaches.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.MemorySavingMap;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.internal.AbstractDataObjectWrapper;
import com.cydevia.subterra.base.data.object.internal.LocatedDataObjectWrapper;
import com.cydevia.subterra.base.data.object.internal.VersionedDataObjectWrapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataObjectUtils {
    private static Logger log = Logger.getLogger(DataObjectUtils.class);

    /**
     * Throwing here means even a reflective instantiation fails; every member is static.
     */
    private DataObjectUtils() {
        throw new UnsupportedOperationException("This is just static method holder");
    }

    /**
     * Any failure, including one from cloneInstance, is rethrown as a generic Exception with the
     * original kept as its cause; the timing message is built only when debug logging is on.
     */
    public static IDataObject cloneDataObject(IDataObject original) throws Exception {
        try {
            MeasureTime mt = new MeasureTime();
            // The new instance is filled next with no key filter and with every custom field
            // included, so the clone mirrors all keys of the original.
            IDataObject clone = original.cloneInstance();
            cloneDataObjectContent(original, clone);
            if (log.isDebugEnabled()) {
                log.debug("Clonig took " + mt);
            }
            return clone;
        }
        catch (Exception e) {
            throw new Exception("Problem with object cloning!", e);
        }
    }

    /**
     * Clones content and attributes of data object
     * 
     * 
     * @param from source of clone
     * @param to destination of clone
     * @return false if there were no changes made (to = from)
     */
    public static boolean cloneDataObjectContent(IDataObject from, IDataObject to) throws Exception {
        // Null include and exclude sets select every key, and passing true selects every custom
        // key.
        return cloneDataObjectContent(from, to, null, null, true);
    }

    /**
     * With both sets given, a key must be in the include set and absent from the exclude set:
     * include {a,b}, exclude {b} gives a true, b false and c false. With only an exclude set,
     * anything not in it passes. With neither set, every key passes.
     */
    private static boolean isKeyIncluded(String key, Set<String> includeKeys, Set<String> excludeKeys) {
        if (includeKeys != null) {
            if (excludeKeys != null) {
                if (includeKeys.contains(key) && !excludeKeys.contains(key)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return includeKeys.contains(key);
            }
        }
        else {
            if (excludeKeys != null) {
                return !excludeKeys.contains(key);
            }
            else {
                return true;
            }
        }
    }

    /**
     * Clones defined content and attributes of data object
     * 
     * 
     * @param from source of clone
     * @param to destination of clone
     * @param includeKeys keys to be copied, or null to copy all keys
     * @param excludeKeys keys not to be copied, or null to exclude none
     * @return false if there were no changes made (to = from)
     */
    public static boolean cloneDataObjectContent(IDataObject from,
                                                 IDataObject to,
                                                 Set<String> includeKeys,
                                                 Set<String> excludeKeys,
                                                 boolean includeAllCustomFields)
            throws Exception {
        // The union of both key sets is walked so that keys present only in the target are also
        // visited and can be removed. When includeAllCustomFields is true, custom keys skip the
        // include and exclude filters.
        boolean changed = false;
        Set<String> toKeys = to.getKeySet();
        Set<String> fromKeys = from.getKeySet();
        Set<String> allKeys = new HashSet<String>(fromKeys);
        allKeys.addAll(toKeys);

        // Each key goes through three steps. A differing value is copied in. A key the target has
        // but the source lacks is removed. A key only the source has, with values that compare
        // equal, is created holding null.
        for (String key : allKeys) {
            if (!isKeyIncluded(key, includeKeys, excludeKeys)) {
                continue;
            }

            Object oldVal = to.getValue(key);
            Object newVal = from.getValue(key);

            boolean toHasKey = toKeys.contains(key);
            boolean fromHasKey = fromKeys.contains(key);
            if (!ObjectUtils.equalsWithNull(oldVal, newVal)) {
                // The value goes through cloneObj so the target never shares a map, collection,
                // date or cloneable attribute with the source.
                to.setValue(key, cloneObj(newVal));
                // Marking the key as present lets the next check remove it again when the source
                // lacks the key, so the target ends without that key.
                toHasKey = true;
                changed = true;
            }
            if (toHasKey && !fromHasKey) {
                to.removeKey(key);
                changed = true;
            }
            if (!toHasKey && fromHasKey) {
                to.setValue(key, null);
                changed = true;
            }
        }

        // Custom keys follow the same three-step sync as plain keys, using the custom accessors.
        Set<String> toCustomKeys = to.getCustomKeySet();
        Set<String> fromCustomKeys = from.getCustomKeySet();
        Set<String> allCustomKeys = new HashSet<String>(fromCustomKeys);
        allCustomKeys.addAll(toCustomKeys);
        Set<String> incompatibleCustomKeys = from.getIncompatibleCustomKeySet();

        for (String key : allCustomKeys) {
            if (!(includeAllCustomFields || isKeyIncluded(key, includeKeys, excludeKeys))) {
                continue;
            }

            // Custom keys the source marks incompatible are read through the incompatible
            // accessor, in both objects. The source's incompatible field definition is handed to
            // the target along with the value.
            Object oldVal = incompatibleCustomKeys.contains(key) ? to.getIncompatibleCustomValue(key) : to.getCustomValue(key);
            Object newVal = incompatibleCustomKeys.contains(key)
                                                                ? from.getIncompatibleCustomValue(key)
                                                                : from.getCustomValue(key);

            boolean toHasKey = toCustomKeys.contains(key);
            boolean fromHasKey = fromCustomKeys.contains(key);
            if (!ObjectUtils.equalsWithNull(oldVal, newVal)) {
                // The source's incompatible field definition for the key travels with the value,
                // also in the null-creation step below.
                to.setCustomValue(key, cloneObj(newVal), from.getIncompatibleCustomField(key));
                toHasKey = true;
                changed = true;
            }
            if (toHasKey && !fromHasKey) {
                to.removeCustomKey(key);
                changed = true;
            }
            if (!toHasKey && fromHasKey) {
                to.setCustomValue(key, null, from.getIncompatibleCustomField(key));
                changed = true;
            }
        }
        // True as soon as any set or remove happened during either loop.
        return changed;
    }

    /**
     * ICloneableAttribute is tested first, so such values copy themselves even if they are also
     * maps or collections. java.sql.Date is tested before Date because it is a subclass and would
     * otherwise come back as a plain Date. Any other value, such as a String or number, is
     * returned as the same instance.
     */
    private static Object cloneObj(Object o) {
        if (o instanceof ICloneableAttribute) {
            return ((ICloneableAttribute) o).cloneObject();
        }
        else if (o instanceof Map) {
            return cloneMap((Map) o);
        }
        else if (o instanceof Collection) {
            return cloneCollection((Collection) o);
        }
        else if (o instanceof java.sql.Date) {
            return cloneSQLDate((java.sql.Date) o);
        }
        else if (o instanceof Date) {
            return cloneUtilDate((Date) o);
        }
        else {
            return o;
        }
    }

    /**
     * Whatever the original map type, the copy is a synchronized MemorySavingMap from
     * newDataObjectMap. Entries with a null key are dropped, and values are cloned recursively
     * through cloneObj.
     */
    public static Map cloneMap(Map original) {
        Map clone = newDataObjectMap();
        Iterator iter = original.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            if (key == null) {
                continue;
            }
            clone.put(key, cloneObj(entry.getValue()));
        }
        return clone;
    }

    public static Collection cloneCollection(Collection original) {
        // Any collection, a Set included, comes back as an ArrayList whose elements follow the
        // original's iteration order, each cloned recursively.
        Collection clone = new ArrayList(original.size());
        Iterator iter = original.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            clone.add(cloneObj(element));
        }
        return clone;
    }

    private static Date cloneUtilDate(Date original) {
        return new Date(original.getTime());
    }

    private static java.sql.Date cloneSQLDate(java.sql.Date original) {
        return new java.sql.Date(original.getTime());
    }

    /**
     * An object that already implements the interface is returned as is; otherwise a wrapper view
     * over it is built using the resolver.
     */
    public static IVersionedDataObject getVersionedDataObjectExtension(IDataObject obj, IObjectResolver resolver) {
        if (obj instanceof IVersionedDataObject) {
            return (IVersionedDataObject) obj;
        }
        else {
            return new VersionedDataObjectWrapper(obj, resolver);
        }
    }

    /**
     * A throwaway wrapper is built only to strip the keys it adds to the object.
     */
    public static void removeVersionedDataObjectExtension(IDataObject obj, IObjectResolver resolver) {
        (new VersionedDataObjectWrapper(obj, resolver)).removeExtendedKeys();
    }

    public static ILocatedDataObject getLocatedDataObjectExtension(IDataObject obj) {
        if (obj instanceof ILocatedDataObject) {
            return (ILocatedDataObject) obj;
        }
        else {
            return new LocatedDataObjectWrapper(obj);
        }
    }

    public static void removeLocatedDataObjectExtension(IDataObject obj) {
        (new LocatedDataObjectWrapper(obj)).removeExtendedKeys();
    }

    /**
     * The object itself is checked first, then each wrapped object down the chain of
     * AbstractDataObjectWrapper layers. For example, a located wrapper around a ReadOnlyDataObject
     * yields true. The loop ends at the first object that is not a wrapper.
     */
    public static boolean isReadOnlyDataObject(IDataObject obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj is null");
        }
        if (obj instanceof IReadOnlyDataObject) {
            return true;
        }
        while (obj instanceof AbstractDataObjectWrapper) {
            obj = ((AbstractDataObjectWrapper) obj).getWrappedDataObject();
            if (obj instanceof IReadOnlyDataObject) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only keys present in both objects are updated, and keys missing on either side are left
     * alone. Unlike cloneDataObjectContent, values are assigned without cloning, so the target
     * shares them with the source. Returns true if any value was set.
     */
    public static boolean mergeDataObjects(IDataObject source, IDataObject target) {
        boolean changed = false;
        Set<String> keys = new HashSet<String>(target.getKeySet());
        keys.retainAll(source.getKeySet());
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String keyName = iter.next();
            Object oldValue = target.getValue(keyName);
            Object newValue = source.getValue(keyName);
            // Values count as equal when both are null or when oldValue.equals(newValue) holds; a
            // null old value with a non-null new one is always written.
            if ((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))) {
                continue;
            }
            target.setValue(keyName, newValue);
            changed = true;
        }

        // Custom keys are likewise limited to those both objects have; the incompatible accessors
        // are chosen by the source's incompatible key set.
        Set<String> features = new HashSet<String>(target.getCustomKeySet());
        features.retainAll(source.getCustomKeySet());
        Set<String> incompatibleCustomKeys = source.getIncompatibleCustomKeySet();
        iter = features.iterator();
        while (iter.hasNext()) {
            String feature = iter.next();
            Object oldValue = incompatibleCustomKeys.contains(feature)
                                                                      ? target.getIncompatibleCustomValue(feature)
                                                                      : target.getCustomValue(feature);
            Object newValue = incompatibleCustomKeys.contains(feature)
                                                                      ? source.getIncompatibleCustomValue(feature)
                                                                      : source.getCustomValue(feature);

            if ((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))) {
                continue;
            }
            target.setCustomValue(feature, newValue, source.getIncompatibleCustomField(feature));
            changed = true;
        }
        return changed;
    }

    /*
     * Cache of the data types per prototype name, used by getDataTypes.
     */
    private static Map protoTypesMap = Collections.synchronizedMap(new HashMap());

    /**
     * Key under which setDataObjectId mirrors the object's URI, in whatever form the prototype
     * declares for it.
     */
    public final static String DATA_OBJECT_KEY_SUBTERRA_URI = "nxid";

    /**
     * Key under which setDataObjectId stores the local object name, only when the prototype
     * declares it as a String.
     */
    public final static String DATA_OBJECT_KEY_OBJECT_NAME = "id";

    /**
     * Pairs a key's type with the prototype that declared that key; for an inherited key, that is
     * the supertype's prototype.
     */
    public final static class TypeWithPrototype {
        private final IDataPrototype prototype;

        private final IType type;

        public TypeWithPrototype(IDataPrototype prototype, IType type) {
            super();
            this.prototype = prototype;
            this.type = type;
        }

        public IDataPrototype getPrototype() {
            return prototype;
        }

        public IType getType() {
            return type;
        }
    }

    /**
     * Resolves the object's prototype URI to a name and then to a prototype, and delegates to the
     * prototype overload.
     */
    public static Map getDataTypes(IDataObject obj, IObjectResolver resolver, IDataPrototypeProvider provider) {
        if (obj == null) {
            throw new IllegalArgumentException("obj is null");
        }
        if (resolver == null) {
            throw new IllegalArgumentException("resolver is null");
        }
        if (provider == null) {
            throw new IllegalArgumentException("provider is null");
        }
        SubterraURI protoId = obj.getPrototype();
        String protoName = resolver.getDataPrototypeNameForSubterraURI(protoId);
        IDataPrototype proto = provider.getDataPrototype(protoName);
        return getDataTypes(proto, resolver, provider);
    }

    public static Map getDataTypes(IDataPrototype proto, IObjectResolver resolver, IDataPrototypeProvider provider) {
        if (proto == null) {
            throw new IllegalArgumentException("proto is null");
        }
        if (resolver == null) {
            throw new IllegalArgumentException("resolver is null");
        }
        if (provider == null) {
            throw new IllegalArgumentException("provider is null");
        }
        // A cached map for this prototype name is returned as is, without walking supertypes
        // again.
        if (protoTypesMap.containsKey(proto.getName())) {
            return (Map) protoTypesMap.get(proto.getName());
        }
        // Supertype keys are added first, in supertype order, and the prototype's own keys last. A
        // later put replaces an earlier entry for the same key while keeping its original
        // position. For example, if supertype A declares "name" as String and this prototype
        // declares "name" as URI, the entry holds this prototype and URI.
        Map ret = new LinkedHashMap();
        Collection supertypes = proto.getSupertypes();
        Iterator iter = supertypes.iterator();
        while (iter.hasNext()) {
            SubterraURI superProtoId = (SubterraURI) iter.next();
            String superProtoName = resolver.getDataPrototypeNameForSubterraURI(superProtoId);
            IDataPrototype superProto = provider.getDataPrototype(superProtoName);
            // Each recursive call also fills the cache for that supertype's name.
            ret.putAll(getDataTypes(superProto, resolver, provider));
        }
        Collection keys = proto.getKeyNames();
        Iterator keysIter = keys.iterator();
        while (keysIter.hasNext()) {
            String keyName = (String) keysIter.next();
            IType type = proto.getKeyType(keyName);
            TypeWithPrototype typeWithProto = new TypeWithPrototype(proto, type);
            ret.put(keyName, typeWithProto);
        }
        // Wrapped as unmodifiable because one instance is handed to every caller through the
        // cache.
        ret = Collections.unmodifiableMap(ret);
        protoTypesMap.put(proto.getName(), ret);
        return ret;
    }

    /**
     * The object must be a DataObject, because of the cast below. The id is set first, then the
     * prototype's declared types decide which mirror keys are also written.
     */
    public static void setDataObjectId(IDataObject obj,
                                       SubterraURI uri,
                                       IObjectResolver resolver,
                                       IDataPrototypeProvider provider) {
        if (obj == null) {
            throw new IllegalArgumentException("obj is null");
        }
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        ((DataObject) obj).setId(uri);
        Map types = getDataTypes(obj, resolver, provider);
        // The URI is stored as a String, a java.net.URI or a SubterraURI to match the declared
        // primitive type. Any other type, or a non-primitive type, leaves the key untouched.
        if (types.containsKey(DATA_OBJECT_KEY_SUBTERRA_URI)) {
            IType type = ((TypeWithPrototype) types.get(DATA_OBJECT_KEY_SUBTERRA_URI)).getType();
            if (type instanceof IPrimitiveType) {
                IPrimitiveType ptype = (IPrimitiveType) type;
                if (ptype.getTypeName().equals(String.class.getName())) {
                    obj.setValue(DATA_OBJECT_KEY_SUBTERRA_URI, uri.toString());
                }
                else if (ptype.getTypeName().equals(URI.class.getName())) {
                    obj.setValue(DATA_OBJECT_KEY_SUBTERRA_URI, uri.toURI());
                }
                else if (ptype.getTypeName().equals(SubterraURI.class.getName())) {
                    obj.setValue(DATA_OBJECT_KEY_SUBTERRA_URI, uri);
                }
            }
        }
        if (types.containsKey(DATA_OBJECT_KEY_OBJECT_NAME)) {
            IType type = ((TypeWithPrototype) types.get(DATA_OBJECT_KEY_OBJECT_NAME)).getType();
            if (type instanceof IPrimitiveType) {
                IPrimitiveType ptype = (IPrimitiveType) type;
                if (ptype.getTypeName().equals(String.class.getName())) {
                    // The object name is taken from the local id that the resolver returns for
                    // this URI.
                    IObjectId objId = resolver.getObjectIdForSubterraURI(uri);
                    obj.setValue(DATA_OBJECT_KEY_OBJECT_NAME, objId.getLocalId().getObjectName());
                }
            }
        }
    }

    /**
     * Removes only the two mirror keys; the id given to setId is not affected.
     */
    public static void removeDataObjectIdExtendedFields(IDataObject obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj is null");
        }
        obj.removeKey(DATA_OBJECT_KEY_SUBTERRA_URI);
        obj.removeKey(DATA_OBJECT_KEY_OBJECT_NAME);
    }

    /**
     * Only keys whose current value is null are considered. List-typed keys get an empty
     * ArrayList, and every other type stays null because createValueIfNeeded returns null for it.
     */
    public static void fillEmptyDataObject(IDataObject obj, IObjectResolver resolver, IDataPrototypeProvider provider) {
        Map types = getDataTypes(obj, resolver, provider);
        Iterator iter = types.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            TypeWithPrototype type = (TypeWithPrototype) entry.getValue();
            if (obj.getValue(key) != null) {
                continue;
            }
            Object value = createValueIfNeeded(type.getType());
            if (value != null) {
                obj.setValue(key, value);
            }
        }
    }

    private static Object createValueIfNeeded(IType type) {
        if (type instanceof IListType) {
            return new ArrayList();
        }
        else {
            return null;
        }
    }

    /**
     * The object starts with a null id and only its prototype set.
     */
    public static IDataObject createDataObject(SubterraURI prototypeId) {
        if (prototypeId == null) {
            throw new IllegalArgumentException("prototypeId is null");
        }
        return new DataObject(null, prototypeId);
    }

    /**
     * Every key in attrs must be a String because of the cast below; values are stored as given,
     * without cloning.
     */
    public static IDataObject createDataObject(SubterraURI protoId, Map attrs) {
        IDataObject obj = DataObjectUtils.createDataObject(protoId);
        Iterator iter = attrs.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String attrName = (String) entry.getKey();
            Object value = entry.getValue();
            obj.setValue(attrName, value);
        }
        return obj;
    }

    /**
     * The result is an IReadOnlyDataObject, so isReadOnlyDataObject reports true for it.
     */
    public static IReadOnlyDataObject createReadOnlyDataObject(SubterraURI prototypeId) {
        if (prototypeId == null) {
            throw new IllegalArgumentException("prototypeId is null");
        }
        return new ReadOnlyDataObject(null, prototypeId);
    }

    /**
     * Backing map type for cloned maps in cloneMap.
     */
    static Map<String, Object> newDataObjectMap() {
        return Collections.synchronizedMap(new MemorySavingMap());
    }

    /**
     * Maps a SubtypeKey to a Boolean, holding both positive and negative answers.
     */
    private static Map subtypeCache = Collections.synchronizedMap(new HashMap());

    /**
     * Equal prototypes return true without touching the cache. Otherwise the direct supertypes are
     * checked, then each supertype is searched depth-first, and every answer is cached, including
     * those for intermediate pairs. For example, if C extends B and B extends A, the call for
     * (C,A) misses among C's supertypes {B}, recurses into (B,A), finds A, and caches true for
     * both pairs.
     */
    public static boolean isSubtypeOf(IDataPrototype subProto,
                                      IDataPrototype proto,
                                      IDataPrototypeProvider provider,
                                      IObjectResolver resolver) {
        if (log.isDebugEnabled()) {
            log.debug("isSubtypeOf: subProto=" + subProto + ", proto=" + proto + ", equals=" + subProto.equals(proto));
        }
        if (subProto.equals(proto)) {
            return true;
        }
        SubtypeKey key = new SubtypeKey(subProto.getId(), proto.getId());
        Boolean result = (Boolean) subtypeCache.get(key);
        if (result == null) {
            Collection supertypes = subProto.getSupertypes();
            if (supertypes.contains(proto.getId())) {
                result = Boolean.TRUE;
            }
            else {
                result = Boolean.FALSE;
                Iterator iter = supertypes.iterator();
                while (iter.hasNext()) {
                    SubterraURI superURI = (SubterraURI) iter.next();
                    String superName = resolver.getDataPrototypeNameForSubterraURI(superURI);
                    IDataPrototype superProto = provider.getDataPrototype(superName);
                    if (isSubtypeOf(superProto, proto, provider, resolver)) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
            }
            subtypeCache.put(key, result);
        }
        if (log.isDebugEnabled()) {
            log.debug("isSubtypeOf: result=" + result);
        }
        return result.booleanValue();
    }

    /**
     * Ordered pair of subtype and supertype ids, so (A,B) and (B,A) are distinct keys. The hash is
     * computed once, in the constructor.
     */
    private static class SubtypeKey {
        private final SubterraURI subProto;

        private final SubterraURI proto;

        private final int hashCode;

        SubtypeKey(SubterraURI subProto, SubterraURI proto) {
            this.subProto = subProto;
            this.proto = proto;
            // Weighting the second id by 11 makes swapped pairs usually hash differently: with
            // hashes 1 and 2, (1,2) gives 1+22=23 while (2,1) gives 2+11=13.
            this.hashCode = subProto.hashCode() + 11 * proto.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SubtypeKey)) {
                return false;
            }
            SubtypeKey other = (SubtypeKey) obj;
            if (this.subProto.equals(other.subProto) && this.proto.equals(other.proto)) {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

    }

    /**
     * Empties both static caches; their entries are dropped nowhere else.
     */
    public static void clearCaches() {
        protoTypesMap.clear();
        subtypeCache.clear();
    }
}
