/*
 * One callback per node type, called in pre-order during traversal. No method here uses the type
 * parameter.
 */
package com.cydevia.subterra.index.impl.query;

public interface IQueryNodeVisitor<T> {

    void visit(final BooleanQueryNode queryNode);

    void visit(BooleanClauseNode queryNode);

    void visit(TermQueryNode queryNode);

    void visit(PhraseQueryNode queryNode);

    void visit(PrefixQueryNode queryNode);

    void visit(WildcardQueryNode queryNode);

    void visit(TermRangeQueryNode queryNode);

    void visit(FuzzyQueryNode queryNode);

}
