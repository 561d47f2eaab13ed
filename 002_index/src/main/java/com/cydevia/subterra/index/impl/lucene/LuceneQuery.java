/*
 * Wraps a Lucene Query behind the index-query interface and can flatten nested conjunctions in
 * place. simplify walks a tree of BooleanQuery objects and splices the clauses of each unboosted
 * subquery that starts with a required clause and uses only MUST and MUST_NOT into its parent. For
 * example, '+a +(+b +c)' becomes '+a +b +c'. Query nodes are built on demand from the wrapped
 * query.
 */
package com.cydevia.subterra.index.impl.lucene;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.impl.query.IQueryNode;
import com.cydevia.subterra.index.impl.query.QueryNodeFactory;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneQuery implements IIndexQuery {

    @NotNull
    private Query query;

    /**
     * Private, so wrappers are created only through wrap.
     */
    private LuceneQuery(@NotNull Query query) {
        this.query = query;
    }

    @NotNull
    public static IIndexQuery wrap(@NotNull Query query) {
        return new LuceneQuery(query);
    }

    @NotNull
    public Query unwrap() {
        return query;
    }

    @Override
    @NotNull
    public IQueryNode getQueryNode() {
        // A new node tree is built from the wrapped query on each call, so it reflects any earlier
        // simplify.
        return ObjectUtils.notNull(QueryNodeFactory.createQueryNode(query, null));
    }

    @Override
    public boolean isMatchAllDocsQuery() {
        // Only a top-level match-all query counts, and one nested inside a BooleanQuery does not.
        return query instanceof MatchAllDocsQuery;
    }

    @NotNull
    @Override
    public String toString(@Nullable String defaultField) {
        return query.toString(defaultField);
    }

    @Override
    public String toString() {
        return query.toString();
    }

    @Override
    public void simplify() {
        // Only a BooleanQuery root can be flattened, so any other query is left unchanged.
        if (query instanceof BooleanQuery) {
            simplifyRecursively((BooleanQuery) query);
        }
    }

    private static void simplifyRecursively(@NotNull BooleanQuery query) {
        // The parent must itself be a valid AND query, because splicing clauses into an OR or a
        // boosted query would change which documents match or how they score.
        if (!isValidANDQuery(query)) {
            return;
        }
        List<BooleanClause> clauses = query.clauses();
        // Walks backwards so that removing clause i and inserting the child's clauses at i leaves
        // the indices of the clauses still to visit unchanged. For example, in [+a, +(+b +c)],
        // index 1 is replaced by +b and +c to give [+a, +b, +c], and then index 0 is checked.
        for (int i = clauses.size() - 1; i >= 0; i--) {
            BooleanClause clause = clauses.get(i);
            if (!clause.isProhibited() && clause.getQuery() instanceof BooleanQuery && isValidANDQuery(clause.getQuery())) {
                BooleanQuery simplifiedSubQuery = (BooleanQuery) clause.getQuery();
                // The child is flattened first, so deeper levels are merged before its clauses
                // move up.
                simplifyRecursively(simplifiedSubQuery);
                clauses.remove(i);
                if (clause.isProhibited()) {
                    // for negated clause (e.g. -(+A +B)) negate sub-queries
                    negateClauses(simplifiedSubQuery);
                }
                // BooleanQuery.clauses() returns the query's own list, so this edit changes the
                // wrapped query in place.
                clauses.addAll(i, simplifiedSubQuery.clauses());
            }
        }
    }

    // valid AND query is a simple AND query whose first clause is required
    private static boolean isValidANDQuery(@NotNull Query query) {
        // Needs a non-empty clause list whose first clause is MUST. For example, '-a +b' is not
        // flattened even though it has only MUST and MUST_NOT clauses.
        if (query instanceof BooleanQuery) {
            BooleanQuery booleanQuery = (BooleanQuery) query;
            if (isSimpleANDQuery(booleanQuery) && !booleanQuery.clauses().isEmpty()) {
                if (booleanQuery.clauses().get(0).isRequired()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSimpleANDQuery(@NotNull BooleanQuery query) {
        // Any boost other than 1 would be lost when the clauses are merged into the parent.
        if (query.getBoost() != 1f) {
            // simple AND queries don't have a boost
            return false;
        }
        for (BooleanClause clause : query.clauses()) {
            if (!clause.isRequired() && !clause.isProhibited()) {
                // simple AND queries contain only MUST and MUST_NOT
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps MUST and MUST_NOT on each clause in place, and a SHOULD clause throws
     * IllegalStateException carrying the query text.
     */
    private static void negateClauses(@NotNull BooleanQuery query) {
        List<BooleanClause> clauses = query.clauses();
        for (BooleanClause clause : clauses) {
            if (clause.isRequired()) {
                clause.setOccur(BooleanClause.Occur.MUST_NOT);
            } else if (clause.isProhibited()) {
                clause.setOccur(BooleanClause.Occur.MUST);
            } else {
                throw new IllegalStateException(query.toString());
            }
        }
    }
}
