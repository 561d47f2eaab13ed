/*
 * Forwards every IDataObject call, for both plain and custom keys, to one wrapped object, so
 * subclasses can add typed accessors stored under ordinary keys. It keeps no state of its own:
 * each read and each write goes straight to the wrapped object, so changes made through a wrapper
 * and through the wrapped object are seen by both.
 */
package com.cydevia.subterra.base.data.object.internal;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Set;

public abstract class AbstractDataObjectWrapper implements IDataObject {
	
	private final IDataObject obj;

	/**
	 * Rejecting null here means no delegating method needs its own null check.
	 */
	public AbstractDataObjectWrapper(IDataObject obj) {
		if (obj == null) {
			throw new IllegalArgumentException("obj is null");
		}
		this.obj = obj;
	}

	public IDataObject getWrappedDataObject() {
		return obj;
	}

	public SubterraURI getId() {
		return obj.getId();
	}

	public SubterraURI getPrototype() {
		return obj.getPrototype();
	}

	public Object getValue(String key) {
		return obj.getValue(key);
	}

	public void setValue(String key, Object value) {
		obj.setValue(key, value);
	}

	public Set<String> getKeySet() {
		return obj.getKeySet();
	}

	public void removeKey(String key) {
		obj.removeKey(key);
	}

	/**
	 * Returns the wrapped object's clone as is, so the copy is not wrapped by this class.
	 */
	public IDataObject cloneInstance() {
		return obj.cloneInstance();
	}

	public Set<String> getCustomKeySet() {
		return obj.getCustomKeySet();
	}

	public Object getCustomValue(String key) {
		return obj.getCustomValue(key);
	}

	public void removeCustomKey(String key) {
		obj.removeCustomKey(key);
	}

	public void setCustomValue(String key, Object value) {
		obj.setCustomValue(key, value);
	}

	public void setCustomValue(String key, Object value, ICustomField incompatibleCustomField) {
		obj.setCustomValue(key, value, incompatibleCustomField);
	}

	public ICustomField getIncompatibleCustomField(String key) {
		return obj.getIncompatibleCustomField(key);
	}

	public Set<String> getIncompatibleCustomKeySet() {
		return obj.getIncompatibleCustomKeySet();
	}

	public Object getIncompatibleCustomValue(String key) {
		return obj.getIncompatibleCustomValue(key);
	}

}
