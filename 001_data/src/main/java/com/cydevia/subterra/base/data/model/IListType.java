/*
 * An IType for lists, giving a list type id and each item's IType.
 */
package com.cydevia.subterra.base.data.model;

public interface IListType extends IType
{
    String getListTypeId();

    IType getItemType();
}
