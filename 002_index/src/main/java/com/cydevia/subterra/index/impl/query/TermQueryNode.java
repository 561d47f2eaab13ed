/*
 * Wraps a Lucene term query as a leaf of the query tree. It exposes its single term in the index
 * layer's term type and reports whether a non-default boost is set. Traversal visits it without
 * descending.
 */
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.impl.lucene.LuceneTerm;

import org.apache.lucene.search.TermQuery;
import org.jetbrains.annotations.NotNull;

public class TermQueryNode implements IQueryNode<TermQuery> {

    private TermQuery termQuery;

    private IQueryNode parent;

    public TermQueryNode(final TermQuery termQuery, final IQueryNode parent) {
        this.termQuery = termQuery;
        this.parent = parent;
    }

    public TermQuery getQueryPart() {
        return termQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public boolean hasBoost() {
        // Boost is compared exactly to 1.0f, and any other value reports true.
        if (termQuery.getBoost() != 1.0f) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    public IIndexTerm getTerm() {
        return LuceneTerm.wrap(termQuery.getTerm());
    }

    public void acceptVisitor(final IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

}
