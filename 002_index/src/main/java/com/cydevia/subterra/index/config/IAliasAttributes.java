package com.cydevia.subterra.index.config;

/**
 * Provides access to alias attributes.
 */
public interface IAliasAttributes {
	/**
	 * ConfigParser keeps alias names distinct from index and other alias names.
	 */
	String getName();
	String getIndexName();
	String getIndexKeyField();
	boolean isUnique();
}
