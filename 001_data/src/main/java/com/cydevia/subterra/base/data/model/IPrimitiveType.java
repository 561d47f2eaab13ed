/*
 * An IType described by a type name plus a subtype string.
 */
package com.cydevia.subterra.base.data.model;

public interface IPrimitiveType extends IType
{
    String getTypeName();

    String getSubtype();
}
