/*
 * Immutable IContext value holding a context id, the URI of its context object and its location,
 * all fixed at construction.
 */
package com.cydevia.subterra.persistence.context.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.context.IContext;

public class Context implements IContext {

	private final IContextId id;

	private final SubterraURI subterraURI;

	private final ILocation location;

	public Context(final IContextId id, final SubterraURI subterraURI, final ILocation location) {
		// Only the id is validated, and a null id fails here with IllegalArgumentException.
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		this.id = id;
		this.subterraURI = subterraURI;
		this.location = location;
	}

	@Override
	public IContextId getId() {
		return id;
	}

	@Override
	public SubterraURI getSubterraURI() {
		return subterraURI;
	}

	@Override
	public ILocation getLocation() {
		return location;
	}

	@Override
	public String toString() {
		// A null URI or location prints as "null" through string concatenation.
		return "context id " + id + ", context object " + subterraURI + ", location " + location;
	}

}
