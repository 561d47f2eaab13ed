/*
 * An IType with named keys that each have their own IType, plus a serializer for struct values.
 */
package com.cydevia.subterra.base.data.model;

import java.util.Collection;

public interface IStructType extends IType {
  
  public String getStructTypeId();
  
  public boolean hasKey(String key);
  
  public Collection getKeyNames();
  
  public IType getKeyType(String key);
  
  public IStructValueSerializer getSerializer();
  
}
