/*
 * Converts struct values in both directions. serializeValue takes the value with the owning data
 * object, struct type and extra data, and deserializeValue takes the value with a context, two
 * keys and the struct type; both use an object resolver.
 */
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Map;

public interface IStructValueSerializer {

  public boolean isNullValueOrEmptyCollection(Map structObject);

  Object serializeValue(IObjectResolver objectResolver, Object value, Object key1, IDataObject object, IStructType type,
      Map additionalData);

  Object deserializeValue(IObjectResolver objectResolver, Object value, IContextId context, String key1, Object key2, IStructType type);
  
}
