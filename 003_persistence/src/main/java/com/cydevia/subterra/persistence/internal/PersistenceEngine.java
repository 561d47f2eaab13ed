/*
 * Routes persistence work to an ordered list of registered modules. Object reads, creates, updates
 * and removals are split by which module claims each id or object, while location and single-id
 * queries go to the first module that claims them. Listeners are kept in a local map and replayed
 * onto every notifier module, including modules added later. initializeService applies a config's
 * collaborators and then adds modules. initModule initializes each module, drops any that fail,
 * saves state and starts a periodic save timer. dispose stops that timer, saves once more, then
 * disposes modules and the file storage.
 */
package com.cydevia.subterra.persistence.internal;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IDataObjectProvider;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IObjectHistoryProvider;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IObjectPersistenceNotifier;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.ITransactionProvider;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides routing, the engine answers the module-style questions (isManagingLocation,
 * isManagingObject, saveState, initModule) by asking its modules in turn, and getPersistenceEngine
 * returns the engine itself.
 */
public class PersistenceEngine implements IPersistenceEngine{
	private static final Logger log = Logger.getLogger(PersistenceEngine.class);
	
    // structure
    private IObjectResolver objectResolver = null;
    private IContextManager contextManager = null;
    private IFileStorage fileStorage = null;
    private ICustomFieldsProvider customFieldsProvider;
    private IDataPrototypeProvider dataPrototypeProvider = null;
    private IReferenceResolver referenceResolver = null;
    private IPrimitiveValueSerializer primitiveValueSerializer;
    /**
     * Starts as the empty configuration rather than null, and setConfiguration rejects null, so
     * getConfiguration never returns null.
     */
    private IConfiguration configuration = IConfiguration.EMPTY_CONFIGURATION;
    /**
     * The default provider calls back into this engine's getObjects, so a caller holding it can
     * resolve ids that belong to any registered module; setDataObjectProvider may replace it.
     */
    private IDataObjectProvider dataObjectProvider = new PersistenceEngineDataObjectProvider();
    private ITransactionProvider transactionProvider = null;
    /**
     * Unlike the other collaborators, this one can be set back to null through its setter.
     */
    private IDerivedFieldsProvider dfp;

    
    // modules
    private List modules = new ArrayList();

    
    public IObjectResolver getObjectResolver() {
        return objectResolver;
    }
    
    public IContextManager getContextManager() {
        return contextManager;
    }
    
    public IFileStorage getFileStorage() {
        return fileStorage;
    }
    
