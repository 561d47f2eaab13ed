/*
 * Indexes a date field as a single yyyyMMdd string, reading the feature named in the attributes or
 * else the index field. Both Date and DateOnly values are accepted; null and any other type give
 * an empty array.
 */
package com.cydevia.subterra.index.functions;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Function, which returns date converted to the string in format 19700101, i.e. without any time part.
 */
public class DateNoTimeIndexFunction implements IIndexingFunction
{
    @NotNull
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd"));

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject dataObject, @NotNull String indexField, @NotNull IFieldAttributes fieldAttribs)
    {
        String feature = fieldAttribs.getFeatureName() != null ? fieldAttribs.getFeatureName() : indexField;

        Object obj = dataObject.getValue(feature);

        if (obj == null)
        {
            return new String[0];
        }

        // accepts both plain dates and date-only values
        Date date = null;
        // A DateOnly is unwrapped to its Date so that both kinds share the same formatting.
        if (obj instanceof Date)
        {
            date = (Date) obj;
        }
        else if (obj instanceof DateOnly)
        {
            date = ((DateOnly) obj).getDate();
        }

        if (date != null)
        {
            return new String[] { DATE_FORMAT.format(date) };
        }
        
        return new String[0];
    }
}
