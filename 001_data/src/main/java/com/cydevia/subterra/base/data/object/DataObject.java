/*
 * Holds a record with an id, a prototype, a creation timestamp and two string-keyed value maps,
 * one for plain values and one for custom values. A custom value written with an incompatible
 * field is stored as null under its key, while the raw value and its field go into a side map that
 * is created lazily and dropped once it is empty. Each mutating method clears two transient
 * caches, custom-set membership and history. Callers fill these through setInCustomSet and
 * setHistory, and reads return null until the caches are filled again. Setters and removers ignore
 * null keys, and plain and custom getters return null for them.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.core.util.collection.MemorySavingMap;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataObject implements IDataObject, Serializable
{
    private static final long serialVersionUID = -3161821918525781882L;

    private SubterraURI id;
    private final SubterraURI prototype;
    /**
     * Fixed at construction; no setter or mutation changes it.
     */
    private final long timestamp;
    
    private static class IncompatibleValue implements Serializable {
        private static final long serialVersionUID = -3861933725648319809L;
        public final ICustomField icf;
        public final Object value;
        
        public IncompatibleValue(ICustomField icf, Object value) {
            this.icf = icf;
            this.value = value;
        }
    }
    
    private final Map<String, Object> data = DataObjectUtils.newDataObjectMap();
    private final Map<String, Object> customData = DataObjectUtils.newDataObjectMap();
    /**
     * Stays null until the first incompatible custom value is written and goes back to null when
     * its last entry is removed, so every reader checks it for null first.
     */
    private Map<String, IncompatibleValue> incompatibleCustomValues = null;
    //transient cache can be removed from memory any time
    private transient Map<String, Boolean> customSetsCache = null;
    /**
     * Kept as an array; getHistory exposes it as a fixed-size list view.
     */
    private transient SubterraURI[] historyCache = null;
    
    public DataObject(SubterraURI id, SubterraURI prototype)
    {
        this.id=id;
        this.prototype=prototype;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public SubterraURI getId()
    {
        return id;
    }

    /**
     * A rename discards the cached custom-set membership and history, so both must be supplied
     * again for the new id.
     */
    public void setId(SubterraURI newId)
    {
        this.id = newId;
        clearTransientCaches();
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public SubterraURI getPrototype()
    {
        return prototype;
    }
    
    @Override
    public Object getValue(String key)
    {
        if ( key == null ) {
            return null;
        }
        return data.get(key);
    }
    
    @Override
    public void setValue(String key,Object value)
    {
        if ( key == null ) {
            return ;
        }
        data.put(key,value);
        clearTransientCaches();
    }

    @Override
    public Set<String> getKeySet() {
        return Collections.unmodifiableSet(data.keySet());
    }
    
    /**
     * Copies only the id and prototype: the new object starts with empty value maps, no
     * incompatible entries, empty caches and its own current timestamp.
     */
    @Override
    public IDataObject cloneInstance() {
        return new DataObject(id, prototype);
    }
    
    @Override
    public String toString() 
    {
        return new StringBuilder(getClass().getName()).append("[id=").append(getId()).append(", prototype=").append(getPrototype())
                .append(", timestamp=").append(getTimestamp()).append(", data=").append(data).append("]").toString();
    }
    
    @Override
    public void removeKey(String key) {
        if ( key == null ) {
            return ;
        }
        data.remove(key);
        clearTransientCaches();
    }
    
    @Override
    public Object getCustomValue(String key)
    {
        if ( key == null ) {
            return null;
        }
        return customData.get(key);
    }
    
    @Override
    public void setCustomValue(String key,Object value)
    {
        setCustomValue(key, value, null);
    }
    
    @Override
    public void setCustomValue(String key, Object value, ICustomField incompatibleCustomField)
    {
        if ( key == null ) {
            return ;
        }
        // The key still appears in getCustomKeySet but maps to null. For example,
        // setCustomValue("a", 5, f) gives getCustomValue("a") == null,
        // getIncompatibleCustomValue("a") == 5 and getIncompatibleCustomField("a") == f.
        if (incompatibleCustomField != null) {
            customData.put(key, null);
            if (incompatibleCustomValues == null) {
                incompatibleCustomValues = new HashMap<String, DataObject.IncompatibleValue>();
            }
            incompatibleCustomValues.put(key, new IncompatibleValue(incompatibleCustomField, value));
        } else {
            customData.put(key,value);
            // A compatible write replaces any earlier incompatible entry for the same key.
            removeIncompatibleCustomField(key);
        }
        clearTransientCaches();
    }

    @Override
    public Set<String> getCustomKeySet() {
        return Collections.unmodifiableSet(customData.keySet());
    }
    
    @Override
    public void removeCustomKey(String key) {
        if ( key == null ) {
            return ;
        }
        customData.remove(key);
        // Removing the key also drops its incompatible entry, so no side-map entry outlives its
        // key.
        removeIncompatibleCustomField(key);
        clearTransientCaches();
    }
    
    @Override
    public ICustomField getIncompatibleCustomField(String key) {
        if (incompatibleCustomValues != null) {
            IncompatibleValue iv = incompatibleCustomValues.get(key);
            if (iv != null) {
                return iv.icf;
            }
        }
        return null;
    }
    
    @Override
    public Set<String> getIncompatibleCustomKeySet() {
        // Returns a read-only view of the live side-map keys, or an empty set when there are no
        // incompatible values.
        return incompatibleCustomValues != null ? Collections.unmodifiableSet(incompatibleCustomValues.keySet()) : Collections.<String>emptySet();
    }
    
    @Override
    public Object getIncompatibleCustomValue(String key) {
        if (incompatibleCustomValues != null) {
            IncompatibleValue iv = incompatibleCustomValues.get(key);
            if (iv != null) {
                return iv.value;
            }
        }
        return null;
    }
    
    private void removeIncompatibleCustomField(String key) {
        if (incompatibleCustomValues != null) {
            incompatibleCustomValues.remove(key);
            if (incompatibleCustomValues.isEmpty()) {
                incompatibleCustomValues = null;
            }
        }
    }
    
    /**
     * Tri-state: null means membership has not been cached since the last change, not that the
     * object is outside the set.
     */
    @Nullable
    public synchronized Boolean isInCustomSet(@NotNull String customSet) {
        return customSetsCache != null? customSetsCache.get(customSet) : null;
    }
    
    public synchronized void setInCustomSet(@NotNull String customSet, boolean isIn) {
        if (customSetsCache == null) {
            customSetsCache = Collections.synchronizedMap(new MemorySavingMap<String, Boolean>());
        }
        customSetsCache.put(customSet, isIn);
    }

    /**
     * Called by setId, setValue, removeKey, setCustomValue and removeCustomKey, so cached answers
     * never outlive a change to the object.
     */
    private synchronized void clearTransientCaches() {
        customSetsCache = null;
        historyCache = null;
    }
    
    @Nullable
    public synchronized List<SubterraURI> getHistory() {
        // The returned list is a fixed-size view of the cached array. Null means no history has
        // been cached since the last change.
        return historyCache != null ? Arrays.asList(historyCache) : null;
    }

    public synchronized void setHistory(@NotNull Collection<SubterraURI> history) {
        // Copies the elements into a new array, so later changes to the passed collection do not
        // reach the cache.
        this.historyCache = history.toArray(new SubterraURI[history.size()]);
    }
}
