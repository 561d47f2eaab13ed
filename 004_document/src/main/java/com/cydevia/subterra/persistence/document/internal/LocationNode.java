/*
 * A tree node whose children are keyed by string name, each node holding a list of locations
 * registered at that point. peekChild only looks a child up, while trackChild creates a missing
 * child, so walking a name sequence with trackChild builds the whole branch.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LocationNode {
  
  /**
   * Duplicates are allowed and insertion order is kept; getRootLocations hands out this same list,
   * so callers' changes show up here.
   */
  private List<ILocation> rootLocations = new LinkedList<ILocation>();
  private Map<String, LocationNode> children = new HashMap<String, LocationNode>();
  
  public LocationNode() {
  }
  
  @NotNull
  public List<ILocation> getRootLocations() {
    return rootLocations;
  }
  
  public void addRootLocation(@NotNull ILocation rootLocation ) {
    rootLocations.add(rootLocation);
  }
  
  public boolean hasChildren() {
    if(children.size() != 0) {
      return true;
    }
    return false;
  }

  @Nullable
  public LocationNode peekChild(@NotNull String name ) {
    return children.get(name);
  }

  @NotNull
  public LocationNode trackChild(@NotNull String name ) {
    LocationNode node = children.get(name);
    if(node == null) {
      node = new LocationNode();
      children.put(name, node);
    }
    return node;
  }
}
