package com.cydevia.subterra.persistence.context;

import com.cydevia.core.util.event.IEventListener;
import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Creation and removal deliver only an id. A move delivers both full contexts, because the name
 * differs before and after the move.
 */
public interface IContextChangesListener extends IEventListener {

    public void contextCreated(IContextId id);

    /**
     * Fired when an context is moved (the name changed).
     * @param oldContext the old context (from before the name change)
     * @param newContext the new context (after the move)
     */
    public void contextMoved(IContext oldContext, IContext newContext);

    public void contextRemoved(IContextId id);
}
