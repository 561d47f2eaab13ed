package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Set;

/**
 * An object of a prototype: plain values and custom values under string keys. A custom value that
 * does not fit its field's current definition is kept aside with the field it was stored for.
 */
public interface IDataObject {

    /**
     * @return the id, null for an object not stored yet
     */
    SubterraURI getId();

    SubterraURI getPrototype();

    Object getValue(String key);

    void setValue(String key, Object value);

    Set<String> getKeySet();

    void removeKey(String key);

    /**
     * @return a new object with the same id and prototype, to be filled by the caller
     */
    IDataObject cloneInstance();

    Object getCustomValue(String key);

    void setCustomValue(String key, Object value);

    /**
     * @param incompatibleCustomField the field the value was stored for when it does not fit the
     *            field's current definition, else null
     */
    void setCustomValue(String key, Object value, ICustomField incompatibleCustomField);

    Set<String> getCustomKeySet();

    void removeCustomKey(String key);

    ICustomField getIncompatibleCustomField(String key);

    Set<String> getIncompatibleCustomKeySet();

    Object getIncompatibleCustomValue(String key);
}
