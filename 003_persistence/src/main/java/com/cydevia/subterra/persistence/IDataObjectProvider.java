package com.cydevia.subterra.persistence;

import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;

/**
 * Loads data objects for the given object ids.
 */
public interface IDataObjectProvider {
	/**
	 * @return the objects
	 */
	public Collection getObjects( Collection objectIds ) throws UnknownObjectException, PersistenceException;
}
