package com.cydevia.core.util.types;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

/**
 * A DateFormat that can be shared by threads: each call formats or parses with the wrapped format
 * while holding its lock.
 */
public class ThreadSafeDateFormatWrapper extends DateFormat {

    private static final long serialVersionUID = 1L;

    private final DateFormat format;

    public ThreadSafeDateFormatWrapper(DateFormat format) {
        this.format = format;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        synchronized (format) {
            return format.format(date, toAppendTo, fieldPosition);
        }
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        synchronized (format) {
            return format.parse(source, pos);
        }
    }
}
