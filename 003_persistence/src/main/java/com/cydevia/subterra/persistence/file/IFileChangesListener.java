package com.cydevia.subterra.persistence.file;

import com.cydevia.core.util.event.IEventListener;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * The file changes listener is notified on file/folder changes.
 * 
 */
public interface IFileChangesListener extends IEventListener {

    /**
     * This is called when a new resource is created. This is also called for
     * each sub-resource when a resource is copied or moved.
     * 
     * @param aLoc
     *            The location of the resource being created.
     */
    void resourceCreated(ILocation aLoc);

    /**
     * This is called on copy resource. One event is sent for this copy
     * operation, not for the sub-resources being copied.
     * 
     * @param aSrcLoc
     *            The source location.
     * @param aDestLoc
     *            The destination location.
     */
    void resourceCopied(ILocation aSrcLoc, ILocation aDestLoc);

    /**
     * This is called on remove of one or multiple resources. One event is sent
     * for this remove operation, not for the sub-resources being removed.
     * 
     * @param aLocCol
     *            The locations of the resources being removed.
     */
    void resourcesRemoved(Collection<ILocation> aLocCol);

    /**
     * This is called on change of the content of a resource, i.e. its timestamp
     * changes.
     * 
     * @param aLoc
     *            Location of the resource being changed.
     */
    void resourceModified(ILocation aLoc);

    /**
     * This is called on move of a resource. One event is send for this move
     * operation, not for the sub-resources being moved.
     * 
     * @param aSrcLoc
     *            Source location.
     * @param aDestLoc
     *            Destination location.
     */
    void resourceMoved(ILocation aSrcLoc, ILocation aDestLoc);
}
