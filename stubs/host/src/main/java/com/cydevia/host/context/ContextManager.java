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
 * Holds the contexts the host adds, each with its parent; the first one added is the root.
 * Listeners hear of added contexts.
 */
public class ContextManager implements IContextManager {

    private final Map<IContextId, IContext> contexts = new LinkedHashMap<IContextId, IContext>();

    private final Map<IContextId, IContextId> parents = new LinkedHashMap<IContextId, IContextId>();

    /** Listener to the context ids it wants, null for all. */
    private final Map<IContextChangesListener, Collection> listeners = new LinkedHashMap<IContextChangesListener, Collection>();

    private IContextId rootId;

    /**
     * Adds a context below parent (null for the root) and tells the listeners.
     */
    public void addContext(IContext context, IContextId parent) {
        List<IContextChangesListener> told = new ArrayList<IContextChangesListener>();
        synchronized (this) {
            contexts.put(context.getId(), context);
            parents.put(context.getId(), parent);
            if (parent == null && rootId == null) {
                rootId = context.getId();
            }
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
    public synchronized Collection getContextIds() {
        return new ArrayList<IContextId>(contexts.keySet());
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
    public synchronized List getContextPath(IContextId contextId) throws UnknownContextException {
        List<IContext> path = new ArrayList<IContext>();
        for (IContextId id = getParent(contextId); id != null; id = getParent(id)) {
            path.add(0, getContext(id));
        }
        return path;
    }

    @Override
    public synchronized List getSubContextIds(IContextId parent) throws UnknownContextException {
        getContext(parent);
        List<IContextId> result = new ArrayList<IContextId>();
        for (Map.Entry<IContextId, IContextId> e : parents.entrySet()) {
            if (parent.equals(e.getValue())) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    @Override
    public synchronized IContextId getRootContextId() {
        return rootId;
    }

    @Override
    public synchronized IContextId getParentContextId(IContextId contextId) {
        return parents.get(contextId);
    }

    private IContextId getParent(IContextId contextId) throws UnknownContextException {
        getContext(contextId);
        return parents.get(contextId);
    }

    @Override
    public void addContextChangesListener(IContextChangesListener listener) {
        addContextChangesListener(listener, null);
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
