/*
 * Holds a primitive type as a type name plus an optional subtype, and compares and hashes by both.
 * Two instances built from the same class name and subtype can therefore stand for each other, for
 * example as map keys.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two instances are equal when type name and subtype are equal, also against any other
 * IPrimitiveType implementation. The subtype may be null.
 */
public class PrimitiveType implements IPrimitiveType, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String typeName;

    private final String subtype;

    public PrimitiveType(String typeName, String subtype)
    {
        this.typeName = typeName;
        this.subtype = subtype;
    }

    @Override
    public String getTypeName()
    {
        return typeName;
    }

    @Override
    public String getSubtype()
    {
        return subtype;
    }

    @Override
    public String toString()
    {
        // The subtype is appended even when it is null, where it prints as "null".
        return new StringBuilder("PrimitiveType[type=").append(typeName).append(", subtype=").append(subtype).append("]").toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof IPrimitiveType)
        {
            IPrimitiveType pt = (IPrimitiveType)obj;
            // typeName must not be null or this throws; the subtype goes through Objects.equals,
            // so (java.lang.String, null) equals only another (java.lang.String, null), never
            // (java.lang.String, "x").
            return typeName.equals(pt.getTypeName()) && Objects.equals(subtype, pt.getSubtype());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts the null subtype and combines the same two fields that equals
        // compares.
        return Objects.hash(typeName, subtype);
    }
}
