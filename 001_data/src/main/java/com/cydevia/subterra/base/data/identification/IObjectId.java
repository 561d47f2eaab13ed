package com.cydevia.subterra.base.data.identification;

import org.jetbrains.annotations.NotNull;

/**
 * An object id: a local id, optionally with the context it lives in. Implementations are
 * immutable; the "set" and "remove" methods return new ids.
 */
public interface IObjectId {

    /**
     * @return the context, null for a context-less id
     */
    IContextId getContextId();

    ILocalId getLocalId();

    IObjectId removeContextId();

    @NotNull
    IObjectId removeRevision();

    IObjectId setContextId(IContextId contextId);

    IObjectId setLocalId(ILocalId localId);

    String toNormalizedString();

    String toPrototypeLessNormalizedString();
}
