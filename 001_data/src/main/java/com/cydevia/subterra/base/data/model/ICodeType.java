/*
 * Describes a type whose values can be changed between two forms. Both transform methods take a
 * possibly null Text and return a possibly null Text in a required context, and the editor
 * properties map is never null.
 */
package com.cydevia.subterra.base.data.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ICodeType extends IType
{
    @NotNull
    Map<String, String> getEditorProperties();

    @NotNull
    String getCodeTypeId();

    @Nullable
    Text transformForSave(@Nullable Text value, @NotNull IContextId context);

    @Nullable
    Text transformForEditor(@Nullable Text value, @Nullable String contributorId, @NotNull IContextId context);
}
