/*
 * Wraps one Lucene boolean clause as a tree node with a parent link, so visitors can descend from
 * a boolean query into each clause's inner query.
 */
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.impl.lucene.LuceneQuery;

import org.apache.lucene.search.BooleanClause;

public class BooleanClauseNode implements IQueryNode<BooleanClause> {

    private BooleanClause booleanClause;

    private final IQueryNode parent;

    public BooleanClauseNode(final BooleanClause booleanClause, final IQueryNode parent) {
        this.booleanClause = booleanClause;
        this.parent = parent;
    }

    public BooleanClause getQueryPart() {
        return booleanClause;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(final IQueryNodeVisitor visitor) {
        visitor.visit(this);
        // A fresh child node is built on each traversal. Query kinds the factory does not handle
        // come back null and end the descent here.
        IQueryNode childNode = QueryNodeFactory.createQueryNode(booleanClause.getQuery(), this);
        if (childNode != null) {
            childNode.acceptVisitor(visitor);
        }
    }

    public boolean isRequired() {
        return booleanClause.isRequired();
    }

    public boolean isProhibited() {
        return booleanClause.isProhibited();
    }

    public IIndexQuery getQuery() {
        return LuceneQuery.wrap(booleanClause.getQuery());
    }

}
