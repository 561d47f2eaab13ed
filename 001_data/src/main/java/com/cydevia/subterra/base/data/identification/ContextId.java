/*
 * Represents an immutable identifier made of an optional cluster name, an optional context name
 * and an optional baseline. A null cluster means the local cluster, and a null context means the
 * global context. Instances are built only through the static factories, which reject nulls for
 * required parts and then pass through the private constructor, which forbids a baseline without a
 * context. toNormalizedString renders a slash-separated form and caches it per instance.
 * getContextIdFromString parses that form back, choosing either an escape-aware parser or a plain
 * slash-based one, and the set and remove methods return new instances instead of changing this
 * one.
 */
package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable version of {@link IContextId}.
 */
public final class ContextId implements IContextId, Serializable {

    private static final long serialVersionUID = -2275243883561778058L;

    /**
     * Name to be used when this object represents the global context ID.
     */
    public static final String GLOBAL_ID = "global";

    /**
     * Null stands for the local cluster; every factory that takes no cluster name leaves it null.
     */
    private final String clusterName;
    /**
     * May be null to represent the global context
     */
    private final String contextName;
    /**
     * Null when no baseline is set; the constructor accepts a non-null value only together with a
     * context name.
     */
    private final String baseline;
    /**
     * Lazily filled cache of toNormalizedString; being transient, it is null after deserialization
     * and the string is rebuilt on first use.
     */
    private transient String ns;

    private ContextId(String clusterName, String contextName, String baseline) {
        // Enforces that a baseline needs a context; every factory, parser and copy method reaches
        // this check, so for example a parsed string that yields a baseline but an empty context
        // ends in this exception.
        if (contextName == null && baseline != null) {
            throw new IllegalArgumentException("global context with baseline");
        }
        this.clusterName = clusterName;
        this.contextName = contextName;
        this.baseline = baseline;
    }

    /**
     * creates a new ContextId
     * @param clusterName
     * @param contextName null is global context
     * @return ContextId
     */
    @NotNull
    private static IContextId getContextIdInternal(String clusterName, String contextName, String baseline) {
        // Single construction point for all factories and copy methods, so the constructor check
        // applies to each of them.
        return new ContextId(clusterName, contextName, baseline);
    }

    /**
     * Gets specified context (must be of local cluster).
     * @param contextName context in local cluster
     * @return ContextId for context in local cluster
     */
    public static IContextId getContextIdFromContext(String contextName) {
        if (contextName == null) {
            throw new IllegalArgumentException("contextName is null");
        } else {
            // A null cluster name yields an id for the local cluster.
            return getContextIdInternal(null, contextName, null);
        }
    }

    /**
     * Gets specified cluster and context
     * @param clusterName clusterName
     * @param contextName context name
     * @return ContextId for cluster and context
     */
    public static IContextId getContextIdFromClusterAndContext(String clusterName, String contextName) {
        if (clusterName == null) {
            throw new IllegalArgumentException("clusterName is null");
        } else if (contextName == null) {
            throw new IllegalArgumentException("contextName is null");
        } else {
            return getContextIdInternal(clusterName, contextName, null);
        }
    }

    /**
     * Gets specified context and baseline
     * @param contextName context name
     * @param baseline baseline
     * @return ContextId for context and baseline
     */
    public static IContextId getContextIdFromContextWithBaseline(String contextName, String baseline) {
        if (contextName == null) {
            throw new IllegalArgumentException("contextName is null");
        } else if (baseline == null) {
            throw new IllegalArgumentException("baseline is null");
        }
        // Context with baseline in the local cluster, since the cluster part stays null.
        return getContextIdInternal(null, contextName, baseline);
    }

    /**
     * Gets specified cluster, context and baseline
     * @param clusterName clusterName
     * @param contextName context name
     * @param baseline baseline
     * @return ContextId for cluster, context and baseline
     */
    public static IContextId getContextIdFromClusterAndContextWithBaseline(String clusterName, String contextName,
            String baseline) {
        if (clusterName == null) {
            throw new IllegalArgumentException("clusterName is null");
        } else if (contextName == null) {
            throw new IllegalArgumentException("contextName is null");
        } else if (baseline == null) {
            throw new IllegalArgumentException("baseline is null");
        }
        return getContextIdInternal(clusterName, contextName, baseline);
    }

