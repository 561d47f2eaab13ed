/*
 * Combines head and historical storage settings and the logical index layout with object access,
 * object resolution and document creation helpers.
 */
package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IObjectAccessor;

/**
 * Index configuration.
 */
public interface IIndexConfig {
	IIndexStorageConfig getStorageConfigHead();
	IIndexStorageConfig getStorageConfigHistorical();
	IIndexLogicalConfig getLogicalConfig();

	IObjectAccessor getObjectAccesor();
	IObjectResolver getObjectResolver();

	IDocumentCreator getDocumentCreator();
}
