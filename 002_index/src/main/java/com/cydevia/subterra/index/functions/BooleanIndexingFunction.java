/*
 * Turns a boolean field of a data object, or of the objects it references, into the index strings
 * "true" or "false". The feature name comes from the field attributes and falls back to the index
 * field name. A dotted name is split at its last dot into a reference field, which holds a
 * collection of URIs, and the feature to read on each referenced object; those objects are loaded
 * through the accessor. Any value that is not a Boolean, null included, indexes as "false".
 */
package com.cydevia.subterra.index.functions;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BooleanIndexingFunction implements IBooleanIndexingFunction
{
    /**
     * Used only for dotted features, so it must be set through setObjectAccesor before such a
     * feature is indexed.
     */
    private IObjectAccessor accessor;

    public void setObjectAccesor (IObjectAccessor accessor)
    {
        this.accessor = accessor;
    }

    @NotNull
    @Override
    public String[] getIndexingData (@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs)
    {
        String feature = attribs.getFeatureName ();
        if (feature == null)
        {
            feature = fieldName;
        }
        List <String> result = new ArrayList <String> ();
        if (!feature.contains ("."))
        {
            result.add (getIndexValue (object, feature));
        }
        else
        {
            // Example: "owner.active" gives the reference "owner" and the feature "active", while
            // "a.b.c" gives the reference "a.b" and the feature "c".
            String referenceName = feature.substring (0, feature.lastIndexOf ("."));
            feature = feature.substring (feature.lastIndexOf (".") + 1);
            Collection uris = (Collection) object.getValue (referenceName);
            if (uris != null && ! uris.isEmpty ())
            {
                // A null or empty reference collection yields an empty array; null objects
                // returned by the accessor are skipped, so the result can hold fewer values than
                // there were URIs.
                List <IDataObject> daos = accessor.getObjects (new ArrayList <> (uris));
                for (IDataObject dao: daos)
                {
                    if (dao != null)
                    {
                        result.add (getIndexValue (dao, feature));
                    }
                }
            }
        }
        
        return result.toArray (new String [result.size ()]);
    }

    private String getIndexValue (IDataObject dao, String feature)
    {
        Object value = dao.getValue (feature);
        return toString (value);
    }

    private String toString (Object booleanValue)
    {
        // A null or non-Boolean value falls through as false, so it produces "false" rather than
        // no term.
        boolean value = false;
        if (booleanValue instanceof Boolean)
        {
            value = (Boolean) booleanValue;
        }
        return String.valueOf (value);
    }
}
