// Stand-in for the host platform's prototype registry, which the host hands to the persistence
// engine as its IDataPrototypeProvider.
package com.cydevia.host.model;

import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the prototypes the host adds, by name.
 */
public class DataPrototypeProvider implements IDataPrototypeProvider {

    private final Map<String, IDataPrototype> prototypes = new ConcurrentHashMap<String, IDataPrototype>();

    public void addDataPrototype(IDataPrototype prototype) {
        prototypes.put(prototype.getName(), prototype);
    }

    /**
     * @return the prototype of that name, null if none was added
     */
    @Override
    public IDataPrototype getDataPrototype(String typeId) {
        return prototypes.get(typeId);
    }
}
