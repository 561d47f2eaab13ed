/*
 * Common node contract: the raw Lucene query part, a parent link and a visitor entry point.
 */
package com.cydevia.subterra.index.impl.query;

public interface IQueryNode<T> {

    T getQueryPart();

    IQueryNode getParent();

    void acceptVisitor(IQueryNodeVisitor visitor);

}
