/*
 * Looks up the IDataPrototype for a type id string with a single method.
 */
package com.cydevia.subterra.base.data.model;

public interface IDataPrototypeProvider
{
    IDataPrototype getDataPrototype(String typeId);
}
