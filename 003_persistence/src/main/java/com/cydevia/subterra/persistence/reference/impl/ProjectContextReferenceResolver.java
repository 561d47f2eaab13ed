package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.persistence.IPersistenceEngine;

/**
 * A resolver for objects that reside inside a project context %ProjectContext%.
 * 
 */
public class ProjectContextReferenceResolver extends AbstractReferenceResolver
{
  /**
   * Creates a new {@link ProjectContextReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param protoName
   *          the data prototype of the resolved object
   */
  public ProjectContextReferenceResolver(IPersistenceEngine engine, String protoName)
  {
    super(engine, protoName);
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver#modifyObjectIdForSerialization(com.cydevia.subterra.base.data.identification.IObjectId, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  protected IObjectId modifyObjectIdForSerialization(IObjectId objId, IContextId contextId)
  {
    // Dropped when reading rebuilds the same project context from the object's own name and the
    // referrer's cluster. Otherwise, for example for another cluster, the full id is kept.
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
      // deserialized context id is null
      // use deserialized object name as project context id
      // use referral cluster name
      IContextId contextId = null;
      String cluster = referralContextId.getClusterName();
      if (cluster != null)
      {
        // The project object's name serves as its context id. For example, name "P1" with referrer
        // cluster "c" gives context ("c", "P1").
        contextId = ContextId.getContextIdFromClusterAndContext(cluster, deserializedObjId.getLocalId().getObjectName());
      }
      else
      {
        contextId = ContextId.getContextIdFromContext(deserializedObjId.getLocalId().getObjectName());
      }
      return deserializedObjId.setContextId(contextId);
    }
    // A stored context, for example one written by another resolver, is kept unchanged.
    return deserializedObjId;
  }
}
