package com.cydevia.subterra.index.functions;

import com.cydevia.subterra.index.config.IIndexingFunction;

/**
 * A function that creates an index of field with boolean raw data.
 */
public interface IBooleanIndexingFunction extends IIndexingFunction
{
}
