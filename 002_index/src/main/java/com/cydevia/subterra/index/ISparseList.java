/*
 * A List that also reports an offset, a data length and a data list.
 */
package com.cydevia.subterra.index;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ISparseList<E> extends List<E> {
    int getOffset();

    int getDataLength();

    @NotNull
    List<E> getDataList();
}
