/*
 * Wraps a Lucene phrase query as a leaf of the query tree. It adds checks for a non-default boost
 * or slop, and lists its terms in the index layer's term type. Traversal visits it without
 * descending.
 */
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.impl.lucene.LuceneTerm;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.PhraseQuery;
import org.jetbrains.annotations.NotNull;

public class PhraseQueryNode implements IQueryNode<PhraseQuery> {

    private final PhraseQuery phraseQuery;

    private final IQueryNode parent;

    public PhraseQueryNode(final PhraseQuery phraseQuery, IQueryNode parent) {
        this.phraseQuery = phraseQuery;
        this.parent = parent;
    }

    public PhraseQuery getQueryPart() {
        return phraseQuery;
    }

    public IQueryNode getParent() {
        return parent;
    }

    public void acceptVisitor(final IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

    public boolean hasBoost() {
        if (phraseQuery.getBoost() != 1.0f) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasSlop() {
        // Slop 0 means the terms must appear adjacent and in order, so any other value reports
        // true.
        if (phraseQuery.getSlop() != 0) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    public List<IIndexTerm> getTerms() {
        // A new modifiable list is built on each call, in the phrase's term order.
        List<IIndexTerm> result = new ArrayList<IIndexTerm>();
        for (Term term : phraseQuery.getTerms()) {
            result.add(LuceneTerm.wrap(term));
        }
        return result;
    }

}
