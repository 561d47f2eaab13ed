/*
 * Tracks, per prototype name and per container, the highest number found in the object names of
 * non-temporary local ids. add takes the leading digits of the name for the "Attachment" prototype
 * and the trailing digits for any other, and stores the number only when it beats the stored one.
 * getLastId returns 0 when nothing is stored. Containers are used as keys through
 * ComparableLocalId.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.MemorySavingMap;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LastIdCache {
  
  /**
   * Equality follows compare, which looks only at object names along the container chain, so two
   * ids that differ only in prototype or revision compare equal; null sorts before any non-null
   * id.
   */
  private static class ComparableLocalId implements Comparable<ComparableLocalId> {
    @Nullable
    private final ILocalId inner;
    
    private static int compare(@Nullable ILocalId lid1, @Nullable ILocalId lid2) {
      if (lid1 == null)
        return lid2 == null ? 0 : -1;
      if (lid2 == null)
        return 1;
      int c = lid1.getObjectName().compareTo(lid2.getObjectName());
      if (c == 0)
        c = compare(lid1.getContainerId(), lid2.getContainerId());
      return c;
    }
    
    public ComparableLocalId(@Nullable ILocalId inner) {
      this.inner = inner;
    }

    public int compareTo(ComparableLocalId o) {
      return compare(inner, o.inner);
    }
    
    public int hashCode() {
      return inner != null ? inner.hashCode() : 0;
    }
    
    public boolean equals(Object o) {
      if (o instanceof ComparableLocalId) {
        if (compareTo((ComparableLocalId) o) == 0)
          return true;
      }
      
      return false;
    }
    
    public String toString() {
      return String.valueOf(inner);
    }
  }

  @NotNull
  private final Map<String, Map<ComparableLocalId, Integer>> lastIds = new HashMap<>();
  
  /**
   * Reads leading digits, e.g. "12abc" gives 12 and "abc" gives 0.
   */
  private int parseAttachmentId(@NotNull String objectName) {
    int ix;
    for (ix = 0; ix < objectName.length(); ++ix) {
      if (!Character.isDigit(objectName.charAt(ix)))
        break;
    }
    return parseInt(objectName.substring(0, ix));
  }
  
  /**
   * Reads trailing digits, e.g. "WI-345" gives 345; a name ending in a non-digit gives 0.
   */
  private int parseGenericId(@NotNull String objectName) {
    int ix;
    for (ix= objectName.length() - 1; ix >= 0; --ix) {
      if (!Character.isDigit(objectName.charAt(ix)))
        break;
    }
    return parseInt(objectName.substring(ix + 1));
  }
  
  private int parseInt(@NotNull String id) {
    int i = 0;
    // An empty string or one longer than nine digits yields 0; nine digits (at most 999999999)
    // always fit in an int, so the parse never overflows.
    if (id.isEmpty() || id.length() > 9)
      return i;
    
    try {
      i = Integer.parseInt(id);
    } catch (NumberFormatException nfe) {
      Logger.getLogger(getClass()).error("Cannot parse, id: " + id, nfe);
    }
    
    return i;
  }

  public boolean add(
      @NotNull ILocalId lid) {
    if (!lid.isTemporary()) {
      String proto = lid.getPrototypeName();
      Map<ComparableLocalId, Integer> container2lastId = lastIds.get(proto);
      // The inner map is created the first time a prototype is seen.
      if (container2lastId == null) {
        lastIds.put(proto, container2lastId = Collections.synchronizedMap(new MemorySavingMap<>()));
      }
      
      int id = "Attachment".equals(proto)
          ? parseAttachmentId(lid.getObjectName())
          : parseGenericId(lid.getObjectName());
      
      // The key is the container id, not the object itself, so ids of one prototype under the same
      // container share one counter; a null container is a valid key.
      ComparableLocalId key = new ComparableLocalId(lid.getContainerId());

      Integer lastId = container2lastId.get(key);
      // Returns true only when the stored value changes; e.g. with 7 stored, adding 5 or 7 returns
      // false and leaves 7.
      if (lastId == null || id > lastId.intValue()) {
        container2lastId.put(key, Integer.valueOf(id));
        return true;
      }
    }
    
    return false;
  }
  
  public int getLastId(
      @NotNull String proto, @Nullable ILocalId containerId) {
    int lastId = 0;
    Map<ComparableLocalId, Integer> container2lastId = lastIds.get(proto);
    if (container2lastId != null) {
      Integer i = container2lastId.get(new ComparableLocalId(containerId));
      if (i != null) {
        lastId = i.intValue();
      }
    }
    
    return lastId;
  }
}
