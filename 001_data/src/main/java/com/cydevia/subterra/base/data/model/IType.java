/*
 * Marker interface with no methods, extended by the list, struct, enum, primitive, reference and
 * code type interfaces.
 */
package com.cydevia.subterra.base.data.model;

public interface IType {

}
