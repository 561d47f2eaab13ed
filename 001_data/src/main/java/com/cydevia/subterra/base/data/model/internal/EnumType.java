/*
 * Wraps an enumeration id as a value type, so that enum types handed out for the same id compare
 * and hash alike.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IEnumType;

import java.io.Serializable;

/**
 * Two instances are equal when their enumeration ids are equal, also against any other IEnumType
 * implementation.
 */
public class EnumType implements IEnumType, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String enumerationId;

    public EnumType(String enumerationId)
    {
        this.enumerationId = enumerationId;
    }

    @Override
    public String getEnumerationId()
    {
        return enumerationId;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("EnumType[enumeration=").append(enumerationId).append("]").toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Tests against the IEnumType interface rather than this class, so an instance equals any
        // implementation reporting the same id; a null enumerationId makes this throw
        // NullPointerException.
        return obj instanceof IEnumType && enumerationId.equals(((IEnumType)obj).getEnumerationId());
    }

    @Override
    public int hashCode()
    {
        // Hashes the one field that equals compares, so equal instances always share a hash code.
        return enumerationId.hashCode();
    }
}
