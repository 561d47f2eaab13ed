/*
 * Wraps a Lucene wildcard query as a leaf of the query tree. It exposes its pattern term in the
 * index layer's term type and reports whether a non-default boost is set. Traversal visits it
 * without descending.
 */
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.impl.lucene.LuceneTerm;

import org.apache.lucene.search.WildcardQuery;
import org.jetbrains.annotations.NotNull;

public class WildcardQueryNode implements IQueryNode<WildcardQuery> {

    private final WildcardQuery wildcardQuery;

    private final IQueryNode parent;

    public WildcardQueryNode(final WildcardQuery wildcardQuery, IQueryNode parent) {
        this.wildcardQuery = wildcardQuery;
        this.parent = parent;
    }

    public WildcardQuery getQueryPart() {
        return wildcardQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(final IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

    public boolean hasBoost() {
        // Exact test against the default 1.0f.
        if (wildcardQuery.getBoost() != 1.0f) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    public IIndexTerm getTerm() {
        // The wrapped term holds the pattern text itself, wildcard characters included.
        return LuceneTerm.wrap(wildcardQuery.getTerm());
    }

}
