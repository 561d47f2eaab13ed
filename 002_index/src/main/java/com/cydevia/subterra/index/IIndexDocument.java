/*
 * Models one index document as a list of named fields, each with indexed, stored and analyzed
 * flags. addField takes no indexed flag, so that value is set by the implementation.
 */
package com.cydevia.subterra.index;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IIndexDocument {
    public interface IIndexField {
        @NotNull String getName();

        @Nullable
        String getValue();

        boolean indexed();

        boolean stored();

        boolean analyzed();
    }

    /**
     * The value may be null; stored and analyzed are set separately.
     */
    public void addField(@NotNull String name,
                         @Nullable String value,
                         boolean stored,
                         boolean analyzed);

    @Nullable
    String getFieldValue(@NotNull String name);

    @NotNull
    List<IIndexField> getFields();
}
