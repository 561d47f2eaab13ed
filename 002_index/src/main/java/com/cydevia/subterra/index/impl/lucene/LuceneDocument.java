/*
 * Adapts a Lucene Document to the index-document interface. Fields are added either as analyzed
 * text or as single untokenized strings, values are read back by name, and the field list is
 * exposed through read-only wrappers that report how each field is indexed and stored.
 */
package com.cydevia.subterra.index.impl.lucene;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.index.IIndexDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneDocument implements IIndexDocument {
    /**
     * Read-only view of one Lucene field, whose flags all come from the field's type.
     */
    private static class LuceneField implements IIndexField {
        @NotNull
        private IndexableField field;

        public LuceneField(@NotNull IndexableField field) {
            this.field = field;
        }

        @NotNull
        @Override
        public String getName() {
            return ObjectUtils.notNull(field.name());
        }

        @Nullable
        @Override
        public String getValue() {
            // Null for fields that hold a non-string value, such as binary or numeric fields.
            return field.stringValue();
        }

        @Override
        public boolean indexed() {
            return field.fieldType().indexed();
        }

        @Override
        public boolean stored() {
            return field.fieldType().stored();
        }

        @Override
        public boolean analyzed() {
            // Reports whether the field was tokenized, which is what the analyzed flag of addField
            // controls.
            return field.fieldType().tokenized();
        }
    }

    @NotNull
    private Document document;

    public LuceneDocument(@NotNull Document document) {
        this.document = document;
    }

    @Override
    public void addField(@NotNull String name, @Nullable String value, boolean stored, boolean analyzed) {
        Field.Store store = stored ? Field.Store.YES : Field.Store.NO;
        IndexableField indexableField;
        // Lucene refuses a null value, so a null value is indexed as an empty string.
        value = (value != null) ? value : "";
        // TextField runs the value through the analyzer, while StringField indexes the whole value
        // as one term. For example, 'New York' stays a single term and only matches exactly.
        if (analyzed) {
            indexableField = new TextField(name, value, store);
        } else {
            indexableField = new StringField(name, value, store);
        }
        document.add(indexableField);
    }

    @Override
    public String getFieldValue(@NotNull String name) {
        // Lucene returns the first stored value with this name, or null when none is stored, so
        // fields added with stored false cannot be read back here.
        return document.get(name);
    }

    @NotNull
    @Override
    public List<IIndexField> getFields() {
        List<IIndexField> result = new ArrayList<IIndexField>();
        for (IndexableField field : document.getFields()) {
            result.add(new LuceneField(field));
        }
        // A new list is built on each call, and its wrappers refer to the document's current field
        // objects.
        return Collections.unmodifiableList(result);
    }

    /**
     * Gives direct access to the wrapped document, so fields added through either object show up
     * in both.
     */
    public Document unwrap() {
        return document;
    }

}
