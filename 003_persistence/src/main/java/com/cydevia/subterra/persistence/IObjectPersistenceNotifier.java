/*
 * Registration contract for persistence listeners: a listener can observe all objects or only a
 * collection of observed classes, can be removed, or can be passed to
 * stuffObjectPersistenceListener with a revision string, a call that may throw
 * PersistenceException.
 */
package com.cydevia.subterra.persistence;

import java.util.Collection;

public interface IObjectPersistenceNotifier {

    /**
     * @param listener
     * 
     */
    public void addObjectPersistenceListener(IObjectPersistenceListener listener);

    /**
     * @param listener
     * @param observedClasses
     * 
     */
    public void addObjectPersistenceListener(IObjectPersistenceListener listener, Collection observedClasses);

    /**
     * @param listener
     * 
     */
    public void removeObjectPersistenceListener(IObjectPersistenceListener listener);
    
    /**
     * @param listener 
     * 
     * 
     * @exception PersistenceException
     * 
     */
    public void stuffObjectPersistenceListener(IObjectPersistenceListener listener, String revision) throws PersistenceException;
                                               
}
