/*
 * Wraps a Lucene Term, which pairs a field name with a value, behind the index-term interface. It
 * is built either from a name and a value or from an existing Term.
 */
package com.cydevia.subterra.index.impl.lucene;

import com.cydevia.subterra.index.IIndexTerm;

import org.apache.lucene.index.Term;
import org.jetbrains.annotations.NotNull;

public class LuceneTerm implements IIndexTerm {
    public LuceneTerm(@NotNull String name, @NotNull String value) {
        this(new Term(name, value));
    }

    private LuceneTerm(@NotNull Term term) {
        this.term = term;
    }

    @NotNull
    private Term term;

    @NotNull
    @Override
    public String getName() {
        return term.field();
    }

    @NotNull
    @Override
    public String getValue() {
        return term.text();
    }

    public Term unwrap() {
        return term;
    }

    @NotNull
    public static IIndexTerm wrap(@NotNull Term term) {
        return new LuceneTerm(term);
    }
}
