/*
 * Converts values to index strings; one value may yield several strings.
 */
package com.cydevia.subterra.index;

public interface IIndexStringConvertor {
    String[] convertToString(Object value);

    String convertToSortString(Object value);
}
