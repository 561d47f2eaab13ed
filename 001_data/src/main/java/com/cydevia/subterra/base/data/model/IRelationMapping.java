/*
 * Maps a source IType to a target IType with an id, an optional name and location, and a non-null
 * collection of value mappings. It also filters any value, null included, into a non-null
 * collection.
 */
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRelationMapping
{

    @NotNull
    String getId();

    @Nullable
    String getName();

    @NotNull
    IType getFrom();

    @NotNull
    IType getTo();

    @Nullable
    ILocation getLocation();

    @NotNull
    Collection<IValueMapping> getValueMappings();

    @NotNull
    Collection<?> getFilteredValues(@Nullable Object value);
}
