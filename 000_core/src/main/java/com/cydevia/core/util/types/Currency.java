package com.cydevia.core.util.types;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * An amount of money, kept as a decimal number. Its string form is the plain number, e.g. "12.50".
 */
public class Currency implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    private Currency(BigDecimal value) {
        this.value = value;
    }

    /**
     * @param s a decimal number with '.' as separator
     */
    public static Currency parse(String s) throws ParseException {
        try {
            return new Currency(new BigDecimal(s));
        } catch (NumberFormatException e) {
            throw new ParseException("Not a currency value: " + s, 0);
        }
    }

    public Number getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Currency && value.equals(((Currency) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
