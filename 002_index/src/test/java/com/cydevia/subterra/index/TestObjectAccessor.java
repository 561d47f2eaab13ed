/*
 * Serves index tests as an in-memory object store. put registers an object under its own id, and
 * both getters look ids up in one HashMap, so a later put with the same id replaces the earlier
 * object.
 */
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object accessor a caller hands in: the objects are kept in a map by their id.
 */
public class TestObjectAccessor implements IObjectAccessor {
    private final Map<SubterraURI, IDataObject> objects = new HashMap<>();

    public void put(IDataObject object) {
        objects.put(object.getId(), object);
    }

    @Override
    public IDataObject getObject(SubterraURI uri) {
        return objects.get(uri);
    }

    @Override
    public List getObjects(List uris) {
        List<IDataObject> result = new ArrayList<>();
        // An unknown id adds null, so the result keeps the size and order of the input list.
        for (Object uri : uris) {
            result.add(objects.get(uri));
        }
        return result;
    }

    @Override
    public void invalidateObjects(Collection<SubterraURI> uris) {
    }
}
