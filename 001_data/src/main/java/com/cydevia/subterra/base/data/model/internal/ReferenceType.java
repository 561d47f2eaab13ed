/*
 * Wraps a prototype name as a serializable reference type. Equality and hash code depend only on
 * that name, so an instance equals any IReferenceType implementation that reports the same
 * prototype.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IReferenceType;

import java.io.Serializable;

public class ReferenceType implements IReferenceType, Serializable
{
    private static final long serialVersionUID = -491361762852520010L;

    private final String prototypeName;
    
    public ReferenceType(String prototypeName)
    {
        this.prototypeName = prototypeName;
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder("ReferenceType[prototype=").append(prototypeName).append("]").toString();
    }
    
    @Override
    public String getPrototype()
    {
        return prototypeName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof IReferenceType)
        {
            IReferenceType other = (IReferenceType)obj;
            // A null prototype name makes this line and hashCode throw NullPointerException.
            return getPrototype().equals(other.getPrototype());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return getPrototype().hashCode();
    }
}