    /**
     * Modules are tried in registration order and the first whose isManagingLocation is true wins;
     * null when none claims the location. The loop walks a snapshot, so a concurrent add or remove
     * does not disturb it.
     */
    public IPersistenceModule getPersistenceModuleForLocation(ILocation location) {
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext(); ) {
            IPersistenceModule module = (IPersistenceModule) iter.next();
            if (module.isManagingLocation(location)) {
                return module;
            }
        }
        return null;
    }

    public void addPersistenceModule (IPersistenceModule module) {
        if (module == null) {
            throw new IllegalArgumentException ("module is null");
        }
        // The duplicate check and the add share one lock, so two threads adding the same module
        // cannot both pass the contains test.
        synchronized (modules) {
	        if (modules.contains(module)) {
	            throw new IllegalArgumentException ("module "+module+" already added");
	        }
            modules.add(module);
        }
        // Called outside the lock, after the module is already visible to other threads through
        // getPersistenceModules.
        module.setPersistenceEngine(this);
        // register listeners
        if (module instanceof IObjectPersistenceNotifier) {
        	IObjectPersistenceNotifier notifier = (IObjectPersistenceNotifier)module;
        	// Listeners registered before this module arrived are replayed onto it from a snapshot
        	// of the listener map.
        	for (Iterator iter = getObjectListeners().entrySet().iterator(); iter.hasNext();) {
        		Map.Entry entry = (Map.Entry)iter.next();
        		IObjectPersistenceListener l = (IObjectPersistenceListener)entry.getKey();
        		Collection c = (Collection)entry.getValue();
        		// An empty id list marks a listener added only through the no-id overload. Suppose
        		// l was added plainly and later with ids [a]. The map then holds [a], so a module
        		// added afterwards receives only addObjectPersistenceListener(l, [a]).
        		if (c.isEmpty()) {
        			notifier.addObjectPersistenceListener(l);
        		}
        		else {
        			notifier.addObjectPersistenceListener(l,c);
        		}
        	}
        }
    }
    
    public void removePersistenceModule (IPersistenceModule module) {
        if (module == null) {
            throw new IllegalArgumentException ("module is null");
        }
        synchronized (modules) {
	        if (!modules.contains(module)) {
	            throw new IllegalArgumentException ("module "+module+" is not registered");
	        }
	        modules.remove(module);
        }
        // unregister listeners
        if (module instanceof IObjectPersistenceNotifier) {
        	IObjectPersistenceNotifier notifier = (IObjectPersistenceNotifier)module;
        	// Each known listener is removed from the notifier with the listener-only call,
        	// whatever ids it was registered with.
        	for (Iterator iter = getObjectListeners().keySet().iterator(); iter.hasNext();) {
        		IObjectPersistenceListener l = (IObjectPersistenceListener)iter.next();
       			notifier.removeObjectPersistenceListener(l);
        	}
        }
        // The engine reference is cleared last, after the module is out of the list and its
        // listeners are detached.
        module.setPersistenceEngine(null);
    }
    
    public void dispose() {
    	// Cancelling the timer first stops further periodic saves from being scheduled while
    	// modules are being disposed.
    	disposeStateSaver();
    	
    	// One final save runs while every module is still alive.
    	saveState();
    	
        // Disposal continues past failures. Only the first RuntimeException is kept and rethrown
        // at the end, and later ones are only logged at debug level.
        RuntimeException firstEx = null;
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule)iter.next();
            try {
                module.dispose();
            }
            catch (RuntimeException e) {
            	if (firstEx == null) {
            		firstEx = e;
            	}
                log.debug("Error during dispose of module "+module, e);
            }
            
        }
        // The file storage is disposed after all modules, and only when it implements IDisposable.
        if (fileStorage instanceof IDisposable) {
        	IDisposable disres = (IDisposable)fileStorage;
        	try {
	        	disres.dispose();
	        }
	        catch (RuntimeException e) {
            	if (firstEx == null) {
            		firstEx = e;
            	}
	            log.debug("Error during dispose of file storage "+fileStorage, e);
	        }
        }
        if (firstEx != null) {
        	throw firstEx;
        }
    }
    
    /**
     * A PersistenceException from one module removes that module and the loop carries on. Any
     * other exception propagates, and then saveState and the timer start are skipped.
     */
    public void initModule(boolean cleanInit) {
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule)iter.next();
            try {
                module.initModule(cleanInit);    
            }
            catch (PersistenceException e) {
                log.error("Error occurred during initialization of module "+module+" - removing", e);
                // Removing inside the loop works because the loop walks a snapshot copy of the
                // module list. The removal also detaches the engine's listeners from that module.
                removePersistenceModule(module);
            }
        }
        // Saves once right after initialization, before the periodic saver takes over.
        saveState();
        initStateSaver();
    }
    
    // object persistence
    private IObjectPersistenceModule getPersistenceModuleForObjectId(SubterraURI uri) {
    	// Returns the first object-persistence module, in registration order, that claims the uri,
    	// or null.
    	for (Iterator modulesIter = getPersistenceModules().iterator(); modulesIter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule)modulesIter.next();
            if (module instanceof IObjectPersistenceModule) {
                IObjectPersistenceModule objmod = (IObjectPersistenceModule)module;
                if (objmod.isManagingObject(uri)) {
                	return objmod;
                }
            }
        }
    	return null;
    }
    
    private Map segregateObjectIds(Collection _ids) throws UnknownObjectException {
    	// The HashSet copy drops duplicates and leaves the caller's collection untouched. Each
    	// claimed id is removed from the set, so it goes only to the first module that claims it.
    	// Example: for ids [a, b, a, c], where M1 claims a and M2 claims a and c, M1 gets [a], M2
    	// gets [c], and b is left over.
    	Collection ids = new HashSet(_ids);
    	// A HashMap is used, so the callers below visit modules in hash order rather than
    	// registration order.
    	Map modulesMap = new HashMap();
        for (Iterator modulesIter = getPersistenceModules().iterator(); modulesIter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule)modulesIter.next();
            if (module instanceof IObjectPersistenceModule) {
                IObjectPersistenceModule objmod = (IObjectPersistenceModule)module;
                Collection managedIds = new ArrayList();
                for (Iterator iter = ids.iterator(); iter.hasNext();) {
					SubterraURI id = (SubterraURI)iter.next();
					if (objmod.isManagingObject(id)) {
						managedIds.add(id);
						iter.remove();
					}
				}
                if (!managedIds.isEmpty()) {
                	modulesMap.put(module, managedIds);
                }
            }
        }
    	// Any unclaimed id aborts before any module is called. Which leftover id is reported
    	// depends on HashSet order. Empty input yields an empty map.
    	if (!ids.isEmpty()) {
        	SubterraURI uri = (SubterraURI)CollectionsUtil.getFirst(ids);
        	throw new UnknownObjectException(uri);
        }
    	return modulesMap;
    }
    
    private Map segregateObjects(Collection _objs) throws UnknownObjectException {
    	// Works the same way as segregateObjectIds, but deduplicates and matches whole data
    	// objects through their equals and hashCode and each module's object-based
    	// isManagingObject.
    	Collection objs = new HashSet(_objs);
    	Map modulesMap = new HashMap();
        for (Iterator modulesIter = getPersistenceModules().iterator(); modulesIter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule)modulesIter.next();
            if (module instanceof IObjectPersistenceModule) {
                IObjectPersistenceModule objmod = (IObjectPersistenceModule)module;
                Collection managedObjs = new ArrayList();
                for (Iterator iter = objs.iterator(); iter.hasNext();) {
                	IDataObject obj = (IDataObject)iter.next();
					if (objmod.isManagingObject(obj)) {
						managedObjs.add(obj);
						iter.remove();
					}
				}
                if (!managedObjs.isEmpty()) {
                	modulesMap.put(module, managedObjs);
                }
            }
        }
        if (!objs.isEmpty()) {
        	IDataObject obj = (IDataObject)CollectionsUtil.getFirst(objs);
        	Object id = obj.getId();
        	// An object that has no id yet is reported by a text built from its prototype.
        	if (id == null) {
        		id = "New "+obj.getPrototype()+" object";
        	}
        	throw new UnknownObjectException(id);
        }
    	return modulesMap;
    }

    
    /**
     * Results are concatenated in module-map order, not input order, and duplicate ids are
     * requested only once. The returned collection is read-only.
     */
    public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
        Collection ret = new ArrayList();
        Map segregated = segregateObjectIds(ids);
        for (Iterator iter = segregated.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceModule module = (IObjectPersistenceModule)entry.getKey();
			Collection moduleIds = (Collection)entry.getValue();
			// Each module receives only the ids it claimed.
			ret.addAll(module.getObjects(moduleIds));
		}
        return Collections.unmodifiableCollection(ret);
    }

    /**
     * Returns whatever each module's createObjects returns, merged into one read-only collection.
     * An object nobody claims fails the whole call before any module creates anything.
     */
    public Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException {
		Collection ret = new ArrayList();
		Map segregated = segregateObjects(objs);
	    for (Iterator iter = segregated.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceModule module = (IObjectPersistenceModule)entry.getKey();
			Collection moduleObjs = (Collection)entry.getValue();
			ret.addAll(module.createObjects(moduleObjs));
		}
		return Collections.unmodifiableCollection(ret);
    }
    
    /**
     * Each module's call runs in turn. An exception stops the loop, so modules not yet reached are
     * left untouched, and calls already made are not undone here.
     */
    public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException {
		Map segregated = segregateObjectIds(ids);
	    for (Iterator iter = segregated.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceModule module = (IObjectPersistenceModule)entry.getKey();
			Collection moduleIds = (Collection)entry.getValue();
			module.removeObjects(moduleIds);
		}
    }
    
    /**
     * Like removeObjects, the per-module updates run one after another, and a failure leaves
     * earlier modules' updates in place.
     */
    public void updateObjects(Collection objects) throws UnknownObjectException, PersistenceException {
		Map segregated = segregateObjects(objects);
	    for (Iterator iter = segregated.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceModule module = (IObjectPersistenceModule)entry.getKey();
			Collection moduleObjs = (Collection)entry.getValue();
			module.updateObjects(moduleObjs);
		}
    }

    /**
     * True as soon as any object-persistence module claims the uri. Modules that are not
     * object-persistence modules are skipped.
     */
    public boolean isManagingObject(SubterraURI uri) {
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
        	IPersistenceModule module = (IPersistenceModule)iter.next();
            if (module instanceof IObjectPersistenceModule) {
                IObjectPersistenceModule objmod = (IObjectPersistenceModule)module;
                if (objmod.isManagingObject(uri)) {
                	return true;
                }
            }
        }
    	return false;
	}
    
    /**
     * Same as the uri form, but asks each module with the data object itself.
     */
    public boolean isManagingObject(IDataObject obj) {
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
        	IPersistenceModule module = (IPersistenceModule)iter.next();
            if (module instanceof IObjectPersistenceModule) {
                IObjectPersistenceModule objmod = (IObjectPersistenceModule)module;
                if (objmod.isManagingObject(obj)) {
                	return true;
                }
            }
        }
    	return false;
	}
    
    public IPersistenceEngine getPersistenceEngine() {
    	return this;
    }

    public boolean isManagingLocation(ILocation location) {
    	for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
			IPersistenceModule module = (IPersistenceModule)iter.next();
			if (module.isManagingLocation(location)) {
				return true;
			}
		}
    	return false;
    }
    
    // manage listeners
    private Map objectListeners = new LinkedHashMap();

    /**
     * Copies the map under its lock so callers can iterate and call into modules without holding
     * the lock. The LinkedHashMap copy keeps registration order.
     */
    private Map getObjectListeners() {
    	synchronized (objectListeners) {
    		return Collections.unmodifiableMap(new LinkedHashMap(objectListeners));
    	}
    }

    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
    	synchronized (objectListeners) {
    		// Replaces any id list already stored for l with an empty one. After add(l, [a]) then
    		// add(l), the map records l as id-free, and later modules get the plain registration.
    		objectListeners.put(l, new ArrayList());
    	}
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
        	IPersistenceModule module = (IPersistenceModule)iter.next();
            if (module instanceof IObjectPersistenceNotifier) {
                IObjectPersistenceNotifier objnotif = (IObjectPersistenceNotifier)module;
                objnotif.addObjectPersistenceListener(l);
            }
        }
    }

    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
    	if (ids == null) {
    		throw new IllegalArgumentException("ids is null");
    	}
    	synchronized (objectListeners) {
			// Ids accumulate across calls into an ArrayList, so repeated ids are kept twice.
			Collection objCol = (Collection)objectListeners.get(l); 
			if (objCol == null) {
				objCol = new ArrayList();
				objectListeners.put(l, objCol);
			}
			objCol.addAll(ids);
		}
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
        	IPersistenceModule module = (IPersistenceModule)iter.next();
            if (module instanceof IObjectPersistenceNotifier) {
                IObjectPersistenceNotifier objnotif = (IObjectPersistenceNotifier)module;
                // Only the ids passed in this call are forwarded. Modules already hold the earlier
                // ones.
                objnotif.addObjectPersistenceListener(l, ids);
            }
        }
    }

    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
    	synchronized (objectListeners) {
    		// The whole entry goes, including any ids accumulated for l.
    		objectListeners.remove(l);
    	}
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
        	IPersistenceModule module = (IPersistenceModule)iter.next();
            if (module instanceof IObjectPersistenceNotifier) {
                IObjectPersistenceNotifier objnotif = (IObjectPersistenceNotifier)module;
                objnotif.removeObjectPersistenceListener(l);
            }
        }
    }
    
	public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
        // Forwards the listener and revision to every notifier module in order. A
        // PersistenceException from one module stops the rest.
        for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
        	IPersistenceModule module = (IPersistenceModule)iter.next();
            if (module instanceof IObjectPersistenceNotifier) {
                IObjectPersistenceNotifier objnotif = (IObjectPersistenceNotifier)module;
                objnotif.stuffObjectPersistenceListener(l, fromRevision);
            }
        }
	}
	/**
	 * Engine configuration applied in {@link #initializeService()}.
	 */
	private EngineConfig config;
	/**
	 * Module configurations whose persistence modules are added in {@link #initializeService()}.
	 */
	private List modulesConfigs;

	/**
	 * Sets the engine configuration for the service; the first element of the list is used.
	 * @param cfg - the config to set
	 */
	public void setConfig(List cfg) {
		// A null list fails with NullPointerException. Extra elements are ignored, and the first
		// must be an EngineConfig or the cast fails.
		if (cfg.isEmpty()) {
			throw new IllegalArgumentException("cfg must not be empty");
		}
		config = (EngineConfig) cfg.get(0);
	}
	
	/**
	 * Sets the modules lists for the service
	 * @param cfg
	 */
	public void setModulesConfig(List cfg) {
		// Stored as given. Null is allowed and just means initializeService adds no modules.
		this.modulesConfigs = cfg;
	}

	/**
	 * This is initialize method of the service to initialize (configure) the service since in the pure constructor
	 * the service does almost nothing except initializing the members from the static values. 
	 */
	public void initializeService() {
		// setConfig must have been called first, or config is null here. Each getter that returns
		// null leaves the engine's current or default value in place.
		if (config.getConfiguration() != null){
			setConfiguration(config.getConfiguration());
		}
		if (config.getContextManager() != null){
			setContextManager(config.getContextManager());
		}
		if (config.getCustomFieldsProvider() != null){
			setCustomFieldsProvider(config.getCustomFieldsProvider());
		}
		if (config.getDataObjectProvider() != null){
			setDataObjectProvider(config.getDataObjectProvider());
		}
		if (config.getDataPrototypeProvider() != null){
			setDataPrototypeProvider(config.getDataPrototypeProvider());
		}
		if (config.getTransactionProvider() != null){
			setTransactionProvider(config.getTransactionProvider());
		}
		if (config.getFileStorage() != null){
			setFileStorage(config.getFileStorage());
		}
		if (config.getObjectResolver() != null){
			setObjectResolver(config.getObjectResolver());
		}
		if (config.getReferenceResolver() != null){
			setReferenceResolver(config.getReferenceResolver());
		}
		if (config.getPrimitiveValueSerializer() != null){
			setPrimitiveValueSerializer(config.getPrimitiveValueSerializer());
		}
		
		// Two passes put every configured module ahead of every default one. With C1 {modules A,
		// defaults X} and C2 {modules B, defaults Y}, the order is A, B, X, Y. Because lookups
		// take the first match, configured modules take precedence, and a module listed twice
		// throws from addPersistenceModule.
		if (modulesConfigs != null){
			// configured modules are added before the default ones
			for (Iterator iter = modulesConfigs.iterator(); iter.hasNext(); ) {
				EngineModulesConfig modulesConfig = (EngineModulesConfig) iter.next();
				for (Iterator modulesIter = modulesConfig.getPersistenceModules().iterator(); modulesIter.hasNext();) {
					IPersistenceModule module = (IPersistenceModule)modulesIter.next();
					
					addPersistenceModule(module);
				}
			}
			for (Iterator iter = modulesConfigs.iterator(); iter.hasNext(); ) {
				EngineModulesConfig modulesConfig = (EngineModulesConfig) iter.next();
				for (Iterator modulesIter = modulesConfig.getDefaultPersistenceModules().iterator(); modulesIter.hasNext();) {
					IPersistenceModule module = (IPersistenceModule)modulesIter.next();
					
					addPersistenceModule(module);
				}
			}
		}
	}
    
    /**
     * Builds a multi-line description for logs. The module list is printed through its own
     * toString.
     */
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("PersistenceEngine[\n");
    	buf.append("  objectResolver=").append(objectResolver).append("\n");
    	buf.append("  contextManager=").append(contextManager).append("\n");
    	buf.append("  fileStorage=").append(fileStorage).append("\n");
    	buf.append("  customFieldsProvider=").append(customFieldsProvider).append("\n");
    	buf.append("  dataPrototypeProvider=").append(dataPrototypeProvider).append("\n");
    	buf.append("  referenceResolver=").append(referenceResolver).append("\n");
    	buf.append("  primitiveValueSerializer=").append(primitiveValueSerializer).append("\n");
    	buf.append("  configuration=").append(configuration).append("\n");
    	buf.append("  dataObjectProvider=").append(dataObjectProvider).append("\n");
    	buf.append("  modules=").append(modules).append("\n");
    	buf.append("]");
    	return buf.toString();
    }

	public ICustomFieldsProvider getCustomFieldsProvider() {
		return customFieldsProvider;
	}
	
	public void setCustomFieldsProvider(ICustomFieldsProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("provider is null");
		}
		this.customFieldsProvider = provider;
	}

	public IDataPrototypeProvider getDataPrototypeProvider() {
		return dataPrototypeProvider;
	}
	
	public void setDataPrototypeProvider(IDataPrototypeProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("provider is null");
		}
		this.dataPrototypeProvider = provider;
	}

	/**
	 * The copy is taken under the lock and wrapped read-only. Every loop in this class iterates
	 * such a snapshot rather than the live list.
	 */
	public Collection getPersistenceModules() {
		synchronized (modules) {
			return Collections.unmodifiableCollection(new ArrayList(modules));
		}
	}
	
	public IReferenceResolver getReferenceResolver() {
		return referenceResolver;
	}
	
	public void setReferenceResolver(IReferenceResolver resolver) {
		if (resolver == null) {
			throw new IllegalArgumentException("resolver is null");
		}
		this.referenceResolver = resolver;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}
	
	public void setConfiguration(IConfiguration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("configuration is null");
		}
		this.configuration = configuration;
	}
	
	public IDataObjectProvider getDataObjectProvider() {
		return dataObjectProvider;
	}
	
	public void setDataObjectProvider(IDataObjectProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("provider is null");
		}
		this.dataObjectProvider = provider;
	}
	
	/**
	 * 
	 * IDataObjectProvider implementation passed to the modules.
	 *
	 */
	private final class PersistenceEngineDataObjectProvider implements IDataObjectProvider {
		public PersistenceEngineDataObjectProvider() {
		}

		/**
		 * Delegates to the outer engine, so one call can span ids held by several modules and
		 * fails on the first unknown id.
		 */
		public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
			return PersistenceEngine.this.getObjects(ids);
		}
	}

	/**
	 * setObjectResolver.
	 * @param resolver IObjectResolver
	 */
	public void setObjectResolver(IObjectResolver resolver) {
		// Like the other collaborator setters, this rejects null. The field therefore stays null
		// only until it is first set, and once set it never returns to null.
		if (resolver == null) {
			throw new IllegalArgumentException("resolver is null");
		}
		this.objectResolver = resolver;
	}

	/**
	 * setContextManager.
	 * @param manager IContextManager
	 */
	public void setContextManager(IContextManager manager) {
		if (manager == null) {
			throw new IllegalArgumentException("manager is null");
		}
		this.contextManager = manager;
	}

	/**
	 * setFileStorage.
	 * @param storage IFileStorage
	 */
	public void setFileStorage(IFileStorage storage) {
		if (storage == null) {
			throw new IllegalArgumentException("storage is null");
		}
		this.fileStorage = storage;
	}

	/**
	 * setPersistenceEngine
	 * @param engine IPersistenceEngine
	 */
	public void setPersistenceEngine(IPersistenceEngine engine) {
	}

	/**
	 * getRevisionMetaObjects.
	 * @param uri SubterraURI
	 * @return Collection
	 * @throws UnknownObjectException, PersistenceException
	 */
	public Collection getRevisionMetaObjects(SubterraURI uri)
			throws UnknownObjectException, PersistenceException {
		// An unclaimed uri is an error here rather than a null result.
		IObjectPersistenceModule module = getPersistenceModuleForObjectId(uri);
		if (module != null) {
			return module.getRevisionMetaObjects(uri);
		}
		else {
			throw new UnknownObjectException(uri);
		}
	}

	/* (non-Javadoc)
	 * @see com.cydevia.subterra.persistence.IPersistenceEngine#getHistoryRevisions(com.cydevia.subterra.base.SubterraURI)
	 */
	@Nullable
    public List<HistoryRevision> getHistoryRevisions(@NotNull final SubterraURI uri) {
		// Null covers two cases: no module claims the uri (instanceof on null is false), or the
		// claiming module does not provide history.
		IObjectPersistenceModule module = getPersistenceModuleForObjectId(uri);
		if (module instanceof IObjectHistoryProvider) {
			final IObjectHistoryProvider provider = (IObjectHistoryProvider)module;
			return provider.getHistoryRevisions(uri);
		}
		else {
			return null;
		}
	}
	
	public IPrimitiveValueSerializer getPrimitiveValueSerializer() {
		return primitiveValueSerializer;
	}
	public void setPrimitiveValueSerializer(
			IPrimitiveValueSerializer primitiveValueSerializer) {
		if (primitiveValueSerializer == null) {
			throw new IllegalArgumentException("serializer is null");
		}
		this.primitiveValueSerializer = primitiveValueSerializer;
	}
	/* (non-Javadoc)
	 * @see com.cydevia.subterra.persistence.IPersistenceEngine#saveState()
	 */
	public void saveState() {
		// Each module's failure is logged and swallowed so the remaining modules still save. This
		// runs from initModule, dispose and the timer thread.
		for (Iterator iter = getPersistenceModules().iterator(); iter.hasNext();) {
			IPersistenceModule module = (IPersistenceModule)iter.next();
			try {
				module.saveState();
			}
			catch (Exception e) {
				log.error("Error occurred while saving state of module "+module, e);
			}
		}
	}

	/**
	 * Accepts every new object id.
	 */
	public boolean internalCheckNewObjectId(@NotNull IObjectId id,
			boolean skipGaps) {
		// Ignores both arguments and always answers true.
		return true;
	}
	
	/**
	 * Accessed only from the two synchronized methods below, which lock on the engine.
	 */
	private Timer stateSaver = null;
	private static final String PROPERTY_STATE_SAVE_INTERVAL = "com.cydevia.persistence.state.save.interval";
	/**
	 * In minutes. initStateSaver converts it to milliseconds.
	 */
	private static final int DEFAULT_STATE_SAVE_INTERVAL = 1;
	
	private synchronized void initStateSaver() {
		// Cancelling any earlier timer first means a repeated initModule replaces the saver
		// instead of adding a second one.
		disposeStateSaver();
		// A daemon timer, so it does not keep the JVM alive on its own.
		stateSaver = new Timer(true);
		// Integer.getInteger falls back to the default when the property is missing or not a
		// number. With 5, the interval is 5*60*1000 = 300000 ms. The product is computed in int,
		// so values above 35791 wrap, and a zero or negative result makes schedule throw
		// IllegalArgumentException.
		long interval = Integer.getInteger(PROPERTY_STATE_SAVE_INTERVAL, DEFAULT_STATE_SAVE_INTERVAL).intValue()* 60 * 1000;
		stateSaver.schedule(new TimerTask() {
			public void run() {
				// Runs on the timer thread, concurrently with any caller-driven saveState or
				// object calls.
				saveState();
			}
		}, interval, interval);
	}

	private synchronized void disposeStateSaver() {
		if (stateSaver != null) {
			// Cancel stops future runs. A save already in progress on the timer thread is not
			// interrupted.
			stateSaver.cancel();
			stateSaver = null;
		}		
	}

	/* (non-Javadoc)
	 * @see com.cydevia.subterra.persistence.IPersistenceEngine#getDerivedFieldsProvider()
	 */
	public IDerivedFieldsProvider getDerivedFieldsProvider() {
		return dfp;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.subterra.persistence.IPersistenceEngine#setDerivedFieldsProvider(com.cydevia.subterra.persistence.IDerivedFieldsProvider)
	 */
	public void setDerivedFieldsProvider(IDerivedFieldsProvider dfp) {
		this.dfp = dfp;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.subterra.persistence.IPersistenceEngine#getTransactionProvider()
	 */
	public ITransactionProvider getTransactionProvider() {
		return transactionProvider;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.subterra.persistence.IPersistenceEngine#setTransactionProvider(com.cydevia.subterra.persistence.ITransactionProvider)
	 */
	public void setTransactionProvider(ITransactionProvider provider) {
		// Null is rejected, so once set, the transaction provider stays non-null.
		if (provider == null) {
			throw new IllegalArgumentException("provider is null");
		}
		this.transactionProvider = provider;
	}
}
