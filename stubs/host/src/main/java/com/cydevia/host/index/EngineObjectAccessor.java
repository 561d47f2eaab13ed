// Stand-in for the host's object accessor: the IObjectAccessor that the host hands to the index
// (IndexConfig.setObjectAccessor), reading objects through the persistence engine.
package com.cydevia.host.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.persistence.IDataObjectProvider;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reads objects one by one from the data object provider (e.g. the engine's), so results follow
 * the order of the URIs, with null for an object that is not there.
 */
public class EngineObjectAccessor implements IObjectAccessor {

	private final IDataObjectProvider provider;

	public EngineObjectAccessor(IDataObjectProvider provider) {
		this.provider = provider;
	}

	@Override
	public IDataObject getObject(SubterraURI uri) {
		try {
			Iterator iter = provider.getObjects(Collections.singletonList(uri)).iterator();
			return iter.hasNext() ? (IDataObject) iter.next() : null;
		} catch (UnknownObjectException e) {
			return null;
		} catch (PersistenceException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List getObjects(List uris) {
		List result = new ArrayList(uris.size());
		for (Object uri : uris) {
			result.add(getObject((SubterraURI) uri));
		}
		return result;
	}

	/**
	 * This accessor keeps no objects: each call reads them anew, so there is nothing to drop.
	 */
	@Override
	public void invalidateObjects(Collection<SubterraURI> uris) {
	}
}
