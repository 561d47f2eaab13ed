package com.cydevia.core.util;

/**
 * Unique identifiers.
 */
public final class UUID {

    private UUID() {
    }

    /**
     * @return a new random UUID as text of hexadecimal digits and '-'
     */
    public static String nextUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
