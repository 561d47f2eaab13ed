/*
 * Describes one index: its name, uniqueness, auto-fill and index-level async settings, a map from
 * field name to IFieldAttributes, and a separate list of custom-feature attribute templates. The
 * fields array is a cached copy of the map's keys. The constructor and
 * addElement(IFieldAttributes) rebuild it, so the map must change only through those calls for the
 * two to agree. isFullyAsync and isPartiallyAsync combine the index-level async flag with the
 * per-field flags.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.impl.CustomFeatureFieldsAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Description of a single index: its fields and their attributes.
 */
public class IndexInfo
{
    private String name;
    private boolean unique;
    /**
     * Defaults to true, matching the value IndexLogicalConfig reports for an unknown index.
     */
    private boolean autoFill = true;
    private boolean async;
    /**
     * Stays null after the no-arg constructor until the first addElement(IFieldAttributes) call.
     */
    private String[] fields;

    private Map field2attribs = new HashMap();
    private Collection customFieldsAttribs = new ArrayList();

    public IndexInfo()
    {
    }

    public IndexInfo(final String name, final boolean unique, final boolean autoFill, final Map field2attribs)
    {
        this.name = name;
        this.unique = unique;
        this.autoFill = autoFill;
        // The caller's map is kept by reference, not copied, and the array's key order follows
        // that map's iteration order.
        this.field2attribs = field2attribs;
        fields = new String[field2attribs.size()];
        field2attribs.keySet().toArray(fields);
    }

    public String[] getFields()
    {
        return fields;
    }

    public String getName()
    {
        return name;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public boolean isAutoFill()
    {
        return autoFill;
    }

    public IFieldAttributes getFieldAttributes(final String field)
    {
        return (IFieldAttributes)field2attribs.get(field);
    }

    public void addElement(final IFieldAttributes field)
    {
        // A second field with the same name replaces the earlier attributes. The array is rebuilt
        // from the key set so it stays in step with the map.
        field2attribs.put(field.getName(), field);
        final Set keySet = field2attribs.keySet();
        fields = (String[])keySet.toArray(new String[keySet.size()]);
    }

    public Collection getCustomFieldsAttribs()
    {
        return customFieldsAttribs;
    }

    public void addElement(final CustomFeatureFieldsAttributes attributes)
    {
        // Custom templates are kept apart and never appear in getFields.
        customFieldsAttribs.add(attributes);
    }

    
    public void setName(final String name)
    {
        this.name = name;
    }

    public void setUnique(final boolean unique)
    {
        this.unique = unique;
    }

    public void setAutoFill(final boolean autoFill)
    {
        this.autoFill = autoFill;
    }

    public boolean isFullyAsync()
    {
        // When the index itself is async the answer is true. Otherwise every field must be async,
        // so an index with no fields also counts as fully async.
        if (!async)
        {
            for (final Iterator iterator = field2attribs.values().iterator(); iterator.hasNext();)
            {
                final IFieldAttributes attrs = (IFieldAttributes)iterator.next();
                if (!attrs.isAsync())
                {
                    return false;
                }
            }
        }
        
        return true;
    }

    public boolean isPartiallyAsync()
    {
        // True when the index or at least one field is async; with async false and no fields the
        // result is false.
        if (!async)
        {
            for (final Iterator iterator = field2attribs.values().iterator(); iterator.hasNext();)
            {
                final IFieldAttributes attrs = (IFieldAttributes)iterator.next();
                if (attrs.isAsync())
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    public void setAsync(boolean async)
    {
        this.async = async;
    }
}
