package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.model.internal.EnumType;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;
import com.cydevia.subterra.base.data.model.internal.StructType;

/**
 * Hands out the types. Types are values: two calls with equal arguments give equal types.
 */
public class TypeFactory
{
    private static final TypeFactory INSTANCE = new TypeFactory();

    public static TypeFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the primitive type named by the class's full name, without subtype
     */
    public IPrimitiveType getPrimitiveType(Class clazz)
    {
        return getPrimitiveType(clazz.getName(), null);
    }

    public IPrimitiveType getPrimitiveType(Class clazz, String subtype)
    {
        return getPrimitiveType(clazz.getName(), subtype);
    }

    public IPrimitiveType getPrimitiveType(String typeName, String subtype)
    {
        return new PrimitiveType(typeName, subtype);
    }

    public IEnumType getEnumType(String enumerationId)
    {
        return new EnumType(enumerationId);
    }

    public IReferenceType getReferenceType(String prototypeName)
    {
        return new ReferenceType(prototypeName);
    }

    public IStructType getStructType(String structTypeId)
    {
        return new StructType(structTypeId);
    }
}
