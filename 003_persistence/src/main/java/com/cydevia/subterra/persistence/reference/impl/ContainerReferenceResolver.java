package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.persistence.IPersistenceEngine;

/**
 * An reference resolver for objects that reside in container object.
 * 
 */
public class ContainerReferenceResolver extends ContextReferenceResolver
{
  private final LocalId.IPrototypeResolver resolver;

  /**
   * Creates a new {@link ContainerReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param protoName
   *          the data prototype of the resolved object
   * @param containerProto
   *          the prototype of the container object
   */
  public ContainerReferenceResolver(IPersistenceEngine engine, String protoName, String containerProto)
  {
    // With only one container prototype given, the grand container level reuses the container
    // prototype.
    this(engine, protoName, containerProto, containerProto);
  }

  /**
   * Creates a new {@link ContainerReferenceResolver}.
   * 
   * @param engine
   *          the storage to resolve objects and prototypes
   * @param protoName
   *          the data prototype of the resolved object
   * @param containerProto
   *          the prototype of the container object
   * @param grandContainerProto
   *          the prototype of the grand container object
   */
  public ContainerReferenceResolver(final IPersistenceEngine engine, final String protoName, String containerProto,
      final String grandContainerProto)
  {
    super(engine, protoName);
    // The array is indexed by parent level: 0 is the object itself, 1 its container, 2 the grand
    // container. For example, "ModuleComment", "Module", "moduleFolder".
    final String[] protos = new String[] { getProtoName(), containerProto, grandContainerProto };
    // Built once and returned on every call, unlike the base class, which creates a new resolver
    // each time.
    this.resolver = new LocalId.IPrototypeResolver()
    {
      @Override
      public String getPrototype(ILocalId containerId, String objectName, int parentLevel)
      {
        // A level below 0 or above 2 falls back to the object's own prototype instead of throwing.
        if (parentLevel < 0 || parentLevel >= protos.length)
        {
          parentLevel = 0;
        }
        return protos[parentLevel];
      }
    };
  }

  /*
   * @see com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver#getPrototypeResolver()
   */
  @Override
  protected LocalId.IPrototypeResolver getPrototypeResolver()
  {
    return resolver;
  }

}
