/*
 * Collects string sort fields in call order and turns them into a Lucene Sort, where earlier
 * fields take precedence and later ones only break ties.
 */
package com.cydevia.subterra.index.impl.lucene;

import com.cydevia.subterra.index.IIndexSort;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.jetbrains.annotations.NotNull;

public class LuceneSort implements IIndexSort {
    @NotNull
    private List<SortField> fields = new ArrayList<SortField>();

    @NotNull
    @Override
    public IIndexSort addStringField(@NotNull String field, boolean reverse) {
        fields.add(new SortField(field, SortField.Type.STRING, reverse));
        // Returns itself so that calls can be chained.
        return this;
    }

    @NotNull
    public Sort unwrap() {
        return new Sort(fields.toArray(new SortField[fields.size()]));
    }
}
