/*
 * Describes named indexes, their fields and aliases; each per-index query is keyed by index name.
 * It also finds fields for a custom feature, with an optional type, and reports whether an index
 * is fully or partly async.
 */
package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logical index configuration.
 */
public interface IIndexLogicalConfig {
	String[] getIndexNames();
	boolean isUnique(String indexName);
	boolean isAutoFill(String indexName);
	String[] getIndexFields(String indexName);

	IFieldAttributes getFieldAttributes(String indexName, String fieldName);
	@Nullable
	IFieldAttributes[] getCustomFeatureFieldsAttributes(@NotNull String indexName, @NotNull String customFeature,
	                                                    @Nullable IType type);

	IAliasAttributes getAliasAttributes(String aliasName);
	boolean isFullyAsync(String indexName);
	boolean isPartiallyAsync(String indexName);
}
