package com.cydevia.subterra.index;

import com.cydevia.subterra.index.config.IIndexConfig;
import com.cydevia.subterra.index.impl.ObjectIndex;

public class IndexFactory {
	
	private IndexFactory() {
		// private constructor to enforce static usage of the factory class
	}

	/**
	 * Every call builds a new ObjectIndex; nothing is cached or shared.
	 */
	public static IObjectIndex createIndex(IIndexConfig indexConfig) throws IndexException {
		return new ObjectIndex(indexConfig);
	}
	
}
