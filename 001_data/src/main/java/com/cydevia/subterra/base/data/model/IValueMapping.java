/*
 * Pairs a non-null source string with a non-null target string.
 */
package com.cydevia.subterra.base.data.model;

import org.jetbrains.annotations.NotNull;

public interface IValueMapping
{

    @NotNull
    String getFrom();

    @NotNull
    String getTo();
}
