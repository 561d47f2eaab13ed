/*
 * Adds a revision, stored under the "revision" key of the wrapped object, and derives
 * revision-pinned ("sticky") identifiers. To do this it converts the object's id to an IObjectId
 * through the resolver, works on its local id, and converts the result back to a SubterraURI.
 */
package com.cydevia.subterra.base.data.object.internal;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.IVersionedDataObject;

public class VersionedDataObjectWrapper extends AbstractDataObjectWrapper implements IVersionedDataObject {
	
	/**
	 * May be null; only the two sticky methods need it, and they throw IllegalStateException
	 * without it.
	 */
	private final IObjectResolver resolver;

	public VersionedDataObjectWrapper(IDataObject obj, IObjectResolver resolver) {
		super(obj);
		this.resolver = resolver;
	}

	public static final String KEY_REVISION = "revision";

	public String getRevision() {
		// Throws ClassCastException if something other than a String was stored under the revision
		// key.
		return (String) getValue(KEY_REVISION);
	}

	public void setRevision(String revision) {
		setValue(KEY_REVISION, revision);
	}
	
	/**
	 * With no stored revision, the revision is stripped from the local id; otherwise the stored
	 * revision replaces whatever revision the id carried.
	 */
	public SubterraURI getStickyId() {
		if (resolver == null) {
			throw new IllegalStateException("resolver is null");
		}
		IObjectId objId = resolver.getObjectIdForSubterraURI(getId());
		ILocalId localId = objId.getLocalId();
		String revision = getRevision();
		if (revision == null) {
			localId = localId.removeRevision();
		} else {
			localId = localId.setRevision(revision);
		}
		objId = objId.setLocalId(localId);
		return resolver.getSubterraURIForObjectId(objId);
	}
	
	/**
	 * Reads the revision from the object's id itself, not from the stored revision key, so the two
	 * can differ.
	 */
	public String getStickyRevision() {
		if (resolver == null) {
			throw new IllegalStateException("resolver is null");
		}
		IObjectId objId = resolver.getObjectIdForSubterraURI(getId());
		ILocalId localId = objId.getLocalId();
		return localId.getRevision();
	}

	public void removeExtendedKeys() {
		removeKey(KEY_REVISION);
	}


}
