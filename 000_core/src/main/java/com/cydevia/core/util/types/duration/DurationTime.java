package com.cydevia.core.util.types.duration;

import java.io.Serializable;

/**
 * A length of time. Its string form lists days, hours, minutes and seconds, e.g. "1d 2h 30m", and
 * is read back by {@link DurationTimeFactory#parseDuration(String)}.
 */
public class DurationTime implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the units of the string form, longest first, with their length in milliseconds */
    static final char[] UNITS = {'d', 'h', 'm', 's'};

    static final long[] UNIT_MILLIS = {24L * 3600000L, 3600000L, 60000L, 1000L};

    private final long millis;

    DurationTime(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DurationTime && millis == ((DurationTime) obj).millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    /**
     * Parts below a second are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        long rest = millis;
        for (int i = 0; i < UNITS.length; i++) {
            long n = rest / UNIT_MILLIS[i];
            rest -= n * UNIT_MILLIS[i];
            if (n > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(n).append(UNITS[i]);
            }
        }
        return sb.length() > 0 ? sb.toString() : "0s";
    }
}
