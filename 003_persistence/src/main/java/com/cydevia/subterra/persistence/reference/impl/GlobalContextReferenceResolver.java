package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.persistence.IPersistenceEngine;

/**
 * A resolver for objects that reside inside a global context %GlobalContext%.
 * 
 */
public class GlobalContextReferenceResolver extends AbstractReferenceResolver
{

  /**
   * Creates a new {@link GlobalContextReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param protoName
   *          the data prototype of the resolved object
   */
  public GlobalContextReferenceResolver(IPersistenceEngine engine, String protoName)
  {
    super(engine, protoName);
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver#modifyObjectIdForSerialization(com.cydevia.subterra.base.data.identification.IObjectId, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  protected IObjectId modifyObjectIdForSerialization(IObjectId objId, IContextId contextId)
  {
    // The context is dropped when reading restores it as the global context of the referrer's
    // cluster. Otherwise, for example for another cluster, the full id is kept.
    return removeContextIdIfRestored(objId, contextId);
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver#modifyObjectIdAfterDeserialization(com.cydevia.subterra.base.data.identification.IObjectId, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  protected IObjectId modifyObjectIdAfterDeserialization(IObjectId deserializedObjId, IContextId referralContextId)
  {
    if (deserializedObjId.getContextId() == null)
    {
      // Without a referrer cluster, the plain global context is used. With one, it is the global
      // context of that cluster.
      IContextId globalId = ContextId.getGlobalContextId();
      String cluster = referralContextId.getClusterName();
      if (cluster != null)
      {
        globalId = ContextId.getGlobalContextId(cluster);
      }
      return deserializedObjId.setContextId(globalId);

    }
    // An id that already carries a context is used unchanged.
    return deserializedObjId;
  }
}
