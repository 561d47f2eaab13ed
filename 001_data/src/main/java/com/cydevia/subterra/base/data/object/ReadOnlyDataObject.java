/*
 * A DataObject that only adds the IReadOnlyDataObject marker. createReadOnlyDataObject builds it
 * with a null id, and isReadOnlyDataObject recognizes it.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;

public class ReadOnlyDataObject extends DataObject implements IReadOnlyDataObject {

    /** serial version UID */
    private static final long serialVersionUID = -7274797953345801484L;

    public ReadOnlyDataObject(SubterraURI id, SubterraURI prototype) {
        super(id, prototype);
    }

}
