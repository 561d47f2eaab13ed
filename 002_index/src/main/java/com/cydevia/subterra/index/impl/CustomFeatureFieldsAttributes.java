package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.config.IIndexingFunction;

/**
 * Mutable options for the extra Lucene fields of a feature; no value is validated.
 */
public class CustomFeatureFieldsAttributes {
	
	private String nameSuffix;
	private boolean sortable;
	private boolean keyword;
	private boolean collection;
	private boolean stored;
	private IIndexingFunction function;
	
	/**
	 * All flags are false, and the suffix and function are null.
	 */
	public CustomFeatureFieldsAttributes() {
	}

	/**
	 * Creates an instance of CustomFeatureFieldsAttributes.
	 * 
	 * @param nameSuffix the suffix which will be appended to the name of the basic feature field 
	 *        in the Lucene index.
	 * @param sortable if <tt>true</tt>, the added Lucene fields will be indexed so they can
	 *        be used for sorting
	 * @param keyword if <tt>true</tt>, the added fields are keywords
	 * @param stored if <tt>true</tt>, the value of the feature field is stored.
	 * @param collection if <tt>true</tt>, the content of a collection (list) feature will be indexed
	 *        as a whole. If <tt>false</tt>, every element of a collection (list) 
	 *        feature will be indexed as a single field.
	 */
	public CustomFeatureFieldsAttributes(String nameSuffix, boolean sortable, boolean keyword, boolean stored, boolean collection) {
		// The constructor never sets the function; it stays null until setFunction is called.
		this.nameSuffix = nameSuffix;
		this.sortable = sortable;
		this.keyword = keyword;
		this.stored = stored;
		this.collection = collection;
	}
	
	/**
	 * Gets the suffix to append to the name of the basic feature field.
	 *  
	 * @return the field name suffix. May be <tt>null</tt>.
	 */
	public String getNameSuffix() {
		return nameSuffix;
	}
	
	/**
	 * Gets whether the added fields should be sortable.
	 * 
	 * @return <tt>true</tt> if sortable
	 */
	public boolean isSortable() {
		return sortable;
	}
	
	/**
	 * Gets whether the added fields should be keywords.
	 * 
	 * @return <tt>true</tt> if keywords
	 */
	public boolean isKeyword() {
		return keyword;
	}
	
	/**
	 * Gets whether the contents of collection features should be indexed as multi-value i.e. as a whole or as single values each.
	 * 
	 * @return <tt>true</tt> if indexed as a whole.
	 */
	public boolean isCollection() {
		return collection;
	}
	
	/**
	 * Gets whether the added fields should be stored or not.
	 * 
	 * @return <tt>true</tt> if fields should be stored
	 */
	public boolean isStored() {
		return stored;
	}
	
	/**
	 * Gets the indexing function which is used to transform 
	 * the different data object types to a String which is then indexed
	 * in the registered Lucene fields.
	 * 
	 * @return the indexing function. May be <tt>null</tt>.
	 */
	public IIndexingFunction getIndexingFunction() {
		return function;
	}
	
	/**
	 * Sets the suffix to append to the name of the basic feature field.
	 *  
	 * @param nameSuffix the field name suffix. May be <tt>null</tt>.
	 */
	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}
	
	/**
	 * Sets whether the added fields should be sortable.
	 * 
	 * @param sortable <tt>true</tt> if sortable
	 */
	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}
	
	/**
	 * Sets whether the added fields should be keywords.
	 * 
	 * @param keyword <tt>true</tt> if keywords
	 */
	public void setKeyword(boolean keyword) {
		this.keyword = keyword;
	}
	
	/**
	 * Sets whether the the contents of collection features should be indexed as multi-value i.e. as a whole or as single values each.
	 * 
	 * @param collection <tt>true</tt> if indexed as a whole.
	 */
	public void setCollection(boolean collection) {
		this.collection = collection;
	}
	
	/**
	 * Sets whether the added fields should be stored or not.
	 * 
	 * @param stored <tt>true</tt> if fields should be stored
	 */
	public void setStored(boolean stored) {
		this.stored = stored;
	}
	
	/**
	 * Sets the indexing function which is used to transform 
	 * the different data object types to a String which is then indexed
	 * in the registered Lucene fields.
	 * 
	 * @param function the indexing function or <tt>null</tt>.
	 */
	public void setFunction(IIndexingFunction function) {
		// The matching getter is getIndexingFunction, so bean property names differ.
		this.function = function;
	}
}
