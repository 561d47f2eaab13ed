/*
 * Routes conversions to serializers registered per class, and falls back to a
 * BuiltInPrimitiveValueSerializer when none applies. Both directions find a serializer through
 * getSerializer, which tries an exact class match and then any registered supertype, and caches a
 * supertype hit under the concrete class. The overload that takes a class name first resolves it
 * to a Class through findTypeClass, which caches results in typesMap. serializerMap is only
 * touched while holding its own monitor, and typesMap is a synchronized map.
 */
package com.cydevia.subterra.persistence.spi.serialization;

import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;
import com.cydevia.subterra.persistence.serialization.ISimplePrimitiveValueSerializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DelegatingPrimitiveValueSerializer implements IPrimitiveValueSerializer
{

    /**
     * Keys are Class objects and values are ISimplePrimitiveValueSerializer; every read, write and
     * iteration holds this map's monitor.
     */
    private Map serializerMap = new HashMap();

    /**
     * Cache from class name to Class, filled by addSerializer and by successful lookups in
     * findTypeClass.
     */
    private Map typesMap = Collections.synchronizedMap(new HashMap());

    private final ISimplePrimitiveValueSerializer builtinSerializer = new BuiltInPrimitiveValueSerializer();

    public DelegatingPrimitiveValueSerializer()
    {
    }

    /**
     * Lookup uses the declared type passed in, not the class of the value that results.
     */
    @Override
    public Object deserializeValue(String stringValue, Class type) throws ParseException
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (stringValue == null) {
            return null;
        }

        ISimplePrimitiveValueSerializer serializer = getSerializer(type);
        if (serializer != null) {
            return serializer.deserializeValue(stringValue, type);
        }

        return builtinSerializer.deserializeValue(stringValue, type);
    }

    @Override
    public Object deserializeValue(String stringValue, String className) throws ParseException
    {
        Class clazz = findTypeClass(className);
        if (clazz == null) {
            throw new ParseException("Unknown type: " + className);
        }
        return deserializeValue(stringValue, clazz);
    }

    /**
     * Resolves a name by trying, in order, the cache, Class.forName with this class's own loader,
     * the thread context loader, and the loader of each registered type. It returns null only when
     * all of these fail.
     */
    private Class findTypeClass(String className)
    {
        Class clazz = (Class)typesMap.get(className);
        if (clazz != null) {
            return clazz;
        }
        // load type class
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e1) {
                // try the class loaders of the registered types
                synchronized (serializerMap) {
                    // Iteration follows HashMap order over the registered classes, so if several
                    // loaders can load the name, which one wins is not fixed.
                    for (Iterator iter = serializerMap.keySet().iterator(); iter.hasNext(); ) {
                        Class c = (Class)iter.next();
                        try {
                            clazz = Class.forName(className, true, c.getClassLoader());
                            break;
                        } catch (ClassNotFoundException e2) {
                            // nothing to do
                        }
                    }
                }
            }
        }

        // Only hits are cached, so an unknown name repeats the full search on every call.
        if (clazz != null) {
            typesMap.put(className, clazz);
        }
        return clazz;
    }

    @Override
    public String serializeValue(Object value)
    {
        if (value == null) {
            return "";
        }

        // Uses the runtime class, so a subclass of a registered type is routed to that type's
        // serializer.
        Class type = value.getClass();
        ISimplePrimitiveValueSerializer serializer = getSerializer(type);
        if (serializer != null) {
            return serializer.serializeValue(value);
        }

        return builtinSerializer.serializeValue(value);
    }

    private ISimplePrimitiveValueSerializer getSerializer(Class type)
    {
        synchronized (serializerMap) {
            ISimplePrimitiveValueSerializer serializer = (ISimplePrimitiveValueSerializer)serializerMap.get(type);
            if (serializer != null) {
                return serializer;
            }

            // With no exact entry, the first registered class assignable from type wins; if
            // several supertypes are registered, the choice depends on HashMap order. Example:
            // with only Number registered, a lookup for Integer returns Number's serializer and
            // stores it under Integer.
            for (Iterator iter = serializerMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry)iter.next();
                Class clazz = (Class)entry.getKey();
                ISimplePrimitiveValueSerializer s = (ISimplePrimitiveValueSerializer)entry.getValue();
                if (clazz.isAssignableFrom(type)) {
                    // Caches the hit under the concrete class so the next lookup is exact.
                    // addSerializer re-enters the monitor already held here, which Java allows,
                    // and the method returns at once, so the iterator is not used after the map
                    // changes.
                    addSerializer(type, s);
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * A later call for the same class replaces the earlier serializer; the class also becomes
     * resolvable by name through typesMap.
     */
    public void addSerializer(Class type, ISimplePrimitiveValueSerializer serializer)
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (serializer == null) {
            throw new IllegalArgumentException("serializer is null");
        }
        synchronized (serializerMap) {
            this.serializerMap.put(type, serializer);
        }
        typesMap.put(type.getName(), type);
    }

    /**
     * Adds each entry through addSerializer without removing existing ones; keys must be Class and
     * values ISimplePrimitiveValueSerializer, or the casts throw ClassCastException.
     */
    public void setSerializers(Map serializers)
    {
        if (serializers == null) {
            throw new IllegalArgumentException("serializers is null");
        }
        for (Iterator iter = serializers.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
            Class clazz = (Class)entry.getKey();
            ISimplePrimitiveValueSerializer serializer = (ISimplePrimitiveValueSerializer)entry.getValue();
            addSerializer(clazz, serializer);
        }
    }

}
