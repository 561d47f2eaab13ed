package com.cydevia.core.util.variables;

/**
 * Conversion of values.
 */
public final class ObjectHelper {

    private ObjectHelper() {
    }

    /**
     * @return the integer written in the string, the default when it is null or not an integer
     */
    public static int getInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