    /**
     * Gets global context for specified cluster.
     * @param clusterName clusterName
     * @return global context ID of specified cluster
     */
    @NotNull
    public static IContextId getGlobalContextId(String clusterName) {
        if (clusterName == null) {
            throw new IllegalArgumentException("clusterName is null");
        } else {
            // A null context name makes this the global context of the given cluster.
            return getContextIdInternal(clusterName, null, null);
        }
    }

    /**
     * Gets global context for local cluster.
     * @return global context ID of local cluster
     */
    public static IContextId getGlobalContextId() {
        // All parts null: the global context of the local cluster, whose normalized string is
        // empty.
        return getContextIdInternal(null, null, null);
    }

    /**
     * Creates a ContextId from a normalized string as produced by
     * {@link #toNormalizedString()}.
     * @param normId normalized string
     * @return ContextId parsed from normId
     */
    public static IContextId getContextIdFromString(String normId) {
        if (normId == null) {
            throw new IllegalArgumentException("normId is null");
        } else if (ObjectId.ESCAPE_IDS && normId.indexOf('\\') >= 0) {
            // Escape-aware path, taken only when escaping is enabled in ObjectId and the string
            // holds a backslash; every other string goes to the plain parser.
            String clusterName = null;
            String contextName = null;
            String baseline = null;
            StringBuilder id = new StringBuilder(normId);
            // A leading slash marks a cluster part: the slash is dropped and the cluster is read
            // up to the next slash, and a null result from the reader is treated as malformed
            // input.
            if (id.length() > 0 && id.charAt(0) == '/') {
                id.deleteCharAt(0);
                clusterName = ObjectId.ESCAPER.readUpToChar(id, '/', true);
                if (clusterName == null) {
                    throw new IllegalArgumentException("normId is invalid: " + normId);
                }
            }
            // The context is read up to the next slash or the end, and the remaining text is
            // unescaped as the baseline.
            contextName = ObjectId.ESCAPER.readUpToCharOrEnd(id, '/', true);
            baseline = ObjectId.ESCAPER.unescape(id.toString());
            // Empty parts are mapped to null so they mean local cluster, global context or no
            // baseline respectively.
            if (clusterName != null && clusterName.length() == 0) {
                clusterName = null;
            }
            if (contextName.length() == 0) {
                contextName = null;
            }
            if (baseline.length() == 0) {
                baseline = null;
            }

            return getContextIdInternal(clusterName, contextName, baseline);
        } else {
            return getContextIdFromStringOld(normId);
        }
    }

