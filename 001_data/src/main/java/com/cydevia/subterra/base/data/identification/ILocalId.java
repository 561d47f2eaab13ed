package com.cydevia.subterra.base.data.identification;

/**
 * The id of an object within a context: prototype, optional container, object name and optional
 * revision. Implementations are immutable; the "set" and "remove" methods return new ids.
 */
public interface ILocalId {

    String getPrototypeName();

    /**
     * @return the id of the container, null if there is none
     */
    ILocalId getContainerId();

    String getObjectName();

    /**
     * @return the revision, null if there is none
     */
    String getRevision();

    ILocalId removeRevision();

    ILocalId setRevision(String revision);

    ILocalId setObjectName(String objectName);

    /**
     * @return true for ids of objects not stored yet (object name starting with '*')
     */
    boolean isTemporary();

    String toNormalizedString();

    String toPrototypeLessNormalizedString();
}
