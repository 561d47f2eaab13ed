/*
 * Wraps a Lucene prefix query as a leaf of the query tree. It exposes its prefix term in the index
 * layer's term type and reports whether its boost differs from the default. Traversal visits it
 * without descending.
 */
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.impl.lucene.LuceneTerm;

import org.apache.lucene.search.PrefixQuery;
import org.jetbrains.annotations.NotNull;

public class PrefixQueryNode implements IQueryNode<PrefixQuery> {

    private final PrefixQuery prefixQuery;

    private final IQueryNode parent;

    public PrefixQueryNode(final PrefixQuery prefixQuery, IQueryNode parent) {
        this.prefixQuery = prefixQuery;
        this.parent = parent;
    }

    public PrefixQuery getQueryPart() {
        return prefixQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(final IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

    @NotNull
    public IIndexTerm getPrefix() {
        return LuceneTerm.wrap(prefixQuery.getPrefix());
    }

    public boolean hasBoost() {
        // Exact comparison with 1.0f: any other boost value, however close, reports true.
        if (prefixQuery.getBoost() != 1.0f) {
            return true;
        } else {
            return false;
        }
    }

}
