package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;

/**
 * The location change meta data of a revision.
 * 
 */
public interface ILocationChangeMetaData {
    /**
     * Get if created.
     * 
     * @return boolean - Created.
     */
    boolean isCreated();
    
    /**
     * Get if moved.
     * 
     * @return boolean - Moved.
     */
    boolean isMoved();
    
    /**
     * Get if copied.
     * 
     * @return boolean - copied.
     */
    boolean isCopied();
    
    /**
     * Get if removed.
     * 
     * @return boolean - Removed.
     */
    boolean isRemoved();
    
    /**
     * Get the change location from if moved.
     * 
     * @return ILocation - The location of moved from.
     */
    ILocation getChangeLocationFrom();
    
    /**
     * Get the change location to if moved.
     * 
     * @return ILocation - The location of moved to.
     */
    ILocation getChangeLocationTo();
}
