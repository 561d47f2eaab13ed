package com.cydevia.core.util.types;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A time of day without date, in the default time zone. Its string form is "HH:mm:ss".
 */
public class TimeOnly implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN = "HH:mm:ss";

    /** the time on 1970-01-01 */
    private final Date date;

    private TimeOnly(Date date) {
        this.date = date;
    }

    /**
     * @param s a time in the form "HH:mm:ss"
     */
    public static TimeOnly parse(String s) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        format.setLenient(false);
        return new TimeOnly(format.parse(s));
    }

    /**
     * @return the time on 1970-01-01
     */
    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimeOnly && date.equals(((TimeOnly) obj).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(PATTERN).format(date);
    }
}
