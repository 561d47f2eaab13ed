/*
 * Shortens references between objects in contexts and restores them on reading, relative to the
 * referring object's context. Serializing drops the whole context when it equals the referrer's,
 * drops only the cluster name when both share a cluster, and otherwise keeps the full id.
 * Deserializing reverses this by filling a missing context from the referrer and a missing cluster
 * from the referrer's cluster.
 */
package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.persistence.IPersistenceEngine;

/**
 * A resolver for objects that reside inside a %context%
 * 
 */
public class ContextReferenceResolver extends AbstractReferenceResolver
{
  /**
   * Creates a new {@link ContextReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param protoName
   *          the data prototype of the resolved object
   */
  public ContextReferenceResolver(IPersistenceEngine engine, String protoName)
  {
    super(engine, protoName);
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver#modifyObjectIdForSerialization(com.cydevia.subterra.base.data.identification.IObjectId, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  protected IObjectId modifyObjectIdForSerialization(IObjectId objId, IContextId refContextId)
  {
    IContextId contextId = objId.getContextId();
    // When the context is the referrer's own, none of it is stored, and reading fills it back in
    // from the referrer.
    if (refContextId.equals(contextId))
    {
      return objId.removeContextId();
    }
    else
    {
      String cluster = refContextId.getClusterName();
      // A null referrer cluster never matches, so a referrer outside any cluster gets the full id
      // unless the contexts are equal.
      if (cluster != null && cluster.equals(contextId.getClusterName()))
      {
        return objId.setContextId(contextId.removeClusterName());
      }
    }
    return objId;
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver#modifyObjectIdAfterDeserialization(com.cydevia.subterra.base.data.identification.IObjectId, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  protected IObjectId modifyObjectIdAfterDeserialization(IObjectId deserializedObjId, IContextId referralContextId)
  {
    IContextId contextId = deserializedObjId.getContextId();
    // An id stored without a context was written from the same context as its referrer.
    if (contextId == null)
    {
      return deserializedObjId.setContextId(referralContextId);
    }
    String cluster = referralContextId.getClusterName();
    // A context read without a cluster takes the referrer's cluster, undoing the cluster removal
    // done on serialization.
    if (cluster != null && contextId.getClusterName() == null)
    {
      return deserializedObjId.setContextId(contextId.setClusterName(cluster));
    }
    return deserializedObjId;
  }
}
