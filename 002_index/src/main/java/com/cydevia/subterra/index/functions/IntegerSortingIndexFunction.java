/*
 * Indexes an Integer field as a ten-digit, zero-padded string, so that lexical order of the terms
 * matches numeric order for non-negative values. Null and non-Integer values give an empty array.
 */
package com.cydevia.subterra.index.functions;

import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;

public class IntegerSortingIndexFunction implements IIndexingFunction
{
    @NotNull
    private static final NumberFormat NUMBER_FORMAT = new ThreadSafeNumberFormatWrapper(new DecimalFormat("0000000000"));

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject dataObject, @NotNull String indexField, @NotNull IFieldAttributes fieldAttribs)
    {
        String feature = fieldAttribs.getFeatureName() != null ? fieldAttribs.getFeatureName() : indexField;
        Object value = dataObject.getValue(feature);

        if (value instanceof Integer)
        {
            return new String[] { NUMBER_FORMAT.format(value) };
        }
        else
        {
            return new String[0];
        }
    }

}
