/*
 * Wraps a Lucene boolean query as the branching node of the query tree. Traversal visits this
 * node, then each clause in order, and each clause then descends into its inner query, giving a
 * depth-first pre-order walk. Clause nodes are built anew on every traversal and every getClauses
 * call, and none are cached.
 */
package com.cydevia.subterra.index.impl.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.jetbrains.annotations.NotNull;

public class BooleanQueryNode implements IQueryNode<BooleanQuery> {

    private final BooleanQuery booleanQuery;

    private final IQueryNode parent;

    public BooleanQueryNode(final BooleanQuery booleanQuery, IQueryNode parent) {
        this.booleanQuery = booleanQuery;
        this.parent = parent;
    }

    public BooleanQuery getQueryPart() {
        return booleanQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(IQueryNodeVisitor visitor) {
        visitor.visit(this);
        // Clauses are visited in array order, and each clause node gets this node as parent before
        // it recurses.
        for (BooleanClause booleanClause : booleanQuery.getClauses()) {
            BooleanClauseNode childNode = new BooleanClauseNode(booleanClause, this);
            childNode.acceptVisitor(visitor);
        }
    }

    @NotNull
    public List<BooleanClauseNode> getClauses() {
        List<BooleanClauseNode> result = new ArrayList<BooleanClauseNode>();
        for (BooleanClause booleanClause : booleanQuery.getClauses()) {
            BooleanClauseNode clauseNode = new BooleanClauseNode(booleanClause, this);
            result.add(clauseNode);
        }
        // The list is unmodifiable and holds fresh wrappers, so nodes from different calls are
        // never the same objects.
        return Collections.unmodifiableList(result);
    }

    public boolean hasBoost() {
        // Boost is compared exactly against the default 1.0f, so any other value, even 0.999f,
        // counts as a boost.
        if (booleanQuery.getBoost() != 1.0f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the query has more than one clause and contains a required or prohibited
     * clause that is neither preceded nor followed by another required or prohibited clause.
     */
    public boolean isStrange() {
        BooleanClause[] clauses = booleanQuery.getClauses();
        // One clause is never strange. An empty array passes this check, but the loop has nothing
        // to inspect and returns false.
        if (clauses == null || clauses.length == 1) {
            return false;
        }

        boolean wasRequiredOrProhibited = false;
        for (int i = 0; i < clauses.length; i++) {
            BooleanClause clause = clauses[i];
            // Example: [optional, required, optional] returns true at index 1, whose neighbours
            // are both non-required. [required, required, optional] returns false, because index 0
            // is followed by a required clause and index 1 follows one.
            boolean isRequiredOrProhibited = clause.isRequired() || clause.isProhibited();
            if (isRequiredOrProhibited) {
                if (!wasRequiredOrProhibited) {
                    if (i + 1 >= clauses.length) {
                        return true;
                    } else {
                        BooleanClause nextClause = clauses[i + 1];
                        boolean nextIsRequiredOrProhibited = nextClause.isRequired() || nextClause.isProhibited();
                        if (!nextIsRequiredOrProhibited) {
                            return true;
                        }
                    }
                }
            }
            wasRequiredOrProhibited = isRequiredOrProhibited;
        }

        return false;
    }

}
