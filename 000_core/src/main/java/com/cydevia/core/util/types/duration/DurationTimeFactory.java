package com.cydevia.core.util.types.duration;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates {@link DurationTime}s from their string form.
 */
public class DurationTimeFactory {

    private static final DurationTimeFactory INSTANCE = new DurationTimeFactory();

    /** one part of a duration: a number, possibly with a fraction, and its unit */
    private static final Pattern PART = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([dhms])\\s*");

    public static DurationTimeFactory durationTime() {
        return INSTANCE;
    }

    /**
     * @param s parts like "1d", "2h", "30m", "15s" or "1.5h", in any order, with or without spaces
     * @throws ParseException when s holds anything else
     */
    public DurationTime parseDuration(String s) throws ParseException {
        Matcher m = PART.matcher(s);
        long millis = 0;
        int pos = 0;
        while (pos < s.length()) {
            m.region(pos, s.length());
            if (!m.lookingAt()) {
                throw new ParseException("Invalid duration: " + s, pos);
            }
            int unit = new String(DurationTime.UNITS).indexOf(m.group(2).charAt(0));
            millis += new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(DurationTime.UNIT_MILLIS[unit])).longValue();
            pos = m.end();
        }
        if (pos == 0) {
            throw new ParseException("Empty duration", 0);
        }
        return new DurationTime(millis);
    }
}
