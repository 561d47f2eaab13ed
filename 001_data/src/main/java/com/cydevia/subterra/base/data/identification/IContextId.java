package com.cydevia.subterra.base.data.identification;

/**
 * The id of a context: optional cluster, context name (null for the global context) and optional
 * baseline. Implementations are immutable; the "set" and "remove" methods return new ids.
 */
public interface IContextId {

    String getClusterName();

    String getContextName();

    String getBaseline();

    IContextId removeClusterName();

    IContextId setClusterName(String clusterName);

    IContextId removeBaseline();

    IContextId setBaseline(String baseline);

    String toNormalizedString();
}
