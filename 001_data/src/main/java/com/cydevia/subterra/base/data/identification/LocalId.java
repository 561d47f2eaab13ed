package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;

/**
 * <p>
 * A unique object identifier for objects within a CydeviaContext. A unique object id in combination
 * with a CydeviaContext forms a unique object id that is valid across all Cydevia installations. Since
 * the CydeviaContext is not part of the LocalId an object can be moved between different 
 * CydeviaContexts without changing the object id.
 * 
 * @see CydeviaContext
 * @see ContextId
 */
public final class LocalId
implements ILocalId, Serializable {

    /**
     * Supplies the prototype name when parsing a prototype-less string. parentLevel is 0 for the
     * outermost id and rises by one for each nested container.
     */
    public static interface IPrototypeResolver {
        
        public String getPrototype(ILocalId containerId, String objectName, int parentLevel);
        
    }
    
    private static final long serialVersionUID = 5302690008645773764L;

    private final String prototypeName;

    private final ILocalId containerId;
    
    private final String objectName;

    private final String revision;

    /**
     * prototypeName and objectName are required. Container and revision may be null, meaning
     * absent. All fields are final, so every "set" or "remove" method returns a new instance.
     */
    private LocalId(String prototypeName, ILocalId containerId, String objectName, String revision) {
        if (prototypeName == null) {
            throw new IllegalArgumentException("prototypeName is null");
        }
        if (objectName == null) {
            throw new IllegalArgumentException("objectName is null");
        }
        this.prototypeName = prototypeName;
        this.containerId = containerId;
        this.objectName = objectName;
        this.revision = revision;
    }

    private static ILocalId getLocalIdInternal(String prototypeName, ILocalId containerId, String objectName,
            String revision) {
        return new LocalId(prototypeName, containerId, objectName, revision);
    }

    /**
     * Get a LocalId with container ID and revision.
     * @param prototypeName the prototype name
     * @param containerId the ID of the container of the new LocalId
     * @param objectName the object name
     * @param revision the object revision
     * @return the LocalId
     */
    public static ILocalId getLocalIdWithContainerAndRevision(String prototypeName, ILocalId containerId,
            String objectName, String revision) {
        if (containerId == null) {
            throw new IllegalArgumentException("containerId is null");
        }
        if (revision == null) {
            throw new IllegalArgumentException("revision is null");
        }
        return getLocalIdInternal(prototypeName, containerId, objectName, revision);
    }

    /**
     * Get a LocalId with container ID.
     * @param prototypeName the prototype name
     * @param containerId the ID of the container of the new LocalId
     * @param objectName the object name
     * @return the LocalId
     */
    public static ILocalId getLocalIdWithContainer(String prototypeName, ILocalId containerId,
            String objectName) {
        if (containerId == null) {
            throw new IllegalArgumentException("containerId is null");
        }
        return getLocalIdInternal(prototypeName, containerId, objectName, null);
    }

    /**
     * Get a LocalId with revision.
     * @param prototypeName the prototype name
     * @param objectName the object name
     * @param revision the object revision
     * @return the LocalId
     */
    public static ILocalId getLocalIdWithRevision(String prototypeName, String objectName, String revision) {
        if (revision == null) {
            throw new IllegalArgumentException("revision is null");
        }
        return getLocalIdInternal(prototypeName, null, objectName, revision);
    }

    /**
     * Get a LocalId.
     * @param prototypeName the prototype name
     * @param objectName the object name
     * @return the LocalId
     */
    public static ILocalId getLocalId(String prototypeName, String objectName) {
        return getLocalIdInternal(prototypeName, null, objectName, null);
    }

    /**
     * Parses the escaping form: {prototype}container#object%revision. The prototype part is absent
     * when prototypeLess is set. The container is itself a full normalized id and is parsed
     * recursively.
     */
    private static ILocalId getLocalIdFromStringInternal(String normId, boolean prototypeLess, IPrototypeResolver resolver, int parentLevel) {
        if (normId == null) {
            throw new IllegalArgumentException("normId is null");
        }
        // Strings with no escape character, or any string when escaping is off, use the
        // index-based parser below.
        if (!ObjectId.ESCAPE_IDS || (normId.indexOf(ObjectId.ESCAPE_CHAR) < 0)) {
            return getLocalIdFromStringInternalOld(normId, prototypeLess, resolver, parentLevel);
        }
        if (normId.length() == 0) {
            throw new IllegalArgumentException("normId is empty");
        }
        StringBuilder id = new StringBuilder(normId);
        if (prototypeLess) {
            if (resolver == null) {
                throw new IllegalArgumentException("resolver is null");
            }
        } else {
            if (id.charAt(0) != '{') {
                throw new IllegalArgumentException("normId is invalid: " + normId);
            }
            id.deleteCharAt(0);
        }
        String prototypeName = null;
        ILocalId containerId = null;
        String objectName = null;
        String revision = null;
        if (!prototypeLess) {
            // A null result means the closing '}' was not found, so the string is rejected.
            prototypeName = ObjectId.ESCAPER.readUpToChar(id, '}', true);
            if (prototypeName == null) {
                throw new IllegalArgumentException("normId is invalid: " + normId);
            }
        }
        String containerIdStr = ObjectId.ESCAPER.readUpToChar(id, '#', false);
        // Nested containers bring their own '#'s: the container runs up to the last unescaped '#'.
        for (String more; containerIdStr != null && (more = ObjectId.ESCAPER.readUpToChar(id, '#', false)) != null; ) {
            containerIdStr = containerIdStr + '#' + more;
        }
        if (containerIdStr != null) {
            try {
                // The container string is passed on as read and parsed one level deeper. Its
                // failure is rethrown with the whole input in the message and the inner error as
                // the cause.
                containerId = getLocalIdFromStringInternal(containerIdStr, prototypeLess, resolver, parentLevel + 1);
            } catch (IllegalArgumentException e) {
                throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + normId).initCause(e);
            }
        }
        objectName = ObjectId.ESCAPER.readUpToCharOrEnd(id, '%', true);
        revision = ObjectId.ESCAPER.unescape(id.toString());
        // blank parts count as missing
        if ((prototypeName != null) && (prototypeName.trim().length() == 0)) {
            prototypeName = null;
        }
        if ((objectName != null) && (objectName.trim().length() == 0)) {
            objectName = null;
        }
        if ((revision != null) && (revision.trim().length() == 0)) {
            revision = null;
        }
        // In prototype-less mode prototypeName is never read from the string, so the resolver is
        // always asked. If it returns null, the id is rejected as invalid.
        if (prototypeLess && (prototypeName == null)) {
            prototypeName = resolver.getPrototype(containerId, objectName, parentLevel);
        }
        try {
            return getLocalIdInternal(prototypeName, containerId, objectName, revision);
        } catch (IllegalArgumentException e) {
            throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + normId).initCause(e);
        }
    }

    private static ILocalId getLocalIdFromStringInternalOld(String normId, boolean prototypeLess, IPrototypeResolver resolver, int parentLevel) {
        if (normId == null) {
            throw new IllegalArgumentException("normId is null");
        }
        if (normId.length() == 0) {
            throw new IllegalArgumentException("normId is empty");
        }
        String origNormId = normId;
        if (prototypeLess) {
            if (resolver == null) {
                throw new IllegalArgumentException("resolver is null");
            }
        } else {
            if (normId.charAt(0) != '{') {
                throw new IllegalArgumentException("normId is invalid: " + origNormId);
            }
            normId = normId.substring(1);
        }
        String prototypeName = null;
        ILocalId containerId = null;
        String objectName = null;
        String revision = null;
        if (!prototypeLess) {
            int prototypePos = normId.indexOf("}");
            if (prototypePos < 0) {
                throw new IllegalArgumentException("normId is invalid: " + origNormId);
            }
            prototypeName = normId.substring(0, prototypePos);
            normId = normId.substring(prototypePos + 1);
        }
        // The revision is split at the last '%' after the last '#' before the container is split at
        // the last '#'. That leaves nested '#'s and revisions inside the container string. For
        // example, "{P}{C}c#o%5" gives revision "5", container "{C}c" and object "o".
        int revisionPos = normId.lastIndexOf("%");
        if (revisionPos > normId.lastIndexOf("#")) {
            revision = normId.substring(revisionPos + 1);
            normId = normId.substring(0, revisionPos);
        }
        int containerPos = normId.lastIndexOf("#");
        if (containerPos > -1) {
            String containerIdStr = normId.substring(0, containerPos);
            normId = normId.substring(containerPos + 1);
            try {
                // The container is parsed recursively with parentLevel + 1, so the resolver can
                // tell nesting depth.
                containerId = getLocalIdFromStringInternal(containerIdStr, prototypeLess, resolver, parentLevel + 1);
            } catch (IllegalArgumentException e) {
                throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + origNormId).initCause(e);
            }
        }
        objectName = normId;
        // blank parts count as missing
        if ((prototypeName != null) && (prototypeName.trim().length() == 0)) {
            prototypeName = null;
        }
        if ((objectName != null) && (objectName.trim().length() == 0)) {
            objectName = null;
        }
        if ((revision != null) && (revision.trim().length() == 0)) {
            revision = null;
        }
        if (prototypeLess && (prototypeName == null)) {
            prototypeName = resolver.getPrototype(containerId, objectName, parentLevel);
        }
        try {
            return getLocalIdInternal(prototypeName, containerId, objectName, revision);
        } catch (IllegalArgumentException e) {
            throw (IllegalArgumentException) new IllegalArgumentException("normId is invalid: " + origNormId).initCause(e);
        }
    }

    /**
     * Get a LocalId from a String that was previously generated by {@link #toNormalizedString()}.
     * 
     * @param normId
     *            the normalized String representation of the LocalId
     * @return the LocalId represented by <code>normId</code>
     *            
     * @see #toNormalizedString()
     */
    public static ILocalId getLocalIdFromString(String normId) {
        return getLocalIdFromStringInternal(normId, false, null, 0);
    }

    /**
     * Get a LocalId from a String that was previously generated by {@link #toPrototypeLessNormalizedString()}.
     * 
     * @param normId
     *            the prototype-less normalized String representation of the LocalId
     * @param resolver
     *            the resolver for finding prototype names
     * @return the LocalId represented by <code>normId</code>
     *            
     * @see #toPrototypeLessNormalizedString()
     * @see IPrototypeResolver
     */
    public static ILocalId getLocalIdFromPrototypeLessString(String normId, IPrototypeResolver resolver) {
        return getLocalIdFromStringInternal(normId, true, resolver, 0);
    }

    @Override
    public String getPrototypeName() {
        return prototypeName;
    }

    @Override
    public ILocalId getContainerId() {
        return containerId;
    }
    
    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    /**
     * Returns the same instance when there is nothing to remove.
     */
    @Override
    public ILocalId removeRevision() {
        if (getRevision() == null) {
            return this;
        }
        return getLocalIdInternal(prototypeName, containerId, objectName, null);
    }

    @Override
    public ILocalId setRevision(String revision) {
        // No null check here, so passing null yields the revision-less id.
        return getLocalIdInternal(prototypeName, containerId, objectName, revision);
    }

    /**
     * Builds the inverse of the parsers. Names are escaped, but the container string is appended
     * as its own normalized form without escaping it again. For example, prototype "P", container
     * "{C}c", object "o" and revision "5" give "{P}{C}c#o%5".
     */
    private String toNormalizedStringInternal(boolean prototypeLess) {
        StringBuffer buf = new StringBuffer();
        if (!prototypeLess) {
            buf.append('{');
            buf.append(ObjectId.ESCAPER.escape(prototypeName));
            buf.append('}');
        }
        if (containerId != null) {
            if (prototypeLess) {
                buf.append(containerId.toPrototypeLessNormalizedString());
            } else {
                buf.append(containerId.toNormalizedString());
            }
            buf.append('#');
        }
        buf.append(ObjectId.ESCAPER.escape(objectName));
        if (revision != null) {
            buf.append('%');
            buf.append(ObjectId.ESCAPER.escape(revision));
        }
        return buf.toString();
    }
    
    @Override
    public String toNormalizedString() {
        return toNormalizedStringInternal(false);
    }

    @Override
    public String toPrototypeLessNormalizedString() {
        return toNormalizedStringInternal(true);
    }

    /**
     * Only LocalId instances can be equal. A null container or revision matches only null on the
     * other side.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocalId) {
            LocalId other = (LocalId) obj;
            if (!prototypeName.equals(other.prototypeName)) {
                return false;
            }
            if ((containerId == null) && (other.containerId != null)) {
                return false;
            }
            if ((containerId != null) && !containerId.equals(other.containerId)) {
                return false;
            }
            if (!objectName.equals(other.objectName)) {
                return false;
            }
            if ((revision == null) && (other.revision != null)) {
                return false;
            }
            if ((revision != null) && !revision.equals(other.revision)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the same fields that equals compares, skipping nulls, so equal ids hash alike.
        int hash = 0;
        hash += prototypeName.hashCode();
        if (containerId != null) {
            hash += containerId.hashCode();
        }
        hash += objectName.hashCode();
        if (revision != null) {
            hash += revision.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("LocalId[");
        buf.append("prototype ");
        buf.append(prototypeName);
        buf.append(", ");
        if (containerId != null) {
            buf.append("{ container id ");
            buf.append(containerId);
            buf.append("}, ");
        }
        buf.append("object ");
        buf.append(objectName);
        if (revision != null) {
            buf.append(", revision ");
            buf.append(revision);
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    public boolean isTemporary() {
        if (objectName.charAt(0) == '*') {
            return true;
        }
        return false;
    }

    @Override
    public ILocalId setObjectName(String objectName) {
        if (objectName == null) {
            throw new IllegalArgumentException("objectName is null");
        }
        return getLocalIdInternal(prototypeName, containerId, objectName, revision);
    }

}
