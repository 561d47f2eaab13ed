package com.cydevia.subterra.persistence.serialization;

import com.cydevia.subterra.base.data.object.ParseException;

/**
 * Converts one primitive value to and from its string form. The implementations shown serialize
 * null as an empty string.
 */
public interface ISimplePrimitiveValueSerializer
{
    /**
     * Deserializes value from {@link String} value to
     * object of given primitive type
     * 
     * @param stringValue string value to parse
     * @param type most actual class for value
     * @return object from string value
     * @throws com.cydevia.subterra.base.data.object.ParseException
     */
    public Object deserializeValue(String stringValue, Class type) throws ParseException;

    /**
     * Serializes primitive value to string
     * 
     * @param value object for serialization to string
     * @return primitive value object as string
     */
    public String serializeValue(Object value);

}
