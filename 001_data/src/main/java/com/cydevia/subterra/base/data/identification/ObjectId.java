package com.cydevia.subterra.base.data.identification;

import com.cydevia.core.util.CharEscaper;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * A unique object identifier for objects within a CydeviaContext or across
 * CydeviaContexts.
 * </p>
 * <p>
 * In order to access objects across CydeviaContexts a CydeviaContext ID is
 * needed. The CydeviaContext is not part of the LocalId an object can be moved
 * between different CydeviaContexts without changing the object identifier.
 * </p>
 * 
 * @see com.cydevia.subterra.base.data.identification.CydeviaContext
 * @see com.cydevia.subterra.base.data.identification.ContextId
 * @see com.cydevia.subterra.base.data.identification.LocalId
 * @see com.cydevia.subterra.base.data.identification.ILocalId
 */
public final class ObjectId
                implements IObjectId, Serializable {

  private static final long serialVersionUID = 796587741964766868L;

  /**
   * The character used to escape control characters like '$', '{', '}', '%'
   * and '/' in names.
   */
  static final char   ESCAPE_CHAR    = '\\';

  /**
   * The characters that must be escaped in objects names.
   */
  private static final char[] CONTROL_CHARS  = new char[] {
      '{',                                               // part of prototype
      '}',                                               // part of prototype
          '#',                                               // container id end
          '%',                                               // part of revision
          '$',                                               // part of context
          '/',
          '/',
          '/'
  };
  /**
   * Whether names of ObjectIDs get escaped.
   */
  static final boolean       ESCAPE_IDS     = Boolean.valueOf(System
                                                                .getProperty("com.cydevia.subterra.base.escapeIds",
                                                                                "true"))
                                                                .booleanValue();
  /**
   * Escaping on: names are escaped on output and the escape-aware parsers apply. Escaping off:
   * escape() returns names unchanged, and parsing always takes the index-based path.
   */
  static CharEscaper                ESCAPER        = null;
  static {                                                                              
    if (ESCAPE_IDS) {
      ESCAPER = new CharEscaper(ESCAPE_CHAR, CONTROL_CHARS);
    } else {
      ESCAPER = new CharEscaper(ESCAPE_CHAR, CONTROL_CHARS) {
        @Override
        public String escape(String input) {
          return input;
        }
      };
    }
  }

  private final IContextId contextId;

  private final ILocalId   localId;

  /**
   * Lazily cached normalized strings. They stay valid because contextId and localId are final.
   * Being transient, they are null after deserialization and rebuilt on first use.
   */
  private transient String  ns;

  private transient String  plns;

  /**
   * localId is mandatory. A null contextId means the id is context-less.
   */
  private ObjectId(IContextId contextId, ILocalId localId) {
    if (localId == null) {
      throw new IllegalArgumentException("localId is null");
    }
    this.contextId = contextId;
    this.localId = localId;
  }

  private static IObjectId getObjectIdInternal(IContextId contextId,
                                                  ILocalId localId) {
    return new ObjectId(contextId, localId);
  }

  /**
   * <p>
   * Get a new ObjectId.
   * </p>
   * <p>
   * The provided <code>localId</code> may not be part of the
   * CydeviaContext described by the provided ContextId
   * or any other CydeviaContext.
   * </p>
   * 
   * @param contextId
   *          the ContextId for the ObjectId
   * @param localId
   *          the LocalId for the ObjectId
   * @return a new ObjectId
   */
  public static IObjectId getCrossContextObjectId(IContextId contextId,
                                                                ILocalId localId) {
    // A cross-context id must carry a context. Use getContextLessObjectId when there is none.
    if (contextId == null) {
      throw new IllegalArgumentException("contextId is null");
    }
    return getObjectIdInternal(contextId, localId);
  }

  /**
   * Get a ObjectId with LocalId only.
   * 
   * @param localId
   *          the LocalId for the ObjectId
   * @return a new ObjectId
   */
  public static IObjectId getContextLessObjectId(ILocalId localId) {
    return getObjectIdInternal(null, localId);
  }

  /**
   * Format is context$local, where the context part and '$' are optional. The local part is handed
   * to LocalId, which applies the same escaped/unescaped split.
   */
  private static IObjectId getObjectIdFromStringInternal(String normId, boolean prototypeLess, LocalId.IPrototypeResolver resolver) {
    if (normId == null) {
      throw new IllegalArgumentException("normId is null");
    }
    if (!ESCAPE_IDS || (normId.indexOf(ESCAPE_CHAR) < 0)) {      
      return getObjectIdFromStringInternalOld(normId, prototypeLess, resolver);
    }    
    IContextId contextId = null;
    ILocalId localId = null;
    StringBuilder id = new StringBuilder(normId);
    String contextIdStr = ESCAPER.readUpToChar(id, '$', false);
    if (contextIdStr != null) {
      try {
        contextId = ContextId.getContextIdFromString(contextIdStr);
      } catch (IllegalArgumentException e) {
        // Context parse failures are rethrown with the full input in the message and the original
        // error as the cause.
        throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + normId).initCause(e);
      }
    }
    try {
      if (prototypeLess) {
        localId = LocalId.getLocalIdFromPrototypeLessString(id.toString(), resolver);      
      } else {
        localId = LocalId.getLocalIdFromString(id.toString());
      }
      return getObjectIdInternal(contextId, localId);    
    } catch (IllegalArgumentException e) {
      throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + normId).initCause(e);
    } 
  }
    
  private static IObjectId getObjectIdFromStringInternalOld(String normId, boolean prototypeLess, LocalId.IPrototypeResolver resolver) {
    if (normId == null) {
      throw new IllegalArgumentException("normId is null");
    }
    String origNormId = normId;
    IContextId contextId = null;
    ILocalId localId = null;
    // The split is at the first '$', so the context string cannot contain '$' while the local part
    // still may.
    int contextIdPos = normId.indexOf('$');
    if (contextIdPos > -1) {
      String contextIdStr = normId.substring(0, contextIdPos);
      normId = normId.substring(contextIdPos + 1);
      try {
        contextId = ContextId.getContextIdFromString(contextIdStr);
      } catch (IllegalArgumentException e) {
        throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + origNormId).initCause(e);
      }
    }
    try {
      if (prototypeLess) {
        localId = LocalId.getLocalIdFromPrototypeLessString(normId, resolver);      
      } else {
        localId = LocalId.getLocalIdFromString(normId);
      }
      return getObjectIdInternal(contextId, localId);    
    } catch (IllegalArgumentException e) {
      throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + origNormId).initCause(e);
    } 
  }

  /**
   * Get a ObjectId from a String that was previously generated by
   * {@link #toNormalizedString()}.
   * 
   * @param normId
   *          the normalized String representation of the ObjectId
   * @return the ObjectId represented by the <code>normId</code>
   * 
   * @see #toNormalizedString()
   */
  public static IObjectId getObjectIdFromString(String normId) {
    return getObjectIdFromStringInternal(normId, false, null);    
  }

  /**
   * Get a ObjectId from a String that was previously generated by
   * {@link #toPrototypeLessNormalizedString()}.
   * 
   * @param normId
   *          the prototype-less normalized String representation of the
   *          ObjectId
   * @param resolver
   *          the resolver for finding prototype names
   * @return the ObjectId represented by <code>normId</code>
   * 
   * @see #toPrototypeLessNormalizedString()
   * @see LocalId.IPrototypeResolver
   */
  public static IObjectId getObjectIdFromPrototypeLessString(String normId, LocalId.IPrototypeResolver resolver) {
    return getObjectIdFromStringInternal(normId, true, resolver);    
  }

  @Override
  public IContextId getContextId() {
    return contextId;
  }
  
  @Override
  public ILocalId getLocalId() {
    return localId;
  }

  @Override
  public IObjectId removeContextId() {
    return getContextLessObjectId(localId);
  }

  @Override
  @NotNull
  public IObjectId removeRevision() {
    // The branch keeps the id context-less when it was. getCrossContextObjectId would reject a
    // null context.
    if (getLocalId().getRevision() != null) {
      ILocalId newLocalId = localId.removeRevision();
      return contextId != null ? getCrossContextObjectId(contextId, newLocalId) :
          getContextLessObjectId(newLocalId);
    }
    return this;
  }

  @Override
  public IObjectId setContextId(IContextId contextId) {
    // A null contextId is rejected here. Use removeContextId to drop the context.
    return getCrossContextObjectId(contextId, localId);
  }

  @Override
  public String toNormalizedString() {
    if (ns == null) {
      if (contextId == null) {
        ns = localId.toNormalizedString();
      } else {
        // The context is written in front of the local id and separated by '$', matching the
        // first-'$' split in the parser.
        ns = contextId.toNormalizedString() + '$' + localId.toNormalizedString();
      }
    }
    return ns;
  }

  @Override
  public String toPrototypeLessNormalizedString() {
    if (plns == null) {
      if (contextId == null) {
        plns = localId.toPrototypeLessNormalizedString();
      } else {
        plns = contextId.toNormalizedString() + '$' + localId.toPrototypeLessNormalizedString();
      }
    }
    return plns;
  }

  @Override
  public boolean equals(Object obj) {
    // A null context matches only a null context. The local ids decide the rest.
    if (obj instanceof ObjectId) {
      ObjectId other = (ObjectId)obj;
      if ((contextId == null) && (other.contextId != null)) {
        return false;
      }
      if ((contextId != null) && !contextId.equals(other.contextId)) {
        return false;
      }
      return localId.equals(other.localId);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // A sum over the same parts as equals, so equal ids give equal hashes.
    int hash = 0;
    if (contextId != null) {
      hash += contextId.hashCode();
    }
    hash += localId.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("ObjectId[");
    if (contextId != null) {
      buf.append("context id ");
      buf.append(contextId);
      buf.append(", ");
    }
    buf.append("local id ");
    buf.append(localId);
    buf.append("]");
    return buf.toString();
  }

  @Override
  public IObjectId setLocalId(ILocalId localId) {
    // Keeps the current context, which may be null. A null localId is rejected by the constructor.
    return getObjectIdInternal(contextId, localId);
  }

}
