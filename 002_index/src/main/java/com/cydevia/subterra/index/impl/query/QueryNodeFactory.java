/*
 * Maps a Lucene query to the matching query-tree node by its runtime type and links it to the
 * given parent. Boolean clause nodes call it to descend into each clause's inner query.
 */
package com.cydevia.subterra.index.impl.query;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

public class QueryNodeFactory {

    public static IQueryNode createQueryNode(Query query, IQueryNode parent) {
        // The checks use instanceof, so a subclass of a listed query type gets that type's node,
        // and the first matching branch wins.
        if (query instanceof BooleanQuery) {
            return new BooleanQueryNode((BooleanQuery) query, parent);
        } else if (query instanceof TermQuery) {
            return new TermQueryNode((TermQuery) query, parent);
        } else if (query instanceof PhraseQuery) {
            return new PhraseQueryNode((PhraseQuery) query, parent);
        } else if (query instanceof PrefixQuery) {
            return new PrefixQueryNode((PrefixQuery) query, parent);
        } else if (query instanceof WildcardQuery) {
            return new WildcardQueryNode((WildcardQuery) query, parent);
        } else if (query instanceof TermRangeQuery) {
            return new TermRangeQueryNode((TermRangeQuery) query, parent);
        } else if (query instanceof FuzzyQuery) {
            return new FuzzyQueryNode((FuzzyQuery) query, parent);
        } else {
            // An unhandled query kind or a null query yields null, which the clause node skips, so
            // that subtree is left out of the walk.
            return null;
        }
    }

}
