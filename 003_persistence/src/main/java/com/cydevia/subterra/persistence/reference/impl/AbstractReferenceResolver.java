package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

/**
 * An abstract base class for reference resolvers.
 * 
 */
public abstract class AbstractReferenceResolver implements IReferenceResolver
{
  private final IPersistenceEngine engine;
  private final String             protoName;

  /**
   * Creates a new {@link AbstractReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param protoName
   *          the data prototype name of the resolved object
   */
  public AbstractReferenceResolver(IPersistenceEngine engine, String protoName)
  {
    // Both arguments are required at construction, so every resolution can use them without
    // checks.
    if (engine == null)
    {
      throw new IllegalArgumentException("engine is null");
    }
    if (protoName == null)
    {
      throw new IllegalArgumentException("protoName is null");
    }
    this.engine = engine;
    this.protoName = protoName;
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.IReferenceResolver#serializeReference(com.cydevia.subterra.base.SubterraURI,
   * com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  public String serializeReference(SubterraURI uri, IContextId refContextId) throws ParseException
  {
    try
    {
      // Only IllegalArgumentException, from lookup or id conversion, becomes ParseException. Other
      // runtime exceptions pass through unchanged.
      IObjectId objId = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
      // The subclass strips whatever context the referring side can restore on read. The string
      // drops prototypes, so getPrototypeResolver must be able to supply them again.
      objId = modifyObjectIdForSerialization(objId, refContextId);
      return objId.toPrototypeLessNormalizedString();
    }
    catch (IllegalArgumentException e)
    {
      throw new ParseException("Unable to serialize reference " + uri, e);
    }
  }

  /**
   * Converts <code>objId</code> to serializable form for storing in
   * referring object with <code>refContextId</code> context id.
   *
   * @param objId
   *          the referred object id
   * @param refContextId
   *          the context id of referring object
   * @return the serializable object id
   */
  protected abstract IObjectId modifyObjectIdForSerialization(IObjectId objId, IContextId refContextId);

  /**
   * The id without its context where {@link #modifyObjectIdAfterDeserialization} restores that
   * context for the referrer, otherwise the full id.
   */
  protected IObjectId removeContextIdIfRestored(IObjectId objId, IContextId refContextId)
  {
    IObjectId stored = objId.removeContextId();
    if (objId.equals(modifyObjectIdAfterDeserialization(stored, refContextId)))
    {
      return stored;
    }
    return objId;
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.IReferenceResolver#deserializeReference(java.lang.String, com.cydevia.subterra.base.SubterraURI, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  public SubterraURI deserializeReference(String ref, SubterraURI refDataURI, IContextId refContextId)
      throws ParseException
  {
    try
    {
      // The prototype resolver fills in the prototypes left out of the string. This must mirror
      // what serializeReference dropped, or the id resolves to a different object.
      IObjectId objId = ObjectId.getObjectIdFromPrototypeLessString(ref, getPrototypeResolver());
      objId = modifyObjectIdAfterDeserialization(objId, refContextId);
      return engine.getObjectResolver().getSubterraURIForObjectId(objId);
    }
    catch (IllegalArgumentException e)
    {
      // Includes the referring prototype and context, because the same string can resolve
      // differently under another context.
      throw new ParseException("Unable to deserialize reference " + ref + " (prototype " + refDataURI + ", context " + refContextId + ")", e);
    }
  }

  /**
   * Converts deserialized <code>objId</code> to correct form to
   * resolve actual object using <code>refContextId</code> context id of
   * referring object.
   *
   * @param objId
   *          the serialized object id
   * @param refContextId
   *          the context id of referring object
   * @return the object id to use for resolving referred object
   */
  protected abstract IObjectId modifyObjectIdAfterDeserialization(IObjectId objId, IContextId refContextId);

  /**
   * Returns a prototype resolver.
   * 
   * @return resolver
   */
  protected LocalId.IPrototypeResolver getPrototypeResolver()
  {
    // Ignores containerId, objectName and parentLevel, so every level of the id gets protoName.
    // Ids with container levels need an override. A new instance is made on each call.
    return new LocalId.IPrototypeResolver()
    {
      @Override
      public String getPrototype(ILocalId containerId, String objectName, int parentLevel)
      {
        return getProtoName();
      }
    };
  }

  /**
   * The current object resolver.
   * 
   * @return the engine
   */
  protected IPersistenceEngine getEngine()
  {
    return engine;
  }

  /**
   * The data prototype of the resolved object.
   * 
   * @return the data prototype name
   */
  protected String getProtoName()
  {
    return protoName;
  }
}
