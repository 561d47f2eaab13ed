/*
 * Answers lookups by index name over a map of IndexInfo objects and a map of alias attributes,
 * passing each question to the matching IndexInfo. An unknown index gets a fixed default instead
 * of an error: not unique, auto-filled, no fields, null attributes, and not async. Custom-feature
 * fields are not stored per feature; getCustomFeatureFieldsAttributes builds them on each call
 * from the index's templates.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.index.config.IAliasAttributes;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.impl.CustomFeatureFieldsAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexLogicalConfig implements IIndexLogicalConfig
{
    /**
     * Snapshot of the map's keys taken in the constructor. Indices put into the map later are
     * still found by the lookups but are missing from this array.
     */
    private final String[] indexNames;
    private final Map index2info;
    private final Map alias2attribs;

    public IndexLogicalConfig(final Map index2info, final Map alias2attribs)
    {
        this.index2info = index2info;
        this.alias2attribs = alias2attribs;
        indexNames = new String[index2info.size()];
        index2info.keySet().toArray(indexNames);
    }

    @Override
    public String[] getIndexNames()
    {
        return indexNames;
    }

    @Override
    public boolean isUnique(final String index)
    {
        final IndexInfo info = (IndexInfo)index2info.get(index);
        return info != null ? info.isUnique() : false;
    }

    @Override
    public boolean isAutoFill(final String index)
    {
        final IndexInfo info = (IndexInfo)index2info.get(index);
        // Unknown indices count as auto-filled, the same default IndexInfo starts with.
        return info != null ? info.isAutoFill() : true;
    }

    @Override
    public String[] getIndexFields(final String index)
    {
        final IndexInfo info = (IndexInfo)index2info.get(index);
        // A miss yields a new empty array, while a hit returns the IndexInfo's own array.
        return info != null ? info.getFields() : new String[0];
    }

    @Override
    public IFieldAttributes getFieldAttributes(final String index, final String fieldName)
    {
        final IndexInfo info = (IndexInfo)index2info.get(index);
        return info != null ? info.getFieldAttributes(fieldName) : null;
    }
    
    @Override
    @Nullable
    public IFieldAttributes[] getCustomFeatureFieldsAttributes(final @NotNull String index, final @NotNull String customFeature, final @Nullable IType type)
    {
        // null marks an unknown index, unlike a known index without custom templates, which yields
        // an empty array.
        final IndexInfo info = (IndexInfo)index2info.get(index);
        if (info == null)
        {
            return null;
        }
        
        final Collection fieldsAttrs = info.getCustomFieldsAttribs();
        final Collection result = new ArrayList(fieldsAttrs.size());
        for (final Iterator iter = fieldsAttrs.iterator(); iter.hasNext();)
        {
            final CustomFeatureFieldsAttributes attrs = (CustomFeatureFieldsAttributes)iter.next();
            // Each field name is the feature name plus the template's suffix, e.g. feature "cost"
            // with suffix "_sort" gives "cost_sort"; with no suffix the bare feature name is used.
            final String field = attrs.getNameSuffix() != null ? new StringBuilder(String.valueOf(customFeature)).append(attrs.getNameSuffix()).toString() : customFeature;
            // Each call builds fresh attributes that carry the feature name and the template's
            // flags and are never async. They are marked as custom features through the setter,
            // since the constructor has no such parameter.
            final FieldAttributes fieldAttrs = new FieldAttributes(field, customFeature, attrs.isSortable(), attrs.isKeyword(),
                    attrs.isCollection(), attrs.isStored(), attrs.getIndexingFunction(), false);
            fieldAttrs.setCustomFeature(true);
            result.add(fieldAttrs);
        }
        
        return (IFieldAttributes[])result.toArray(new IFieldAttributes[result.size()]);
    }

    @Override
    public IAliasAttributes getAliasAttributes(final String alias)
    {
        // Returns null when the alias is not in the map.
        return (IAliasAttributes)alias2attribs.get(alias);
    }

    @Override
    public boolean isFullyAsync(final String index)
    {
        final IndexInfo ii = (IndexInfo)index2info.get(index);
        // A missing index and a non-async index both give false.
        if (ii != null && ii.isFullyAsync())
        {
            return true;
        }
        
        return false;
    }

    @Override
    public boolean isPartiallyAsync(final String index)
    {
        final IndexInfo ii = (IndexInfo)index2info.get(index);
        if (ii != null && ii.isPartiallyAsync())
        {
            return true;
        }
        
        return false;
    }
}
