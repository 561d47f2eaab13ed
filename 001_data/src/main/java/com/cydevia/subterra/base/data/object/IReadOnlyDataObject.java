/*
 * Marker interface: isReadOnlyDataObject reports true for objects implementing it, including when
 * they are wrapped.
 */
package com.cydevia.subterra.base.data.object;

public interface IReadOnlyDataObject extends IDataObject {

}
