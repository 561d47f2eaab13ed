package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.Collection;
import java.util.List;

/**
 * Collections are raw. The context path runs from the root down to the parent: for a hierarchy
 * root > a > b, getContextPath(b) yields [root, a]. getParentContextId(root) returns null, so
 * walks upward must stop on null.
 */
public interface IContextManager {

    /**
     * Returns all available Context Ids. The order of the Context Ids is not defined.
     */
    public Collection getContextIds();

    /**
     * Declares UnknownContextException for an id this manager does not know.
     */
    public IContext getContext(IContextId contextId) throws UnknownContextException;

    /**
     * Returns starting with the root context (inclusive) each context of the given contexts path
     * down to the parent context (inclusive).
     * 
     * @param contextId
     * @return the contexts of the path
     * @throws UnknownContextException if any context-id of the path is unknown.
     */
    public List getContextPath(IContextId contextId) throws UnknownContextException;

    /**
     * @param parent the context-id of the parent {@link IContext}
     * @return returns all direct sub-contexts of the given parent context.
     * @throws UnknownContextException if any context-id is unknown.
     */
    public List getSubContextIds(IContextId parent) throws UnknownContextException;

    /**
     * Get the rootContext of this ContextManager, the root context is always managed by the persitenceEngine
     */
    public IContextId getRootContextId();
    
    /**
     * Returns parent {@link IContextId}. For root context null will be returned.
     * 
     * @param contextId
     * @return parent {@link IContextId}.
     */
    public IContextId getParentContextId(IContextId contextId);

    /**
     * Adds the given listener to {@link IContextManager} and starts listening to property changes.
     * 
     * @param listener {@link IContextChangesListener}
     */
    public void addContextChangesListener(IContextChangesListener listener);

    /**
     * Adds the given listener to {@link IContextManager} and starts listening to property changes. Only changes to given properties are passed to this listener.
     * 
     * @param listener {@link IContextChangesListener}
     * @param properties {@link SubterraURI}
     */
    public void addContextChangesListener(IContextChangesListener listener, Collection properties);

    /**
     * Removes the given listener from the {@link IContextManager} and stops listening to property changes.
     * 
     * @param listener {@link IContextChangesListener}
     */
    public void removeContextChangesListener(IContextChangesListener listener);
}
