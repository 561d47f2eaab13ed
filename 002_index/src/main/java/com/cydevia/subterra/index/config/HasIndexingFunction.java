package com.cydevia.subterra.index.config;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for providing indexing function associated with some element, field, ... 
 */
public interface HasIndexingFunction {
    /**
     * Implementations must always return a function, never null.
     */
    @NotNull
    IIndexingFunction getIndexingFunction();
}
