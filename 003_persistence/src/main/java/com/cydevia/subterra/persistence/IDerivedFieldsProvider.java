package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Set;

/**
 * Optimistic aggregated fields.
 *
 */
public interface IDerivedFieldsProvider {

	/**
	 * Find all the deivedFields (by their Ids) that should be invalidated because of a list of dependecy objects.
	 * the user of this interface needs to check the return set of ids and update the derived field for these objects.
	 *
	 * @param dependencyObjects the objects that were modified
	 *
	 * @return the ids of the objects whose derived fields should be changed.
	 *         (the set might contain more fileds then needed, no problem)
	 */
	Set getObjectsToInvalidate( Collection dependencyObjects );

	/**
	 * Add the left over dependencies, and then the derived feilds themselves.
	 *
	 * @param derivedObjectId
	 * @param mergedObject
	 */
	void setDerivedFields( IObjectId derivedObjectId, IDataObject mergedObject );

	/**
	 * Remove the derived fields that are not relevant anymore, and then the derived feilds themselves.
	 *
	 * @param derivedObjectId
	 * @param mergedObject
	 */
	public void removeDerivedFields( IObjectId derivedObjectId, IDataObject mergedObject );
}
