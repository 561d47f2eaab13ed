package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

/**
 * Information related to specified context.
 * 
 */
public interface IContext {

	/**
	 * @return the context identifier.
	 */
	IContextId getId();

	/**
	 * @return object in a specified context.
	 */
	SubterraURI getSubterraURI();

	/**
	 * @return the location of the context.
	 */
	ILocation getLocation();
}
