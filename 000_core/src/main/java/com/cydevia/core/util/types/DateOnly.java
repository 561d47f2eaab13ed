package com.cydevia.core.util.types;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A calendar day without time, in the default time zone. Its string form is "yyyy-MM-dd".
 */
public class DateOnly implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN = "yyyy-MM-dd";

    private final Date date;

    /** the start of the day */
    private DateOnly(Date date) {
        this.date = date;
    }

    /**
     * @param s a day in the form "yyyy-MM-dd"
     */
    public static DateOnly parse(String s) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        format.setLenient(false);
        return new DateOnly(format.parse(s));
    }

    /**
     * @return the start of the day
     */
    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DateOnly && date.equals(((DateOnly) obj).date);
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
