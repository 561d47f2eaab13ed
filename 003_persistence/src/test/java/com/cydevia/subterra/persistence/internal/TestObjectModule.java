/*
 * Stands in for a persistence module in the engine tests. It keeps the objects of one prototype in
 * an insertion-ordered map, appends a word to calls for each lifecycle and data call, and stores
 * each listener with its id filter. It decides what it manages by resolving a URI or an object's
 * prototype through the engine's object resolver, so setPersistenceEngine must run before either
 * isManagingObject overload is used. failInit and failDispose make initModule and dispose throw
 * after the call is recorded.
 */
package com.cydevia.subterra.persistence.internal;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small object module for the engine tests: it manages the objects of one prototype in a map,
 * records the calls it gets and can be told to fail in initModule or dispose.
 */
class TestObjectModule implements IObjectPersistenceModule {

    final String prototype;
    final Map<SubterraURI, IDataObject> objects = new LinkedHashMap<SubterraURI, IDataObject>();
    /**
     * Each entry is a fixed word except init, which carries the flag, as in "init true".
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * A null value means the listener was added without an id filter.
     */
    final Map<IObjectPersistenceListener, Collection> listeners = new LinkedHashMap<IObjectPersistenceListener, Collection>();
    boolean failInit;
    /**
     * Thrown as is, so a test can check that the engine rethrows this very instance.
     */
    RuntimeException failDispose;
    private IPersistenceEngine engine;

    TestObjectModule(String prototype) {
        this.prototype = prototype;
    }

    private IObjectResolver resolver() {
        // Throws NullPointerException while no engine is set.
        return engine.getObjectResolver();
    }

    public boolean isManagingObject(SubterraURI uri) {
        // Goes by the prototype name of the URI's local id, so a WorkItem URI in any context gives
        // WorkItem.
        return prototype.equals(resolver().getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName());
    }

    public boolean isManagingObject(IDataObject obj) {
        // Goes by the object's prototype URI, mapped back to a name, not by the object's id.
        return prototype.equals(resolver().getDataPrototypeNameForSubterraURI(obj.getPrototype()));
    }

    public Collection getObjects(Collection ids) throws UnknownObjectException {
        calls.add("get");
        Collection ret = new ArrayList();
        for (Object id : ids) {
            // One unknown id fails the whole call, and none of the objects found before it are
            // returned.
            if (!objects.containsKey(id)) {
                throw new UnknownObjectException(id);
            }
            ret.add(objects.get(id));
        }
        return ret;
    }

    /** Stores the objects under the ids they carry and returns the ids. */
    public Collection createObjects(Collection objs) {
        calls.add("create");
        Collection ret = new ArrayList();
        for (Object o : objs) {
            IDataObject obj = (IDataObject) o;
            objects.put(obj.getId(), obj);
            ret.add(obj.getId());
        }
        return ret;
    }

    public void updateObjects(Collection objs) {
        calls.add("update");
        for (Object o : objs) {
            objects.put(((IDataObject) o).getId(), (IDataObject) o);
        }
    }

    public void removeObjects(Collection ids) {
        calls.add("remove");
        // Ids that are not stored are ignored.
        objects.keySet().removeAll(ids);
    }

    public Collection getRevisionMetaObjects(SubterraURI uri) {
        return new ArrayList();
    }

    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
        listeners.put(l, null);
    }

    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
        listeners.put(l, ids);
    }

    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
        listeners.remove(l);
    }

    public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String revision) {
    }

    public IPersistenceEngine getPersistenceEngine() {
        return engine;
    }

    public void setPersistenceEngine(IPersistenceEngine engine) {
        this.engine = engine;
    }

    public boolean isManagingLocation(ILocation location) {
        return false;
    }

    public void initModule(boolean configure) throws PersistenceException {
        calls.add("init " + configure);
        // The call is recorded before the failure, so a failing init still shows up in calls.
        if (failInit) {
            throw new PersistenceException("init failed");
        }
    }

    public void saveState() {
        calls.add("save");
    }

    public boolean internalCheckNewObjectId(IObjectId objectId, boolean strict) {
        return true;
    }

    public void dispose() {
        // Recorded first, so a test can see that dispose was reached even when it throws.
        calls.add("dispose");
        if (failDispose != null) {
            throw failDispose;
        }
    }

    public String toString() {
        return "TestObjectModule[" + prototype + "]";
    }
}
