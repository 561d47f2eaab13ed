/*
 * Reads and writes location values for any type assignable to ILocation, leaving the text format
 * to Location.deserializeLocation and ILocation.serialize.
 */
package com.cydevia.subterra.persistence.spi.serialization;

import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.serialization.ISimplePrimitiveValueSerializer;

public class LocationPrimitiveValueSerializer implements ISimplePrimitiveValueSerializer
{

    public LocationPrimitiveValueSerializer()
    {
    }

    @Override
    public Object deserializeValue(String stringValue, Class type) throws ParseException
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        // Types outside ILocation are rejected before parsing; the result always comes from
        // Location.deserializeLocation, whichever ILocation subtype was requested.
        if (!ILocation.class.isAssignableFrom(type)) {
            throw new ParseException("Unsupported type: " + type);
        }

        try {
            return Location.deserializeLocation(stringValue);
        } catch (IllegalArgumentException e) {
            throw new ParseException(e);
        }
    }

    @Override
    public String serializeValue(Object value)
    {
        if (value == null) {
            return "";
        }

        // Non-null values must implement ILocation; anything else fails the cast with
        // ClassCastException.
        ILocation loc = (ILocation)value;
        return loc.serialize();
    }

}
