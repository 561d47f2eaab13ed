package com.cydevia.subterra.index;

import com.cydevia.subterra.index.impl.query.IQueryNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IIndexQuery {
    @NotNull
    IQueryNode getQueryNode();

    boolean isMatchAllDocsQuery();

    void simplify();

    /**
     * defaultField may be null, and the result is never null.
     */
    @NotNull
    public String toString(@Nullable String defaultField);
}
