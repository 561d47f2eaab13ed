package com.cydevia.subterra.persistence.serialization;

import com.cydevia.subterra.base.data.object.ParseException;

/**
 * Adds lookup by class name, so a stored type name can be resolved to a class before parsing.
 */
public interface IPrimitiveValueSerializer extends ISimplePrimitiveValueSerializer
{
    /**
     * Deserializes value from {@link String} value to
     * object of given primitive type class
     */
    public Object deserializeValue(String stringValue, String className) throws ParseException;

}
