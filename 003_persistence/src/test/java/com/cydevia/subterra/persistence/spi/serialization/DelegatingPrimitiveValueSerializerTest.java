/*
 * Checks DelegatingPrimitiveValueSerializer, which turns values into strings and reads them back
 * by a type given as a class name or a class. One value of each built-in type, plus locations
 * through a registered LocationPrimitiveValueSerializer, must come back equal. Strings or type
 * names that do not parse must raise ParseException, and a serializer registered for a supertype
 * must take over its subtypes.
 */
package com.cydevia.subterra.persistence.spi.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.serialization.ISimplePrimitiveValueSerializer;

import java.net.URI;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class DelegatingPrimitiveValueSerializerTest {

    private DelegatingPrimitiveValueSerializer serializer() {
        DelegatingPrimitiveValueSerializer serializer = new DelegatingPrimitiveValueSerializer();
        // Keyed by the interface, while locations are read back by their concrete class name, so
        // the lookup must reach the interface from that class.
        serializer.setSerializers(Collections.singletonMap(ILocation.class, new LocationPrimitiveValueSerializer()));
        return serializer;
    }

    /** Serializes the value and reads it back by its class name. */
    private Object roundTrip(DelegatingPrimitiveValueSerializer serializer, Object value) throws ParseException {
        // The type passed back is the value's runtime class name, so each value must parse back as
        // its own class to compare equal.
        return serializer.deserializeValue(serializer.serializeValue(value), value.getClass().getName());
    }

    @Test
    public void valuesOfEveryPrimitiveTypeAreSerializedAndReadBack() throws Exception {
        DelegatingPrimitiveValueSerializer serializer = serializer();
        // The trailing space checks that strings are not trimmed, and 1L << 40 is beyond int
        // range; two location forms are covered, with and without a repository and revision.
        Object[] values = {
            "a string ", SubterraURI.getSubterraURI("subterra:data-service:objects:P1${WorkItem}WI-1"),
            Integer.valueOf(-42), Long.valueOf(1L << 40), Float.valueOf(1.5f), Double.valueOf(-2.25), Boolean.TRUE, Boolean.FALSE,
            new Date(1715950000123L), DateOnly.parse("2024-05-17"), TimeOnly.parse("13:45:10"), Currency.parse("1234.5"),
            DurationTimeFactory.durationTime().parseDuration("1d 2h"), new URI("http://example.com/a%20b?x=1"),
            Location.getLocation("default", "Project/WI-1.xml", "1234"), Location.getLocation("Project/WI-1.xml")
        };
        for (Object value : values) {
            // Equality, not sameness, is checked, so a new equal instance passes.
            assertEquals(value, roundTrip(serializer, value));
        }
        // Text is stored as its content and read back as that string
        assertEquals("<b>bold</b>", serializer.deserializeValue(serializer.serializeValue(new Text("text/html", "<b>bold</b>", false)), Text.class));
    }

    @Test
    public void valueThatDoesNotParseRaisesParseException() {
        DelegatingPrimitiveValueSerializer serializer = serializer();
        // Each pair is a string and the class name to read it as: a malformed number, a date with
        // month 13 and hour 25, an unknown class, and a location string ending in @.
        String[][] bad = { { "12x", Integer.class.getName() }, { "2024-13-45 25:61", Date.class.getName() },
            { "1", "no.such.Type" }, { "default:/a.xml@", ILocation.class.getName() } };
        for (String[] value : bad) {
            try {
                // Type names are plain strings here, so an unknown class must also surface as
                // ParseException.
                serializer.deserializeValue(value[0], value[1]);
                fail(value[0]);
            }
            catch (ParseException e) {
                // expected
            }
        }
    }

    @Test
    public void serializerRegisteredOnASupertypeServesItsSubtypesBeforeTheBuiltInOne() throws Exception {
        DelegatingPrimitiveValueSerializer serializer = new DelegatingPrimitiveValueSerializer();
        // Registered on Number, this hex serializer is expected to win over the built-in handling
        // for an Integer.
        serializer.addSerializer(Number.class, new ISimplePrimitiveValueSerializer() {
            public Object deserializeValue(String stringValue, Class type) {
                return Integer.valueOf(stringValue, 16);
            }

            public String serializeValue(Object value) {
                return Integer.toHexString(((Number) value).intValue());
            }
        });
        // 255 in hex is ff, while the built-in form would be 255, so ff shows that the supertype
        // serializer was chosen.
        assertEquals("ff", serializer.serializeValue(Integer.valueOf(255)));
        // Parsing ff in base 16 gives 255 back as an Integer.
        assertEquals(Integer.valueOf(255), serializer.deserializeValue("ff", Integer.class.getName()));
    }
}
