// Stand-in for the host platform's context (project) registry, which the host hands to the
// persistence engine as its IContextManager.
package com.cydevia.host.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextChangesListener;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the contexts the host adds. Listeners hear of added contexts.
 */
public class ContextManager implements IContextManager {

    private final Map<IContextId, IContext> contexts = new LinkedHashMap<IContextId, IContext>();

    /** Listener to the context ids it wants, null for all. */
    private final Map<IContextChangesListener, Collection> listeners = new LinkedHashMap<IContextChangesListener, Collection>();

    /**
     * Adds a context and tells the listeners.
     */
    public void addContext(IContext context) {
        List<IContextChangesListener> told = new ArrayList<IContextChangesListener>();
        synchronized (this) {
            contexts.put(context.getId(), context);
            for (Map.Entry<IContextChangesListener, Collection> e : listeners.entrySet()) {
                if (e.getValue() == null || e.getValue().contains(context.getId())) {
                    told.add(e.getKey());
                }
            }
        }
        for (IContextChangesListener l : told) {
            l.contextCreated(context.getId());
        }
    }

    @Override
    public Collection getContextIds() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized IContext getContext(IContextId contextId) throws UnknownContextException {
        IContext context = contexts.get(contextId);
        if (context == null) {
            throw new UnknownContextException(contextId);
        }
        return context;
    }

    @Override
    public List getContextPath(IContextId contextId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List getSubContextIds(IContextId parent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IContextId getRootContextId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IContextId getParentContextId(IContextId contextId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addContextChangesListener(IContextChangesListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param properties the context ids the listener hears of, null for all
     */
    @Override
    public synchronized void addContextChangesListener(IContextChangesListener listener, Collection properties) {
        listeners.put(listener, properties != null ? Collections.unmodifiableCollection(properties) : null);
    }

    @Override
    public synchronized void removeContextChangesListener(IContextChangesListener listener) {
        listeners.remove(listener);
    }
}
