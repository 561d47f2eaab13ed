package com.cydevia.core.util.types;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A NumberFormat that can be shared by threads: each call formats or parses with the wrapped
 * format while holding its lock.
 */
public class ThreadSafeNumberFormatWrapper extends NumberFormat {

    private static final long serialVersionUID = 1L;

    private final NumberFormat format;

    public ThreadSafeNumberFormatWrapper(NumberFormat format) {
        this.format = format;
    }

    /**
     * Hands every Number, e.g. a BigDecimal, to the wrapped format as it is.
     */
    @Override
    public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (format) {
            return format.format(number, toAppendTo, pos);
        }
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (format) {
            return format.format(number, toAppendTo, pos);
        }
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (format) {
            return format.format(number, toAppendTo, pos);
        }
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        synchronized (format) {
            return format.parse(source, parsePosition);
        }
    }
}
