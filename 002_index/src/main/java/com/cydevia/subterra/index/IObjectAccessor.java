/*
 * Loads data objects by URI, one at a time or as a raw list, and invalidates objects for a
 * collection of URIs.
 */
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.List;

public interface IObjectAccessor {
    public IDataObject getObject(SubterraURI uri);

    public List getObjects(List uris);

	public void invalidateObjects(Collection<SubterraURI> uris);
}
