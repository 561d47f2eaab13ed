/*
 * Collects persistence modules into two separate lists, regular and default, each kept in
 * insertion order. Duplicates and nulls are not rejected.
 */
package com.cydevia.subterra.persistence.internal;

import com.cydevia.subterra.persistence.IPersistenceModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of modules used in the context of the core persistence engine.
 */
public class EngineModulesConfig {

    private List modules = new ArrayList();

    private List defaultModules = new ArrayList();

    public EngineModulesConfig() {
    }

    public void addPersistenceModule(IPersistenceModule pModule) {
        modules.add(pModule);
    }

    public void addDefaultPersistenceModule(IPersistenceModule pModule) {
        defaultModules.add(pModule);
    }

    /**
     * Returns the live list rather than a copy, so changes by the caller alter this configuration.
     */
    public List getPersistenceModules() {
        return modules;
    }

    public List getDefaultPersistenceModules() {
        return defaultModules;
    }
}
