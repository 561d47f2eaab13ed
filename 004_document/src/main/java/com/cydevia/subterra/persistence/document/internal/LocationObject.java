/*
 * Contract for storing a revision map per location without revision, together with an index from
 * locations to their sublocations, on top of the common persistent storage operations. Callers
 * pass the revision ordering in as a comparator when a revision map may have to be created.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LocationObject extends PersistentStorageOperations {

  void removeRevision(String revision);
  @NotNull
  Collection<ILocalId> removeLocation(@NotNull ILocation locationWithoutRevision, String revision,
      @Nullable ILocation movedTo, 
      @NotNull final Comparator<String> 
      revisionComparator);
  /**
   * Returns the revision map for the location being added, taken from movedFrom when the location
   * was moved.
   */
  @NotNull
  RevisionMap addLocation(@NotNull ILocation locWithoutRevision,
            @Nullable ILocation movedFrom, 
            @NotNull final Comparator<String> 
            revisionComparator);
  void put(@NotNull ILocation locWithoutRevision,
      @NotNull RevisionMap revMap);
  @Nullable
  RevisionMap get(@NotNull ILocation locationWithoutRevision);

  /**
   * Builds the sublocation index from the locations already stored.
   */
  void constructSublocationsMap();
  
  /**
   * added set to true adds the locations to the sublocation index; false removes them and
   * everything below them.
   */
  void checkSublocations(@NotNull Collection<ILocation> locations, boolean added);
  @NotNull
  Collection<ILocation> getSublocations(@NotNull ILocation loc);

}
