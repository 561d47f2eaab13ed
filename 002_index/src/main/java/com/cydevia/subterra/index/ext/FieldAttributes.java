/*
 * Holds the settings an index configuration reports for one field: its name, owning feature name,
 * whether it is a custom feature, the sortable, keyword, collection, stored and async flags, and
 * an optional indexing function. Values come either from the full constructor or from the no-arg
 * constructor followed by setters. The getters return them unchanged, except that the name passes
 * through ObjectUtils.notNull.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation for {@link IFieldAttributes}
 * 
 */
public class FieldAttributes implements IFieldAttributes
{
    /**
     * Null only when the no-arg constructor was used and setName has not been called yet; getName
     * routes it through ObjectUtils.notNull to meet its NotNull contract.
     */
    @Nullable
    private String name;
    private String featureName;
    /**
     * Not a parameter of the full constructor, so it stays false unless setCustomFeature is called
     * afterwards, as IndexLogicalConfig does for the attributes it builds.
     */
    private boolean customFeature;
    private boolean sortable;
    private boolean keyword;
    private boolean collection;
    private boolean stored;
    /**
     * Optional; both constructors and setFunction accept null here.
     */
    private IIndexingFunction function;
    private boolean async;

    /**
     * Leaves every flag false and every reference null until the setters fill them in one by one.
     */
    public FieldAttributes()
    {
    }

    public FieldAttributes(@NotNull final String name, final String featureName, final boolean sortable, final boolean keyword,
            final boolean collection, final boolean stored, final IIndexingFunction function, final boolean async)
    {
        this.name = name;
        this.featureName = featureName;
        this.sortable = sortable;
        this.keyword = keyword;
        this.collection = collection;
        this.stored = stored;
        this.function = function;
        this.async = async;
    }

    @Override
    @NotNull
    public String getName()
    {
        return ObjectUtils.notNull(name);
    }

    @Override
    public String getFeatureName()
    {
        return featureName;
    }

    @Override
    public boolean isCustomFeature()
    {
        return customFeature;
    }

    @Override
    public boolean isSortable()
    {
        return sortable;
    }

    @Override
    public boolean isKeyword()
    {
        return keyword;
    }

    @Override
    public boolean isCollection()
    {
        return collection;
    }

    @Override
    public boolean isStored()
    {
        return stored;
    }

    @Override
    public IIndexingFunction getIndexingFunction()
    {
        return function;
    }

    @Override
    public boolean isAsync()
    {
        return async;
    }

    public void setCollection(final boolean collection)
    {
        this.collection = collection;
    }

    public void setFeatureName(final String featureName)
    {
        this.featureName = featureName;
    }

    public void setFunction(final IIndexingFunction function)
    {
        this.function = function;
    }

    public void setKeyword(final boolean keyword)
    {
        this.keyword = keyword;
    }

    public void setName(@NotNull final String name)
    {
        this.name = name;
    }

    public void setSortable(final boolean sortable)
    {
        this.sortable = sortable;
    }

    public void setStored(final boolean stored)
    {
        this.stored = stored;
    }

    public void setCustomFeature(final boolean customFeature)
    {
        this.customFeature = customFeature;
    }

    public void setAsync(final boolean async)
    {
        this.async = async;
    }
}
