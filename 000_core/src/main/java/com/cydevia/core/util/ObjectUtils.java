package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null-aware helpers for objects and strings.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return true if both are null or a equals b
     */
    public static boolean equalsWithNull(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return o itself
     * @throws NullPointerException if o is null
     */
    @NotNull
    public static <T> T notNull(@Nullable T o) {
        if (o == null) {
            throw new NullPointerException("Unexpected null value");
        }
        return o;
    }

    /**
     * @return true for null and ""
     */
    public static boolean emptyString(@Nullable String s) {
        return s == null || s.length() == 0;
    }
}
