/*
 * Exposes one indexed field's settings as ConfigParser builds them: names, flags, optional
 * indexing function and async mode.
 */
package com.cydevia.subterra.index.config;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for retrieving document field attributes.
 */
public interface IFieldAttributes {
	@NotNull
	String getName();
	String getFeatureName();
	boolean isCustomFeature();
	boolean isSortable();
	boolean isKeyword();
	boolean isCollection();
	boolean isStored();
	IIndexingFunction getIndexingFunction();
	boolean isAsync();
}
