/*
 * Produces lower-cased index terms for a field. The feature value is read as a collection through
 * DataObjectIndexUtils, which is told whether the feature is custom and gets the accessor. No
 * values give no term and one value gives its lower-cased form. Several values are lower-cased
 * with nulls dropped, sorted, and joined by CollectionsUtil.toString into a single term.
 */
package com.cydevia.subterra.index.functions;

import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LowerCaseStringIndexFunction implements IIndexingFunction
{
    private IObjectAccessor accessor;

    public LowerCaseStringIndexFunction (IObjectAccessor accessor)
    {
        this.accessor = accessor;
    }

    @NotNull
    @Override
    public String[] getIndexingData (@NotNull IDataObject dataObject, @NotNull String indexField, @NotNull IFieldAttributes fieldAttribs)
    {
        String feature = (fieldAttribs.getFeatureName() != null) ? fieldAttribs.getFeatureName () : indexField;

        Collection values = DataObjectIndexUtils.getFeatureValueAsObject (dataObject, feature, fieldAttribs.isCustomFeature(), accessor);

        if (values.isEmpty())
        {
            return new String[0];
        }
        else if (values.size() == 1)
        {
            Object value = values.iterator ().next ();

            // A lone null value yields an empty array rather than a term.
            return value != null ? new String[] { DataObjectIndexUtils.transformToLowerCaseValue(value) } : new String[0];
        }
        else
        {
            List<String> strings = new ArrayList <String> (values.size());
            for (Object value : values)
            {
                if (value != null)
                {
                    strings.add(DataObjectIndexUtils.transformToLowerCaseValue(value));
                }
            }

            // Sorting makes the combined term independent of the order in which the values arrive,
            // so the same set of values always yields the same string.
            Collections.sort(strings);

            return new String[] { CollectionsUtil.toString(strings) };
        }
    }
}
