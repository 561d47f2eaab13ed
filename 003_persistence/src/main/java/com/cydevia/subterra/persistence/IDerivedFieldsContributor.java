package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Works closely with optimistic derived fields. Derived fields are calculated using other fields.
 *
 */
public interface IDerivedFieldsContributor {

	/**
	 * @param dependencyObjects objecs that was modiifed.
	 * @return the objects which derived fields should be invalidates because some objects was modified. later getDerivedFields will be called.
	 */
	Set getObjectsToInvalidate( Collection dependencyObjects );

	/**
	 * get the derived fields for sepcific object.
	 *
	 * @param objectId
	 * @return the derived fields of the object
	 */
	Map getDerivedFields( IObjectId objectId, IDataObject dependencyObject );

	/**
	 * all the derived fields.
	 *
	 * in, using optimistic derived feilds you may call this method and then call getDerivedFields for each id to get the
	 * relevant derived fields info.
	 * but remember that you don't have the context of the call, so you may return "bigger" set.
	 *
	 * @return all the derived fields ids.
	 */
	Set<String> getDerivedFieldIds( IObjectId objectId, IDataObject dependencyObject );
}
