/*
 * A data object with a settable revision, plus a sticky id and a sticky revision that can only be
 * read.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;

public interface IVersionedDataObject extends IDataObject {

    public String getRevision();

    public void setRevision(String revision);

    public SubterraURI getStickyId();

    public String getStickyRevision();
}
