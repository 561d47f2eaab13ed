package com.cydevia.subterra.base.data.identification;

import com.cydevia.subterra.base.SubterraURI;

/**
 * Default implementation of {@link IObjectResolver}. This class converts between
 * {@link com.cydevia.subterra.base.data.identification.IObjectId}s and
 * corresponding {@link SubterraURI}s and {@link DataPrototype} names and
 * {@link SubterraURI}s.
 * <p>
 * Passing in a {@link SubterraURI} which does not match the configured object id
 * or prototype specific prefix (by default {@link #DEFAULT_OBJECTID_SPECIFIC_PREFIX}
 * and {@link #DEFAULT_PROTOTYPE_SPECIFIC_PREFIX}) will cause an
 * {@link IllegalArgumentException}.
 * <p>
 * Clients which need subclasses or alternative implementations may alternatively
 * implement the interface {@link com.cydevia.subterra.base.data.identification.IObjectResolver}.
 */
public class DefaultObjectResolver implements IObjectResolver {

    /**
     * Contains "objects:"
     */
    public static final String DEFAULT_OBJECTID_SPECIFIC_PREFIX = "objects:";

    /**
     * Contains "prototype:"
     */
    public static final String DEFAULT_PROTOTYPE_SPECIFIC_PREFIX = "prototype:";

    private final SubterraURI objectIdBaseURI;

    private final String objectIdSpecificPrefix;

    private final SubterraURI prototypeBaseURI;

    private final String prototypeSpecificPrefix;

    /**
     * Creates a new resolver with the specified parameters.
     * @param objectIdBaseURI base {@link SubterraURI} in which objectIDs are
     *            localized
     * @param objectIdSpecificPrefix specific part prefix which identifies the
     *            part following as object ID
     * @param prototypeBaseURI base {@link SubterraURI} in which prototypes are
     *            localized
     * @param prototypeSpecificPrefix specific part prefix which identifies the
     *            part following as prototype name
     */
    public DefaultObjectResolver(SubterraURI objectIdBaseURI, String objectIdSpecificPrefix,
            SubterraURI prototypeBaseURI, String prototypeSpecificPrefix) {

        // All four arguments are required. An empty prefix is accepted, and then every
        // service-specific part matches it.
        if (objectIdBaseURI == null) {
            throw new IllegalArgumentException("objectIdBaseURI is null");
        }
        if (objectIdSpecificPrefix == null) {
            throw new IllegalArgumentException("objectIdSpecificPrefix is null");
        }
        if (prototypeBaseURI == null) {
            throw new IllegalArgumentException("prototypeBaseURI is null");
        }
        if (prototypeSpecificPrefix == null) {
            throw new IllegalArgumentException("prototypeSpecificPrefix is null");
        }

        this.objectIdBaseURI = objectIdBaseURI;
        this.objectIdSpecificPrefix = objectIdSpecificPrefix;
        this.prototypeBaseURI = prototypeBaseURI;
        this.prototypeSpecificPrefix = prototypeSpecificPrefix;
    }

    /**
     * Creates new resolver instance with specified basePrefixes and default
     * specific prefixes.
     * @param objectIdBaseURI base {@link SubterraURI} for objectIDs
     * @param prototypeBaseURI base {@link SubterraURI} for prototypes
     * @see #DefaultObjectResolver(SubterraURI, String, SubterraURI, String)
     */
    public DefaultObjectResolver(String objectIdBaseURI, String prototypeBaseURI) {
        // Both base URIs are built with a null second argument and then use the default specific
        // prefixes.
        this(SubterraURI.getSubterraURI(objectIdBaseURI, null), SubterraURI.getSubterraURI(prototypeBaseURI, null));
    }

    /**
     * Creates new resolver instance with specified basePrefixes and default
     * specific prefixes.
     * @param objectIdBaseURI base {@link SubterraURI} for objectIDs
     * @param prototypeBaseURI base {@link SubterraURI} for prototypes
     * @see #DefaultObjectResolver(SubterraURI, String, SubterraURI, String)
     */
    public DefaultObjectResolver(SubterraURI objectIdBaseURI, SubterraURI prototypeBaseURI) {
        this(objectIdBaseURI, DEFAULT_OBJECTID_SPECIFIC_PREFIX, prototypeBaseURI, DEFAULT_PROTOTYPE_SPECIFIC_PREFIX);
    }