    /**
     * Plain parser that splits on slashes only, with the cluster taken after a leading slash and
     * the baseline after the last slash.
     */
    private static IContextId getContextIdFromStringOld(String normId) {
        if (normId == null) {
            throw new IllegalArgumentException("normId is null");
        } else {
            String clusterName = null;
            String contextName = normId;
            String baseline = null;
            if (normId.length() > 0 && normId.charAt(0) == '/') {
                // The cluster is the text between the leading slash and the next one, e.g.
                // "/c1/ctx/b" gives cluster c1 and leaves "ctx/b"; without a second slash, as in
                // "/ctx", the whole string stays as context and the step below turns it into
                // baseline ctx with an empty context, which the constructor rejects.
                int i = normId.indexOf('/', 1);
                if (i > -1) {
                    clusterName = normId.substring(1, i);
                    contextName = normId.substring(i + 1);
                }
            }

            // The last slash separates the baseline: "ctx/b" gives context ctx and baseline b, and
            // "a/b/c" gives context a/b and baseline c.
            int j = contextName.lastIndexOf('/');
            if (j > -1) {
                baseline = contextName.substring(j + 1);
                contextName = contextName.substring(0, j);
            }

            // Only an empty context is mapped to null here; an empty cluster, as in "//ctx", stays
            // an empty string, and "ctx/" yields an empty, non-null baseline.
            if (contextName.length() == 0) {
                contextName = null;
            }

            return getContextIdInternal(clusterName, contextName, baseline);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#getClusterName()
     */
    public String getClusterName() {
        return this.clusterName;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#getContextName()
     */
    public String getContextName() {
        return this.contextName;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#toNormalizedString()
     */
    public String toNormalizedString() {
        // Builds slash, cluster, slash, then context, then slash and baseline, each part escaped
        // through ObjectId.ESCAPER and left out when null; the global context of a cluster thus
        // renders as slash, escaped cluster, slash, and the local global context as the empty
        // string.
        if (this.ns == null) {
            StringBuffer buf = new StringBuffer();
            if (this.clusterName != null) {
                buf.append('/');
                buf.append(ObjectId.ESCAPER.escape(this.clusterName));
                buf.append('/');
            }
            if (this.contextName != null) {
                buf.append(ObjectId.ESCAPER.escape(this.contextName));
            }
            if (this.baseline != null) {
                buf.append('/');
                buf.append(ObjectId.ESCAPER.escape(this.baseline));
            }
            this.ns = buf.toString();
        }
        return this.ns;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#removeClusterName()
     */
    public IContextId removeClusterName() {
        // Returns a new id and leaves this instance unchanged, as every set and remove method here
        // does.
        return getContextIdInternal(null, this.contextName, this.baseline);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#setClusterName(java.lang.String)
     */
    public IContextId setClusterName(String clusterName) {
        if (clusterName == null) {
            throw new IllegalArgumentException("clusterName is null");
        } else {
            // Keeps context and baseline and only replaces the cluster, so a local id becomes the
            // same id in the given cluster.
            return getContextIdInternal(clusterName, this.contextName, this.baseline);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Only ContextId instances can be equal; the three fields are compared in turn, with null
        // equal only to null.
        if (obj instanceof ContextId) {
            ContextId other = (ContextId) obj;
            if (this.clusterName == null && other.clusterName != null) {
                return false;
            } else if (this.clusterName != null && !this.clusterName.equals(other.clusterName)) {
                return false;
            } else if (this.contextName == null && other.contextName != null) {
                return false;
            } else if (this.contextName != null && !this.contextName.equals(other.contextName)) {
                return false;
            } else if (this.baseline == null && other.baseline != null) {
                return false;
            } else if (this.baseline != null && !this.baseline.equals(other.baseline)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the non-null parts, consistent with equals; cluster a with context b
        // and cluster b with context a share a hash but are not equal.
        int hash = 0;
        if (this.clusterName != null) {
            hash += this.clusterName.hashCode();
        }
        if (this.contextName != null) {
            hash += this.contextName.hashCode();
        }
        if (this.baseline != null) {
            hash += this.baseline.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        // Readable, unescaped form such as "ContextId[cluster c1, context [global]]" or
        // "ContextId[context ctx, baseline b]"; getContextIdFromString does not parse it.
        StringBuffer buf = new StringBuffer();
        buf.append("ContextId[");
        if (this.clusterName != null) {
            buf.append("cluster ");
            buf.append(this.clusterName);
            buf.append(", ");
        }
        buf.append("context ");
        if (this.contextName == null) {
            buf.append("[global]");
        } else {
            buf.append(this.contextName);
        }

        if (this.baseline != null) {
            buf.append(", baseline ");
            buf.append(this.baseline);
        }
        buf.append("]");
        return buf.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#getBaseline()
     */
    public String getBaseline() {
        return this.baseline;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#removeBaseline()
     */
    public IContextId removeBaseline() {
        return getContextIdInternal(this.clusterName, this.contextName, null);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.base.data.identification.IContextId#setBaseline(java.lang.String)
     */
    public IContextId setBaseline(String baseline) {
        if (baseline == null) {
            throw new IllegalArgumentException("baseline is null");
        } else {
            // On a global context this throws from the constructor, because a baseline needs a
            // context.
            return getContextIdInternal(this.clusterName, this.contextName, baseline);
        }
    }
}
