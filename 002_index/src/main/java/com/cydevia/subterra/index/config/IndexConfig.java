/*
 * Holds the storage and logical configuration of an index set plus three collaborators that are
 * set after construction. The list constructor sorts two storage configs into head and historical
 * by their isHistorical flags. The single-storage constructor leaves the historical slot null. The
 * storage and logical parts are final, while the accessor, resolver and document creator start as
 * null and can be replaced at any time.
 */
package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IObjectAccessor;

import java.util.List;

/**
 * See {@link IIndexConfig}.
 */
public class IndexConfig implements IIndexConfig {
	private final IIndexStorageConfig storageConfigHead;
	private final IIndexStorageConfig storageConfigHistorical;
	private final IIndexLogicalConfig logicalConfig;
	private IObjectAccessor objectAccessor = null;
	private IObjectResolver objectResolver = null;
	private IDocumentCreator documentCreator = null;

	/**
	 * Needs exactly two IIndexStorageConfig items, in either order. Each item is cast from the raw
	 * List, so an element of another type fails with ClassCastException. For example, [historical,
	 * head] makes the second item head and the first historical; two heads or two historical
	 * configs throw IllegalStateException.
	 */
	public IndexConfig(List storageConfigs, IIndexLogicalConfig logicalConfig) {
		if (storageConfigs.size() != 2) {
			throw new IllegalArgumentException("storageConfigs must contain exactly 2 items, not "
					+ storageConfigs.size());
		}

		IIndexStorageConfig s1 = (IIndexStorageConfig) storageConfigs.get(0);
		IIndexStorageConfig s2 = (IIndexStorageConfig) storageConfigs.get(1);
		if (s1.isHistorical() && !s2.isHistorical()) {
			this.storageConfigHead = s2;
			this.storageConfigHistorical = s1;

		} else if (!s1.isHistorical() && s2.isHistorical()) {
			this.storageConfigHead = s1;
			this.storageConfigHistorical = s2;

		} else {
			throw new IllegalStateException("One head storage and one historical " +
			                               "storage must be provided");
		}

		this.logicalConfig = logicalConfig;
	}
	
	/**
	 * Takes the given storage as head without checking its isHistorical flag.
	 */
	public IndexConfig(IIndexStorageConfig storageConfig, IIndexLogicalConfig logicalConfig) {
		this.storageConfigHead = storageConfig;
		this.storageConfigHistorical = null;
		this.logicalConfig = logicalConfig;
	}

	public IDocumentCreator getDocumentCreator() {
		return documentCreator;
	}

	public void setDocumentCreator(IDocumentCreator documentCreator) {
		this.documentCreator = documentCreator;
	}
	
	public IObjectAccessor getObjectAccesor() {
		return objectAccessor;
	}

	public void setObjectAccessor(IObjectAccessor objectAccessor) {
		this.objectAccessor = objectAccessor;
	}
	
	public IObjectResolver getObjectResolver() {
		return objectResolver;
	}
	
	public void setObjectResolver(IObjectResolver objectResolver) {
		this.objectResolver = objectResolver;
	}
	
	public IIndexLogicalConfig getLogicalConfig() {
		return logicalConfig;
	}
	
	public IIndexStorageConfig getStorageConfigHead() {
		return storageConfigHead;
	}
	
	public IIndexStorageConfig getStorageConfigHistorical() {
		return storageConfigHistorical;
	}
}
