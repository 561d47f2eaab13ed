package com.cydevia.subterra.base.data.identification;

import com.cydevia.subterra.base.SubterraURI;

/**
 * provides lookup facility for ids implementing interfaces
 * {@link com.cydevia.subterra.base.data.identification.IObjectId},
 * {@link IContextId}, {@link ILocalId} or {@link SubterraURI}.
 */
public interface IObjectResolver {

    /**
     * gets IObjectId for SubterraURI
     * @param id SubterraURI
     * @return IObjectId
     */
    IObjectId getObjectIdForSubterraURI(SubterraURI id);

    /**
     * gets SubterraURI for IContextId and ILocalId
     * @param contextId IContextId
     * @param localId ILocalId
     * @return SubterraURI
     */
    SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId);

    /**
     * gets SubterraURI for IObjectId
     * @param objectId IObjectId
     * @return SubterraURI
     */
    SubterraURI getSubterraURIForObjectId(IObjectId objectId);

    /**
     * gets SubterraURI for IObjectId in specified context
     * @param objectId IObjectId with unknown context id
     * @param contextId ContextId
     * @return SubterraURI for IObjectId with specified context
     */
    @Deprecated
    SubterraURI getSubterraURIForObjectId(IObjectId objectId, IContextId contextId);

    /**
     * gets SubterraURI for DataPrototype's name
     * @param name name
     * @return SubterraURI
     */
    SubterraURI getSubterraURIForDataPrototypeName(String name);

    /**
     * gets DataPrototype's name for SubterraURI
     * @param id SubterraURI
     * @return DataPrototype's name
     */
    String getDataPrototypeNameForSubterraURI(SubterraURI id);

}
