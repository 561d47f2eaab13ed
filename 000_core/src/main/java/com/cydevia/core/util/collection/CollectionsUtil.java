package com.cydevia.core.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for collections.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    /**
     * @return the first element in iteration order, null for an empty collection
     */
    public static <T> T getFirst(Collection<T> c) {
        Iterator<T> iter = c.iterator();
        return iter.hasNext() ? iter.next() : null;
    }

    /**
     * @return the last element, null for an empty list
     */
    public static <T> T getLast(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * @return the strings joined with ", "
     */
    public static String toString(List<String> strings) {
        return String.join(", ", strings);
    }
}
