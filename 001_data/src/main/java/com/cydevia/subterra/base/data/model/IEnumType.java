/*
 * An IType that names its enumeration by a string id.
 */
package com.cydevia.subterra.base.data.model;

public interface IEnumType extends IType
{
    String getEnumerationId();
}