    /*
     * (non-Javadoc) See interface documentation for description.
     */
    public IObjectId getObjectIdForSubterraURI(SubterraURI id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }

        // URIs built by this resolver carry an EncapsulatedObjectid, so the ID is taken directly.
        // The specific prefix is not checked on this path.
        Object objSpec = id.getServiceSpecificPartAsObject();
        if (objSpec instanceof IEncapsulatedObjectId) {
            IEncapsulatedObjectId objIdSpec = (IEncapsulatedObjectId) objSpec;
            return objIdSpec.getObjectId();
        }

        String spec = id.getServiceSpecificPart();
        // On the string path the part must start with this resolver's prefix, or
        // IllegalArgumentException is thrown.
        if (!spec.startsWith(this.objectIdSpecificPrefix)) {
            throw new IllegalArgumentException("id " + id + " can not be converted to object id");
        }

        // Example: with prefix "objects:", "objects:abc" leaves "abc" to be parsed as an object
        // ID.
        spec = spec.substring(this.objectIdSpecificPrefix.length());

        return ObjectId.getObjectIdFromString(spec);
    }

    public SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId) {
        IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
        return getSubterraURIForObjectId(objectId);
    }

    public SubterraURI getSubterraURIForObjectId(IObjectId objectId) {
        // Only the service locator of the base URI is used; the specific part is the encapsulated
        // ID.
        SubterraURI uri = SubterraURI.getSubterraURI(this.objectIdBaseURI.getServiceLocator(),
                new EncapsulatedObjectid(this.objectIdSpecificPrefix, objectId));

        // Any IllegalArgumentException from the round trip reaches the caller, and the returned
        // value is not used.
        getObjectIdForSubterraURI(uri); // checks that the URI converts back to an object id

        return uri;
    }

    public SubterraURI getSubterraURIForObjectId(IObjectId objectId, IContextId contextId) {
        // A null objectId fails with NullPointerException here, not IllegalArgumentException.
        return getSubterraURIForObjectId(objectId.setContextId(contextId));
    }

    /*
     * (non-Javadoc) See interface documentation for description.
     */
    public SubterraURI getSubterraURIForDataPrototypeName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        // The name is appended without change. Example: "prototype:" + "Task" gives
        // "prototype:Task", and an empty name gives the bare prefix.
        return SubterraURI.getSubterraURI(this.prototypeBaseURI.getServiceLocator(), this.prototypeSpecificPrefix
                + name);
    }

    /*
     * (non-Javadoc) See interface documentation for description.
     */
    @Override
    public String toString() {
        return "DefaultObjectResolver[objectIdBaseURI=" + this.objectIdBaseURI + ", objectIdSpecificPrefix="
                + this.objectIdSpecificPrefix + ", prototypeBaseURI=" + this.prototypeBaseURI
                + ", prototypeSpecificPrefix=" + this.prototypeSpecificPrefix + "]";
    }

    /*
     * (non-Javadoc) See interface documentation for description.
     */
    public String getDataPrototypeNameForSubterraURI(SubterraURI protoId) {
        if (protoId == null) {
            throw new IllegalArgumentException("protoId is null");
        }

        String spec = protoId.getServiceSpecificPart();
        if (!spec.startsWith(this.prototypeSpecificPrefix)) {
            throw new IllegalArgumentException("id " + protoId + " is not of prototype");
        }

        // This is the inverse of getSubterraURIForDataPrototypeName: the prefix is removed and the
        // rest is returned as the name.
        spec = spec.substring(this.prototypeSpecificPrefix.length());

        return spec;
    }

    protected SubterraURI getObjectIdBaseURI() {
        return this.objectIdBaseURI;
    }

    protected String getObjectIdSpecificPrefix() {
        return this.objectIdSpecificPrefix;
    }

    protected SubterraURI getPrototypeBaseURI() {
        return this.prototypeBaseURI;
    }

    protected String getPrototypeSpecificPrefix() {
        return this.prototypeSpecificPrefix;
    }
}
