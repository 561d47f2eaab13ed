/*
 * Wraps a Lucene term range query as a leaf of the query tree. It exposes its field, its lower and
 * upper bounds as strings, and whether a non-default boost is set. Traversal visits it without
 * descending.
 */
package com.cydevia.subterra.index.impl.query;

import org.apache.lucene.search.TermRangeQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TermRangeQueryNode implements IQueryNode<TermRangeQuery> {

    private final TermRangeQuery rangeQuery;

    private final IQueryNode parent;

    public TermRangeQueryNode(final TermRangeQuery rangeQuery, IQueryNode parent) {
        this.rangeQuery = rangeQuery;
        this.parent = parent;
    }

    public TermRangeQuery getQueryPart() {
        return rangeQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(final IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

    public boolean hasBoost() {
        // Exact comparison with the default 1.0f.
        if (rangeQuery.getBoost() != 1.0f) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    public String getField() {
        return rangeQuery.getField();
    }

    @Nullable
    public String getLowerTerm() {
        // Bounds are stored as bytes and decoded as UTF-8; an open bound gives null. Inclusiveness
        // of the bounds is not exposed here.
        return rangeQuery.getLowerTerm() != null ? rangeQuery.getLowerTerm().utf8ToString() : null;
    }

    @Nullable
    public String getUpperTerm() {
        // Uses the same decoding as the lower bound: bytes are read as UTF-8, and the result is
        // null when the range is open above, so a range like [a TO *] gives null here.
        return rangeQuery.getUpperTerm() != null ? rangeQuery.getUpperTerm().utf8ToString() : null;
    }

}
