/*
 * A data object that also carries a location, which can be read and set.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.location.ILocation;

public interface ILocatedDataObject extends IDataObject {

    public ILocation getLocation();

    public void setLocation(ILocation value);
}
