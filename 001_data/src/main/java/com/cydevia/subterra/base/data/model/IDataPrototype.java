/*
 * Read contract for a type definition, covering its name, stereotype flag, supertypes, primary
 * key, and per-key metadata looked up by key name. DataPrototype throws IllegalArgumentException
 * for unknown names in these getters.
 */
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;

public interface IDataPrototype extends IDataObject {
  
  public String getName();
  
  public boolean isStereotype();
  
  public Collection getSupertypes();
  
  public Collection getKeyNames();
  
  public boolean isKeyDefined(String key);
  
  public IType getKeyType(String key);
  
  public boolean isKeyRequired(String key);
  
  public boolean isKeyReadOnly(String key);
  
  public boolean canKeyBeCached(String key);
  
  public boolean isPrimaryKey(String key);
  
  public String getPrimaryKey();

}
