package com.cydevia.subterra.persistence;

import com.cydevia.core.util.event.IEventListener;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * A batch of events is framed by revisionStart and revisionEnd; only revisionStart declares that
 * the revision may be null. The collections are raw and hold IObjectId elements.
 */
public interface IObjectPersistenceListener extends IEventListener {

    /**
     * @param createdObjectIds
     *            List<IObjectId>
     **/
    public void objectsCreated(Collection createdObjectIds);

    /**
     * @param modifiedObjectIds
     *            List<IObjectId>
     **/
    public void objectsModified(Collection modifiedObjectIds);

    /**
     * @param removedObjectIds
     *            List<IObjectId>
     **/
    public void objectsRemoved(Collection removedObjectIds);

    /**
     * @param id
     *            List<IObjectId>
     **/
    public void objectsNotAccessible(Collection id);

    /**
     * Start processing persistence event batch with a revision
     * @param revision
     */

    public void revisionStart(@Nullable String revision);

    /**
     * End processing persistence event batch with a revision
     * 
     * @param revision
     */
    public void revisionEnd(String revision);

    /**
     * Set reindexing flag
     * 
     * @param reindex
     */
    public void setReindex(boolean reindex);

}
