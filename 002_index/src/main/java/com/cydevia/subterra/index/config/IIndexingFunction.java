/*
 * Computes the string values to index for one field of a data object, given the field's name and
 * attributes; never returns null.
 */
package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

/**
 * Indexing function.
 */
public interface IIndexingFunction {
    @NotNull
    String[] getIndexingData(@NotNull IDataObject object,
                             @NotNull String fieldName,
                             @NotNull IFieldAttributes fieldAttributes);
}
