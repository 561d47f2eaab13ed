package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;

/**
 * Utility class to handle objects representing a revision.
 *
 */
public final class RevisionMetaObjectHelper {
	private RevisionMetaObjectHelper() {
	}
	
	/**
	 * The associated prototype of a <code>RevisionMetaObject</code>.
	 */
    public static final String PROTO_REVISION_META_OBJECT = "RevisionMetaObject";

    /**
     * The name of the field holding the associated object.
     */
    public static final String OBJECT = "object";
    
    /**
     * The name of the field holding the revision name.
     */
    public static final String NAME = "name";
    
    /**
     * The name of the field holding a description of the revision.
     */
    public static final String DESCRIPTION = "description";
    
    /**
     * The name of the field holding the author of the revision.
     */
    public static final String AUTHOR = "author";
    
    /**
     * The name of the field holding the revision's date.
     */
    public static final String DATE = "date";    
    
    /**
     * Gets the identifier of the revision object for a given object identifier.
     *
     * @param objId Any object identifier with non <code>null</code> revision.
     * @return An identifier of a revision object for the given object.
     */
    public static IObjectId getRevisionMetaObjectIdForObjectId(IObjectId objId) {
        // Checked first, which also turns a null objId into an IllegalArgumentException through
        // isRevisionMetaObjectId.
        if (isRevisionMetaObjectId(objId)) {
            throw new IllegalArgumentException("object id " + objId + " is revision meta object id");
        }
        ILocalId localId = objId.getLocalId();
        String revision = localId.getRevision();
        // The revision is required because it becomes the revision of the meta object identifier.
        if (revision == null) {
            throw new IllegalArgumentException("object id " + objId + " has no revision");
        }
        // The container is the object's identifier without revision, and the revision is passed
        // separately (twice). For example, an object at revision "r5" maps to a meta object with
        // that revisionless container and revision "r5".
        localId = localId.removeRevision();
        ILocalId rmoLocalId = LocalId.getLocalIdWithContainerAndRevision(PROTO_REVISION_META_OBJECT, localId, revision, revision);

        IObjectId rmoId;
        // Keeps the context: cross-context when the object has one, context-less otherwise.
        // getObjectIdForRevisionMetaObjectId mirrors this choice.
        if (objId.getContextId() != null) {
            rmoId = ObjectId.getCrossContextObjectId(objId.getContextId(), rmoLocalId);
        } else {
            rmoId = ObjectId.getContextLessObjectId(rmoLocalId);
        }
        return rmoId;
    }

    /**
     * Gets the identifier of the revisions' object for a given revision object.
     *
     * @param rmoId An identifier of a revision object.
     * @return The object identifier of the given object.
     */
    public static IObjectId getObjectIdForRevisionMetaObjectId(IObjectId rmoId) {
        if (!isRevisionMetaObjectId(rmoId)) {
            throw new IllegalArgumentException("object id " + rmoId + " is not revision meta object id");
        }
        // Inverse of getRevisionMetaObjectIdForObjectId: the revisionless container gets the meta
        // object's revision back, so "r5" returns to the object at "r5".
        ILocalId localId = rmoId.getLocalId().getContainerId();
        String revision = rmoId.getLocalId().getRevision();
        localId = localId.setRevision(revision);

        IObjectId objId;
        if (rmoId.getContextId() != null) {
            objId = ObjectId.getCrossContextObjectId(rmoId.getContextId(), localId);
        } else {
            objId = ObjectId.getContextLessObjectId(localId);
        }
        return objId;
    }

    /**
     * Tests whether the given identifier is a revision object identifier.
     *
     * @param objId An identifier of some object.
     * @return <code>True</code> if the given identifiers prototype type is {@value #PROTO_REVISION_META_OBJECT}.
     */
    public static boolean isRevisionMetaObjectId(IObjectId objId) {
        // Null is rejected explicitly, so callers get IllegalArgumentException rather than a
        // failure on getLocalId().
        if (objId == null) {
            throw new IllegalArgumentException("objId is null");
        }
        return PROTO_REVISION_META_OBJECT.equals(objId.getLocalId().getPrototypeName());
    }

    /**
     * Creates the data object for the revision meta data and the corresponding revision object.
     *
     * @param engine The call context.
     * @param objId The object to create the revision meta data for.
     * @param meta The revision meta data for the new revision.
     * @return The new revision meta data object.
     */
    public static IDataObject createRevisionMetaObject(IPersistenceEngine engine, IObjectId objId, IRevisionMetaData meta) {
        if (engine == null) {
            throw new IllegalArgumentException("engine is null");
        }
        if (objId == null) {
            throw new IllegalArgumentException("objId is null");
        }
        if (meta == null) {
            throw new IllegalArgumentException("meta is null");
        }
        // The object's revision is replaced by the metadata name, so the revision name becomes the
        // revision of both identifiers built below.
        objId = ObjectId.getCrossContextObjectId(objId.getContextId(), objId.getLocalId().setRevision(meta.getName()));

        IObjectId rmoId = RevisionMetaObjectHelper.getRevisionMetaObjectIdForObjectId(objId);
        // Resolves to the prototype of PROTO_REVISION_META_OBJECT, since that is the prototype
        // name of rmoId.
        SubterraURI metaProtoId = engine.getObjectResolver().getSubterraURIForDataPrototypeName(rmoId.getLocalId().getPrototypeName());
        SubterraURI rmoURI = engine.getObjectResolver().getSubterraURIForObjectId(rmoId);
        SubterraURI uri = engine.getObjectResolver().getSubterraURIForObjectId(objId);

        // The engine is used only to resolve URIs. The data object is built and returned, not
        // stored here.
        IDataObject obj = new DataObject(rmoURI, metaProtoId);
        // The OBJECT field holds the URI of the object at the new revision, not of the meta
        // object.
        obj.setValue(OBJECT, uri.toURI());
        obj.setValue(NAME, meta.getName());
        obj.setValue(DESCRIPTION, meta.getDescription());
        obj.setValue(AUTHOR, meta.getAuthor());
        obj.setValue(DATE, meta.getDate());

        return obj;
    }

}
