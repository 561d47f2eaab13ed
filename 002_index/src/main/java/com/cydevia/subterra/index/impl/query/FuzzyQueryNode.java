/*
 * Wraps a Lucene fuzzy query as a leaf of the query tree. It exposes only the raw query and its
 * parent, and traversal visits it without descending further.
 */
package com.cydevia.subterra.index.impl.query;

import org.apache.lucene.search.FuzzyQuery;

public class FuzzyQueryNode implements IQueryNode<FuzzyQuery> {

    private final FuzzyQuery fuzzyQuery;

    private final IQueryNode parent;

    public FuzzyQueryNode(final FuzzyQuery fuzzyQuery, IQueryNode parent) {
        this.fuzzyQuery = fuzzyQuery;
        this.parent = parent;
    }

    public FuzzyQuery getQueryPart() {
        return fuzzyQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

}
