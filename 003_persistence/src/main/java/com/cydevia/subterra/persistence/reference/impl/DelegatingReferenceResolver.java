/*
 * Picks a reference resolver by data prototype name and passes each call to it, falling back to
 * the plain URI string when no resolver is registered. The constructor fills a name-to-resolver
 * map with fixed entries and then adds the caller's extras. Serializing chooses by the prototype
 * of the referenced object, and deserializing by the prototype that the given prototype URI names.
 * Both lookups go through the engine's object resolver, and both public methods reject null
 * arguments with IllegalArgumentException before any lookup.
 */
package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * A resolver to delegate to appropriate resolver for the resolving kind.
 * 
 */
public class DelegatingReferenceResolver implements IReferenceResolver
{
  private static final Logger  log   = Logger.getLogger(DelegatingReferenceResolver.class);
  /**
   * This is read once when the class loads, so a later change of the log level does not switch
   * debug output on or off here.
   */
  private static final boolean debug = log.isDebugEnabled();

  private final IPersistenceEngine engine;

  /**
   * Creates a new {@link DelegatingReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   */
  public DelegatingReferenceResolver(IPersistenceEngine engine)
  {
    // With no extras, only the built-in resolvers are registered.
    this(engine, null);
  }

  /**
   * Creates a new {@link DelegatingReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param extraResolvers
   *          additional resolvers by prototype name, may be null
   */
  public DelegatingReferenceResolver(IPersistenceEngine engine,
      Map<String, ? extends IReferenceResolver> extraResolvers)
  {
    super();
    if (engine == null)
    {
      throw new IllegalArgumentException("engine is null");
    }
    this.engine = engine;
    // The resolvers map already exists here because field initializers run before the constructor
    // body, even though the field is declared further down.
    this.resolvers.put("Project", new ProjectContextReferenceResolver(engine, "Project"));
    this.resolvers.put("User", new GlobalContextReferenceResolver(engine, "User"));
    this.resolvers.put("Role", new GlobalContextReferenceResolver(engine, "Role"));
    this.resolvers.put("Revision", new GlobalContextReferenceResolver(engine, "Revision"));
    // Container resolvers map parent level 0 to the object's own prototype and levels 1 and 2 to
    // the container prototypes given. With a single container both levels use it, so here levels 1
    // and 2 both yield WorkItem.
    this.resolvers.put("Comment", new ContainerReferenceResolver(engine, "Comment", "WorkItem"));
    this.resolvers.put("Attachment", new ContainerReferenceResolver(engine, "Attachment", "WorkItem"));
    this.resolvers.put("Baseline", new ContextReferenceResolver(engine, "Baseline"));
    this.resolvers.put("Category", new ContextReferenceResolver(engine, "Category"));
    this.resolvers.put("WorkItem", new ContextReferenceResolver(engine, "WorkItem"));
    this.resolvers.put("TestRun", new ContextReferenceResolver(engine, "TestRun"));
    this.resolvers.put("TestRunAttachment", new ContainerReferenceResolver(engine, "TestRunAttachment", "TestRun"));
    this.resolvers.put("TestRunComment", new ContainerReferenceResolver(engine, "TestRunComment", "TestRun"));
    this.resolvers.put("Plan", new ContextReferenceResolver(engine, "Plan"));
    this.resolvers.put("Module", new ContainerReferenceResolver(engine, "Module", "moduleFolder"));
    // Three levels: a module comment, its Module, and that module's moduleFolder.
    this.resolvers.put("ModuleComment", new ContainerReferenceResolver(engine, "ModuleComment", "Module", "moduleFolder"));
    this.resolvers.put("ModuleAttachment", new ContainerReferenceResolver(engine, "ModuleAttachment", "Module", "moduleFolder"));
    this.resolvers.put("BuildArtifact", new ContextReferenceResolver(engine, "BuildArtifact"));
    if (extraResolvers != null)
    {
      // putAll replaces built-in entries with the same name, so an extra keyed "WorkItem"
      // overrides the built-in WorkItem resolver.
      this.resolvers.putAll(extraResolvers);
    }
  }

  /**
   * Raw map from prototype name to resolver, whose values are cast on read. Only the constructor
   * writes to it.
   */
  private Map resolvers = new HashMap();

