package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IStructValueSerializer;
import com.cydevia.subterra.base.data.model.IType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * A struct type known by its id only: it declares no keys and has no serializer. Two instances are
 * equal when their ids are equal, also against any other IStructType implementation.
 */
public class StructType implements IStructType, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String structTypeId;

    public StructType(String structTypeId)
    {
        this.structTypeId = structTypeId;
    }

    @Override
    public String getStructTypeId()
    {
        return structTypeId;
    }

    @Override
    public boolean hasKey(String key)
    {
        return false;
    }

    @Override
    public Collection getKeyNames()
    {
        return Collections.EMPTY_LIST;
    }

    @Override
    public IType getKeyType(String key)
    {
        return null;
    }

    @Override
    public IStructValueSerializer getSerializer()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("StructType[id=").append(structTypeId).append("]").toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IStructType && structTypeId.equals(((IStructType)obj).getStructTypeId());
    }

    @Override
    public int hashCode()
    {
        return structTypeId.hashCode();
    }
}
