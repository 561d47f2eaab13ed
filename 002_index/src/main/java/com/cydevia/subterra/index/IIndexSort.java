/*
 * Builds a sort; addStringField returns an IIndexSort so calls can be chained.
 */
package com.cydevia.subterra.index;

import org.jetbrains.annotations.NotNull;

public interface IIndexSort {
    @NotNull
    IIndexSort addStringField(@NotNull String name, boolean reversed);
}
