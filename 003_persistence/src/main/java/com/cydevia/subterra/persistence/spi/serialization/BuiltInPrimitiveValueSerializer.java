/*
 * Converts values of a fixed set of value types to and from strings, and is the fallback
 * conversion when no registered serializer matches. deserializeValue walks an ordered chain of
 * isAssignableFrom checks and returns at the first type that matches. serializeValue writes most
 * types with toString, but uses the shared date-time format for dates. The two formats are built
 * once in the constructor and shared by every call on the instance.
 */
package com.cydevia.subterra.persistence.spi.serialization;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.serialization.ISimplePrimitiveValueSerializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BuiltInPrimitiveValueSerializer implements ISimplePrimitiveValueSerializer
{

    /**
     * Full timestamp pattern with milliseconds and zone offset; used both to write every Date and
     * to read date strings that contain a ':'.
     */
    private DateFormat dateTimeFormat;

    /**
     * Day-only pattern, used only when reading a Date string that has a '-' but no ':'.
     */
    private DateFormat dateFormat;

    public BuiltInPrimitiveValueSerializer()
    {
        this.dateTimeFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z"));
        this.dateFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd"));
    }

    /**
     * A null stringValue yields null for any type, but type must still be non-null because that
     * check comes first.
     */
    public Object deserializeValue(String stringValue, Class type) throws ParseException
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (stringValue == null) {
            return null;
        }
        try {
            // String and Text are matched before trimming, so their whitespace and an empty string
            // are kept exactly as given.
            if (String.class.isAssignableFrom(type) || Text.class.isAssignableFrom(type)) {
                return stringValue;
            }

            // For every other type, surrounding whitespace is dropped and a blank string means
            // null. This lets the empty string that serializeValue writes for null read back as
            // null.
            stringValue = stringValue.trim();
            if (stringValue.equals("")) {
                return null;
            }
            if (SubterraURI.class.isAssignableFrom(type)) {
                return SubterraURI.getSubterraURI(stringValue);
            }
            if (Integer.class.isAssignableFrom(type)) {
                return Integer.valueOf(stringValue);
            }
            if (Long.class.isAssignableFrom(type)) {
                return Long.valueOf(stringValue);
            }
            if (Float.class.isAssignableFrom(type)) {
                return Float.valueOf(stringValue);
            }
            if (Double.class.isAssignableFrom(type)) {
                return Double.valueOf(stringValue);
            }
            // Date is tested before DateOnly, TimeOnly and the rest, so any Date subclass is
            // parsed here. Examples: "12345" becomes new Date(12345), a 'yyyy-MM-dd' string goes
            // through dateFormat, and anything with both '-' and ':' goes through dateTimeFormat.
            if (Date.class.isAssignableFrom(type)) {
                // no '-' means epoch millis, no ':' means a date without time
                if (stringValue.indexOf("-") == -1) {
                    return new Date(Long.valueOf(stringValue));
                } else if (stringValue.indexOf(":") == -1) {
                    return this.dateFormat.parse(stringValue);
                } else {
                    return this.dateTimeFormat.parse(stringValue);
                }
            }
            if (DurationTime.class.isAssignableFrom(type)) {
                return DurationTimeFactory.durationTime().parseDuration(stringValue);
            }
            if (DateOnly.class.isAssignableFrom(type)) {
                return DateOnly.parse(stringValue);
            }
            if (TimeOnly.class.isAssignableFrom(type)) {
                return TimeOnly.parse(stringValue);
            }
            if (Currency.class.isAssignableFrom(type)) {
                return Currency.parse(stringValue);
            }
            // Only a case-insensitive "true" gives TRUE; any other non-blank text, such as "yes"
            // or "1", gives FALSE rather than failing.
            if (Boolean.class.isAssignableFrom(type)) {
                if (stringValue.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
            if (URI.class.isAssignableFrom(type)) {
                return new URI(stringValue);
            }

            // Types not matched above are rejected here, including primitive classes such as
            // int.class, because they are not assignable to the wrapper classes tested.
            throw new ParseException("Unsupported type: " + type.getName());

        } catch (java.text.ParseException e) {
            // Parse, number and URI syntax failures from the calls above are rewrapped as the
            // module's ParseException; any other exception passes through unchanged.
            throw new ParseException(e);
        } catch (NumberFormatException e) {
            throw new ParseException(e);
        } catch (URISyntaxException e) {
            throw new ParseException(e);
        }
    }
    
    public String serializeValue(Object value)
    {
        // Null becomes "", which deserializeValue reads back as null for non-string types.
        if (value == null) {
            return "";
        }

        if (value instanceof SubterraURI) {
            return ((SubterraURI)value).toURI().toASCIIString();
        }
        if (value instanceof URI) {
            return ((URI)value).toASCIIString();
        }
        if (value instanceof Date) {
            // Every Date is written with the full timestamp pattern, even one read from a day-only
            // string, so on reading it goes through the ':' branch.
            return dateTimeFormat.format((Date)value);
        }
        if (value instanceof Text) {
            return ((Text)value).getContent();
        }

        // Numbers, booleans, DateOnly, Currency and all other remaining values are written with
        // toString; whether they round-trip depends on that text being accepted by the matching
        // parse call in deserializeValue.
        return value.toString();
    }

}
