/*
 * Adds a location to a data object by storing it under the ordinary "location" key of the wrapped
 * object.
 */
package com.cydevia.subterra.base.data.object.internal;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ILocatedDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public class LocatedDataObjectWrapper extends AbstractDataObjectWrapper implements ILocatedDataObject {

	public LocatedDataObjectWrapper(IDataObject obj) {
		super(obj);
	}

	public static final String KEY_LOCATION = "location";
	
	/**
	 * The stored value may be an ILocation or a String that is parsed through
	 * Location.getLocation; any other value, or none, yields null.
	 */
	public ILocation getLocation() {
		Object loc = getValue(KEY_LOCATION);
		if (loc instanceof ILocation) {
			return (ILocation)loc;
		}
		if (loc instanceof String) {
			return Location.getLocation((String)loc);
		}
		return null;
	}
	
	public void setLocation(ILocation loc) {
		setValue(KEY_LOCATION, loc);
	}

	/**
	 * Removes only the location key, leaving all other data in place.
	 */
	public void removeExtendedKeys() {
		removeKey(KEY_LOCATION);
	}

}
