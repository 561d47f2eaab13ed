/*
 * An IType that refers to another prototype, named by a string.
 */
package com.cydevia.subterra.base.data.model;

public interface IReferenceType extends IType
{
    String getPrototype();
}
