/*
 * Mutable holder for an alias's name, target index name, index key field and uniqueness flag; the
 * constructor sets all four, and each has a getter and a setter.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.index.config.IAliasAttributes;

public class AliasAttributes implements IAliasAttributes {

    private String name;
    private String indexName;
    private String indexKeyField;
    private boolean unique;

    /**
     * Stores the arguments as given, without null checks, so any of the three strings may be null.
     */
    public AliasAttributes(String name, String indexName, String indexKeyField, boolean unique) {
        this.name = name;
        this.indexName = indexName;
        this.indexKeyField = indexKeyField;
        this.unique = unique;
    }

    /**
     * @see com.cydevia.subterra.index.config.IAliasAttributes#getName()
     */
    public String getName() {
        return this.name;
    }

    /**
     * @see com.cydevia.subterra.index.config.IAliasAttributes#getIndexName()
     */
    public String getIndexName() {
        return this.indexName;
    }

    /**
     * @see com.cydevia.subterra.index.config.IAliasAttributes#getIndexKeyField()
     */
    public String getIndexKeyField() {
        return this.indexKeyField;
    }

    /**
     * @see com.cydevia.subterra.index.config.IAliasAttributes#isUnique()
     */
    public boolean isUnique() {
        return this.unique;
    }

    /**
     * Replaces the value that getIndexKeyField returns.
     */
    public void setIndexKey(String indexKeyField) {
        this.indexKeyField = indexKeyField;
    }

    /**
     * Replaces the value that getIndexName returns.
     */
    public void setIndex(String indexName) {
        this.indexName = indexName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
