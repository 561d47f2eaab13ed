/*
 * Keeps two persistent maps, each wrapped for asynchronous, time-based saving. One maps locations
 * to a RevisionMap whose entry values are LocationInfo (local ids plus document format); the other
 * maps a parent location to the set of its direct child locations. Values read from a map and then
 * changed are put back so the persistent layer holds the change. The sublocation index is rebuilt
 * from the location map only when it is empty and is updated by checkSublocations. getSublocations
 * reads it and filters children by whether they hold ids at the requested revision. save, delete,
 * clear and forceSaveSynchronous each act on both maps, location map first.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.buffered.AsynchronousSavingPersistentMapImpl;
import com.cydevia.core.util.collection.buffered.PersistentMap;
import com.cydevia.core.util.collection.buffered.TimeBasedPersistentMap;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationObjectImpl implements LocationObject {

  @NotNull
  private final TimeBasedPersistentMap<ILocation, RevisionMap> map;
  private static final Logger logger = Logger.getLogger(LocationObjectImpl.class);

  @NotNull
  private final TimeBasedPersistentMap<ILocation, Set<ILocation>> sublocationsMap;
  
  public LocationObjectImpl(
      @NotNull PersistentMap<ILocation, RevisionMap> map, 
      @NotNull PersistentMap<ILocation, Set<ILocation>> sublocationsMap) {
    // The asynchronous saving map wraps the given map, and the time-based map wraps that one.
    this.map = new TimeBasedPersistentMap<>(new AsynchronousSavingPersistentMapImpl<ILocation, RevisionMap>(
        map));
    this.sublocationsMap = new TimeBasedPersistentMap<>(new AsynchronousSavingPersistentMapImpl<ILocation, Set<ILocation>>(
        sublocationsMap));
  }
  @Override
  public void removeRevision(@Nullable String revision) {
    new RemoveRevisionFromRevisionMap<ILocation>(this.map, revision).apply();
    
  }
  @Override
  @NotNull
  public Collection<ILocalId> removeLocation(
      @NotNull ILocation locationWithoutRevision, String revision,
      @Nullable ILocation movedTo, 
      @NotNull final Comparator<String> revisionComparator) {
    // A location not yet stored gets a fresh RevisionMap ordered by the comparator, so the entry
    // lookup below always has a map.
    final RevisionMap revMap = 
        ObjectUtils.notNull(map.computeIfNull(locationWithoutRevision, 
        c -> new RevisionMap(revisionComparator), null));
    Collection<ILocalId> ids = Collections.EMPTY_SET;
    String format = null;
    
    final RevisionMap.Entry revMapEntry = revMap.get(revision);
    // When the entry holds no LocationInfo, the ids stay empty and the format stays null.
    final AbstractObjectMaps.LocationInfo locInfo = (AbstractObjectMaps.LocationInfo) revMapEntry.getValue();
    if ( locInfo!= null) {
      ids = locInfo.getLocalIds();
      format = locInfo.getDocumentFormat();
    }
    // On a plain removal the revision gets an empty id set but keeps its format, and the map is
    // written back; when movedTo is set, nothing is stored and only the ids are returned.
    if (movedTo == null) {
      revMap.put(revision, new AbstractObjectMaps.LocationInfo(Collections.EMPTY_SET, format));
      
      map.put(locationWithoutRevision, revMap);
      
    }
    return ids;
  }
  @NotNull
  @Override
  public RevisionMap addLocation(
      @NotNull ILocation locWithoutRevision,
      @Nullable ILocation movedFrom, 
      @NotNull final Comparator<String> 
      revisionComparator) {
    RevisionMap revMap = null;
    // For a move, the old location's map is cloned so later edits do not reach the old entry; the
    // clone is not stored here, only put stores it. Without an old map, the target's own map is
    // used, and created if absent.
    if (movedFrom != null) {
      RevisionMap oldRevMap = map.get( movedFrom );
      if (oldRevMap != null) {
        revMap = oldRevMap.clone();
      } else { 
        logger.debug("null revMap for movedFrom: " + movedFrom);
      }
    }
    if (revMap == null) {
      revMap = 
            ObjectUtils.notNull(this.map.computeIfNull( locWithoutRevision,
            c -> new RevisionMap(revisionComparator), null ));
    }
    return revMap;
  }
  @Override
  public void put(
      @NotNull ILocation locWithoutRevision,
      @NotNull RevisionMap revMap) {
    this.map.put(locWithoutRevision,  revMap);  
  }
  @Nullable
  @Override
  public RevisionMap get(@NotNull ILocation locationWithoutRevision) {
    return map.get( locationWithoutRevision );
  }
  @Override
  public void delete() {
    this.map.delete();
    this.sublocationsMap.delete();
  }
  @Override
  public void save() {
    this.map.save();
    this.sublocationsMap.save();
  }

  @Override
  public void dump(@NotNull PrintWriter w) {
    w.println( "Location map:" );
    new MapWithRevisionsMapDumper<>(this.map).dump(w);
    w.println("Sublocations map:");
    new MapDumper<>(sublocationsMap).dump(w);
  }
 
  @Override
  public void constructSublocationsMap() {
    // Builds only when the index is empty and locations exist, so a loaded non-empty index is
    // never rebuilt here.
    if(sublocationsMap.isEmpty() && !map.isEmpty()) {
      constructSublocationsMapImpl();
    }
  }
  private void constructSublocationsMapImpl() {
    map.forEach(
        (location, revisionMap) -> addSublocation(location));
  }
  
  private void addSublocation(@NotNull ILocation location) {
    // The revision is stripped, so index keys and members carry none; only the direct parent gains
    // an entry, and a location without a parent adds nothing.
    ILocation targetLocation = location.hasRevision() ? location.removeRevision() : location;
    ILocation parent = targetLocation.getParentLocation();
    if (parent != null) {
      Set<ILocation> sublocations = 
          ObjectUtils.notNull(sublocationsMap.computeIfNull(parent, key -> new HashSet<>(), null));
      
      sublocations.add(targetLocation);
      // Written back so the persistent map holds the added sublocation.
      sublocationsMap.put(parent, sublocations);
    }
  }
  
  @Override
  public void clear() {
    map.clear();
    sublocationsMap.clear();
  }
  @Override
  public void checkSublocations(@NotNull final Collection<ILocation> locations, boolean added) {
    if (added) {
      locations.forEach(location -> addSublocation(location));
    } else {
      // The keys are copied first, so removals inside the loop do not change the map being
      // iterated.
      List<ILocation> keys = new ArrayList<>(sublocationsMap.size());
      sublocationsMap.forEach((location, sublocations) -> keys.add(location));
      keys.forEach(
          rootLocation -> locations.forEach(
              (location) -> {
                // When hasRootLocation matches, the key's own child set is dropped and the key is
                // taken out of its parent's set; a parent left with an empty set is removed,
                // otherwise the shrunk set is written back.
                if (rootLocation.hasRootLocation(location)) {
                  sublocationsMap.remove(rootLocation);
                  ILocation parent = rootLocation.getParentLocation();
                  if (parent != null) {
                    Set<ILocation> sublocs = sublocationsMap.get(parent);
                    if(sublocs != null) {
                      sublocs.remove(rootLocation);
                      if(sublocs.isEmpty()) {
                        sublocationsMap.remove(parent);
                      } else {
                        sublocationsMap.put(parent, sublocs);
                      }
                    }
                  }
                }
              }
              
          ));
    }
  }
  @Override
  @NotNull
  public Collection<ILocation> getSublocations(@NotNull ILocation loc) {
    // The revision is remembered for filtering, and the index is looked up by the location without
    // it; an unknown location yields an empty result.
    String revision = loc.getRevision();
    if (revision != null)
      loc = loc.removeRevision();
    Set<ILocation> ret = new LinkedHashSet<>();
    Set<ILocation> sublocs = 
        ObjectUtils.notNull(sublocationsMap.computeIfNull(loc, key -> new HashSet<>(), null));
    for(ILocation subloc : sublocs) {
      RevisionMap revMap = map.get(subloc);
      // A child with no revision map is returned as is; one with a map is returned only when its
      // info at the revision has ids, e.g. queried at revision 5 it comes back with revision 5
      // set.
      if(revMap == null) {
        ret.add(subloc);
        continue;
      }
      AbstractObjectMaps.LocationInfo locInfo = (AbstractObjectMaps.LocationInfo) revMap.get(revision).getValue();
      if (locInfo != null && !locInfo.getLocalIds().isEmpty()) {
        if (revision != null)
          subloc = subloc.setRevision(revision);
        ret.add(subloc);
        
      }
      
    }
    return ret;
  }
  @Override
  public void forceSaveSynchronous() {
    // Forces both maps to save, location map first.
    map.forceSaveSynchronous();
    sublocationsMap.forceSaveSynchronous();
  }

}
