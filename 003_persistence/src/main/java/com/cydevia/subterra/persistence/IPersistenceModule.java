package com.cydevia.subterra.persistence;

import com.cydevia.core.util.IDisposable;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

/**
 * A module holds a back-reference to its engine, set through setPersistenceEngine, and must be
 * disposed like the engine.
 */
public interface IPersistenceModule extends IDisposable {

    public IPersistenceEngine getPersistenceEngine();

    public boolean isManagingLocation(ILocation location);

    public void setPersistenceEngine(IPersistenceEngine persistenceEngine);

    /**
     * Initialisation may fail with PersistenceException. saveState is a separate call that signals
     * when persisting state to durable storage is allowed.
     */
    public void initModule(boolean configure) throws PersistenceException;
    
	/**
	 * this method is called to notify the persistence module that it can safely
	 * store its state to a durable medium.
	 * */
    public void saveState() throws PersistenceException;

    /**
	 * This is an internal (low level) method designed to be called on current logical database.

     * <strong>Never call it directly !!!!!!!</strong>
     * Instead use {@link IPersistenceManagementEngine#checkNewObjectId(IObjectId)} or {@link IPersistenceManagementEngine#isValidObjectId(IObjectId)}
     * 
     * Checks, if new object with given {@link IObjectId} can be created.
     * 
     * @param objectId
     * @param strict if true, name pattern checks should strictly be done. Values of false are used for doing non strict (warn only) checks to overcome bad data.
	 * @return true if the objectid can use for the create action
     */
    public boolean internalCheckNewObjectId(@NotNull IObjectId objectId, boolean strict);
}