  /**
   * Gets optional reference resolver for passed prototype name.
   *
   * @param protoName prototype name
   * @return reference resolver
   */
  private IReferenceResolver getReferenceResolverForProtoName(String protoName)
  {
    if (debug)
    {
      log.debug("getReferenceResolverForProtoName: protoName=" + protoName);
    }
    if (protoName == null)
    {
      throw new IllegalArgumentException("protoName is null");
    }

    // The containsKey check and the get run under the map's lock, so both see the same state.
    synchronized (resolvers)
    {
      if (resolvers.containsKey(protoName))
      {
        IReferenceResolver refRes = (IReferenceResolver)resolvers.get(protoName);
        if (debug)
        {
          log.debug("getReferenceResolverForProtoName: from cache: refRes=" + refRes);
        }
        return refRes;
      }
    }

    if (debug)
    {
      log.debug("getReferenceResolverForProtoName: not found");
    }
    // Null means no resolver exists for this name, and both public methods then fall back to the
    // raw URI string.
    return null;
  }

  /**
   * Gets optional reference resolver for referenced data prototype object.
   * 
   * @param protoURI
   *          the data prototype %object% URI
   * @return reference resolver
   */
  private IReferenceResolver getReferenceResolverForProtoURI(SubterraURI protoURI)
  {
    if (protoURI == null)
    {
      throw new IllegalArgumentException("protoURI is null");
    }

    // we should know the referenced object prototype
    String name = engine.getObjectResolver().getDataPrototypeNameForSubterraURI(protoURI);
    // A null name from the object resolver makes the lookup throw IllegalArgumentException.
    return getReferenceResolverForProtoName(name);
  }

  /**
   * Gets optional reference resolver for referenced object.
   * 
   * @param objURI
   *          the referenced URI
   * @return reference resolver
   */
  private IReferenceResolver getReferenceResolverForObjectURI(SubterraURI objURI)
  {
    if (objURI == null)
    {
      throw new IllegalArgumentException("objURI is null");
    }

    // we should know the referenced object prototype
    IObjectId objId = engine.getObjectResolver().getObjectIdForSubterraURI(objURI);
    // The prototype is taken from the local id of the referenced object's id, not from the URI
    // text.
    return getReferenceResolverForProtoName(objId.getLocalId().getPrototypeName());
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.IReferenceResolver#serializeReference(com.cydevia.subterra.base.SubterraURI, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  public String serializeReference(SubterraURI uri, IContextId contextId) throws ParseException
  {
    String ref;

    if (debug)
    {
      log.debug("serializeReference: uri=" + uri + ", contextId=" + contextId);
    }

    if (uri == null)
    {
      throw new IllegalArgumentException("uri is null");
    }

    if (contextId == null)
    {
      throw new IllegalArgumentException("contextId is null");
    }

    // For example, a URI naming a WorkItem goes to the WorkItem context resolver, which drops the
    // context when it equals contextId.
    IReferenceResolver refRes = getReferenceResolverForObjectURI(uri);
    if (refRes != null)
    {
      ref = refRes.serializeReference(uri, contextId);
    }
    else
    {
      // The full URI string is what deserializeReference parses back when no resolver is found.
      ref = uri.toString();
    }

    if (debug)
    {
      log.debug("serializeReference: ref=" + ref);
    }

    return ref;
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.IReferenceResolver#deserializeReference(java.lang.String, com.cydevia.subterra.base.SubterraURI, com.cydevia.subterra.base.data.identification.IContextId)
   */
  @Override
  public SubterraURI deserializeReference(String ref, SubterraURI protoId, IContextId contextId) throws ParseException
  {
    SubterraURI uri;

    if (debug)
    {
      log.debug("deserializeReference: ref=" + ref + ", protoId=" + protoId + ", contextId=" + contextId);
    }

    if (ref == null)
    {
      throw new IllegalArgumentException("ref is null");
    }

    if (protoId == null)
    {
      throw new IllegalArgumentException("protoId is null");
    }

    if (contextId == null)
    {
      throw new IllegalArgumentException("contextId is null");
    }

    // The resolver is chosen from protoId alone, so ref reads back correctly only if it was
    // written by the resolver for that same prototype.
    IReferenceResolver refRes = getReferenceResolverForProtoURI(protoId);
    if (refRes != null)
    {
      uri = refRes.deserializeReference(ref, protoId, contextId);
    }
    else
    {
      try
      {
        // This fallback mirrors serializeReference, which stores uri.toString() when it has no
        // resolver.
        uri = SubterraURI.getSubterraURI(ref);
      }
      catch (URISyntaxException e)
      {
        // URI syntax errors become a ParseException that carries the reference, the prototype and
        // the context.
        throw new ParseException("Unable to deserialize reference " + ref + " (prototype " + protoId + ", context " + contextId + ")", e);
      }
    }

    if (debug)
    {
      log.debug("deserializeReference: uri=" + uri);
    }

    return uri;
  }
}
