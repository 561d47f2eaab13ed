/*
 * Keeps revision-aware maps between object local ids, the storage locations that hold them and
 * per-object properties, and answers queries about them for the document persistence layer. Each
 * public method wraps a private or abstract Impl method in a TxLogger began/ended pair, and the
 * Impl methods take the inherited read or write lock around their work. Subclasses own the actual
 * maps through the abstract hooks: primary map by local id, location map by revision-less
 * location, object properties, promotion log and the global moved map. Lookups across renames are
 * built by getSythetizedRevisionMap, which walks the moved map backwards and merges the primary
 * maps of earlier ids. The last processed revision is a separate value persisted in its own file
 * and guarded by that file object's monitor, not by the map lock.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.impl.RawRevisionMapContext;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Judging by the casts below, primary-map entries hold an ILocation per revision (null meaning
 * removed), location-map entries hold a LocationInfo, and object-property entries hold a Map of
 * property values.
 */
public abstract class AbstractObjectMaps extends PersistentStateFile implements IObjectMaps {

  protected static Logger log = Logger.getLogger(AbstractObjectMaps.class);

  /**
   * A property value stored in an object properties map may be one of these;
   * getPrimaryObjectProperty replaces it with the materialized result before returning it.
   */
  public interface IPropertyMaterializer extends Serializable {
    @Nullable
    IRevisionMetaData materializeProperty(@NotNull IDocumentStorage documentStorage) throws Exception;
    /**
     * When true, the materialized value overwrites the materializer in the properties map and
     * saveProperties is called, so later reads skip materialization.
     */
    boolean storeMaterializedProperty();
  }

  /**
   * Value stored in the location map for one revision: the local ids found at that location plus
   * the document format.
   */
  public static final class LocationInfo implements Serializable {

    private static final long serialVersionUID = -2022109832212699396L;

    @NotNull
    public final Collection<ILocalId> localIds;
    @Nullable
    public final String documentFormat;

    public LocationInfo(@NotNull Collection<ILocalId> localIds, @Nullable String documentFormat) {
      this.localIds = localIds;
      this.documentFormat = documentFormat;
    }

    @NotNull
    public Collection<ILocalId> getLocalIds() {
      return this.localIds;
    }

    @Nullable
    public String getDocumentFormat() {
      return this.documentFormat;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("LocationInfo[format ").append(this.documentFormat).append(", localIds ").append(this.localIds).append("]").toString();
    }

  }

  @NotNull
  protected final File lastProcessedRevisionFile;
  @Nullable
  protected String lastProcessedRevision;
  @NotNull
  protected final File objMapsDir;
  @NotNull
  protected final File promotionLogDir;
  @NotNull
  protected final Comparator<String> revisionComparator;
  @NotNull
  protected final IDocumentStorage documentStorage;
  @Nullable
  protected LastIdCache lastIdCache = null;

  /**
   * Order matters: init and initMovedMap run before lastProcessedRevisionFile is assigned, so
   * overrides must not use that field, and as with any constructor call to an overridable method,
   * subclass field initializers have not yet run. IOExceptions from reading the file or from
   * forgetPendingRevision are rethrown as RuntimeException.
   */
  public AbstractObjectMaps(@NotNull File objMapsDir, @NotNull File promotionLogDir, @NotNull Comparator<String> revisionComparator, @NotNull IDocumentStorage documentStorage) {
    this.objMapsDir = objMapsDir;
    this.promotionLogDir = promotionLogDir;
    this.revisionComparator = revisionComparator;
    this.documentStorage = documentStorage;
    init();
    initMovedMap(objMapsDir);
    try {
      this.lastProcessedRevisionFile = new File(objMapsDir, "lastProcessedRevision");
      if (this.lastProcessedRevisionFile.exists()) {
        // The whole file content read by FileHelper becomes the stored revision string.
        this.lastProcessedRevision = FileHelper.readToString(this.lastProcessedRevisionFile);
      }
      // Runs after lastProcessedRevision is loaded, so the subclass implementation can already see
      // it.
      forgetPendingRevision();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected abstract void init();
  protected abstract void initMovedMap(@NotNull File objMapsDir);
  protected abstract void forgetPendingRevision() throws IOException;
  @Nullable
  protected abstract RevisionMap getRevisionsFromLocationMap(@NotNull ILocation loc);

  @Override
  @Nullable
  public String getLastProcessedRevision() {
    try {
      TxLogger.began("ObjectMaps", "getLastProcessedRevision");
      // Reads under the file monitor so it is consistent with setLastProcessedRevision without
      // taking the map lock.
      synchronized (this.lastProcessedRevisionFile) {
        return this.lastProcessedRevision;
      }
    } finally {
      TxLogger.ended("ObjectMaps", "getLastProcessedRevision");
    }
  }

  @Override
  public void setLastProcessedRevision(@NotNull String revision) {
    try {
      TxLogger.began("ObjectMaps", "setLastProcessedRevision");
      synchronized (this.lastProcessedRevisionFile) {
        // Writing is skipped when the revision is unchanged, so repeated calls with the same value
        // do no file I/O.
        if (!revision.equals(this.lastProcessedRevision)) {
          this.lastProcessedRevision = revision;
          saveLastProcessedRevision();
        }
      }
    } finally {
      TxLogger.ended("ObjectMaps", "setLastProcessedRevision");
    }
  }

  /**
   * Reentrant with the monitor the setter already holds; nothing is written while the value is
   * null.
   */
  private void saveLastProcessedRevision() {
    synchronized (this.lastProcessedRevisionFile) {
      if (this.lastProcessedRevision != null)
        try {
          FileHelper.writeString(this.lastProcessedRevisionFile, this.lastProcessedRevision);
        } catch (IOException e) {
          // The write failure surfaces as an unchecked exception to the setter's caller.
          throw new RuntimeException(e);
        }
    }
  }

  @Nullable
  protected abstract RevisionMap getRevisionsFromPrimaryMap(@NotNull ILocalId localId);

  @Override
  public void collectRevisions(@NotNull ILocalId localId, @NotNull Collection<String> revisions) {
    try {
      TxLogger.began("ObjectMaps", "collectRevisions");
      collectRevisionsImpl(localId, revisions);
    } finally {
      TxLogger.ended("ObjectMaps", "collectRevisions");
    }
  }

  /**
   * Appends every revision the primary map records for the id in the map's order; an unknown id
   * adds nothing, and the caller's collection is never cleared first.
   */
  private void collectRevisionsImpl(@NotNull ILocalId localId, @NotNull Collection<String> revisions) {
    readLock().lock();
    try {
      RevisionMap revMap = getRevisionsFromPrimaryMap(localId);
      if (revMap != null)
        revisions.addAll(revMap.getRevisions());
    } finally {
      readLock().unlock();
    }
  }

  @NotNull
  private Collection setLocalIdRevisions(@NotNull Collection localIds, @NotNull String revision) {
    Collection ret = new ArrayList(localIds.size());
    Iterator iter = localIds.iterator();
    while (iter.hasNext()) {
      ILocalId localId = (ILocalId) iter.next();
      localId = localId.setRevision(revision);
      ret.add(localId);
    }
    return ret;
  }

  @Override
  @Nullable
  public Collection getLocalIdsForLocation(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "getLocalIdsForLocation");
      return getLocalIdsForLocationImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "getLocalIdsForLocation");
    }
  }

  @Nullable
  private Collection getLocalIdsForLocationImpl(@NotNull ILocation loc) {
    readLock().lock();
    try {
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getLocalIdsForLocation: loc=").append(loc).toString());
      String revision = loc.getRevision();
      if (revision != null)
        loc = loc.removeRevision();
      RevisionMap revMap = getRevisionsFromLocationMap(loc);
      if (revMap == null)
        return null;
      RevisionMap.Entry revMapEntry = revMap.get(revision);
      LocationInfo locInfo = (LocationInfo) revMapEntry.getValue();
      Collection col = null;
      if (locInfo != null)
        col = locInfo.getLocalIds();
      if (col == null || col.isEmpty())
        return Collections.EMPTY_LIST;
      if (revision != null)
        col = setLocalIdRevisions(col, revision);
      return Collections.unmodifiableCollection(col);
    } finally {
      readLock().unlock();
    }
  }

  @Override
  public void setLastPromoted(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "setLastPromoted");
      setLastPromotedImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "setLastPromoted");
    }
  }

  /**
   * Requires a location with a revision; the revision-less location is the key and the revision
   * the recorded value. Setting dirty lets the inherited saveIfNeeded write the change.
   */
  private void setLastPromotedImpl(@NotNull ILocation loc) {
    writeLock().lock();
    try {
      String revision = loc.getRevision();
      if (revision == null)
        throw new IllegalArgumentException(new StringBuilder().append("location ").append(loc).append(" has no revision").toString());
      loc = loc.removeRevision();
      addLastPromoted(loc, revision);
      dirty = true;
    } finally {
      writeLock().unlock();
    }
  }

  protected abstract void addLastPromoted(@NotNull ILocation loc, @NotNull String revision);

  @Override
  public void removeLocationInPromotionLog(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "removeLocationInPromotionLog");
      removeLocationInPromotionLogImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "removeLocationInPromotionLog");
    }
  }

  /**
   * The promotion log is keyed by revision-less locations, so a location carrying a revision is
   * rejected.
   */
  private void removeLocationInPromotionLogImpl(@NotNull ILocation loc) {
    writeLock().lock();
    try {
      if (loc.getRevision() != null)
        throw new IllegalArgumentException(new StringBuilder().append("location ").append(loc).append(" has revision").toString());
      removeLocationFromPromotions(loc);
    } finally {
      writeLock().unlock();
    }
  }

  protected abstract void removeLocationFromPromotions(@NotNull ILocation loc);

  @Override
  @Nullable
  public String getLastPromoted(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "getLastPromoted");
      return getLastPromotedImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "getLastPromoted");
    }
  }

  @Nullable
  private String getLastPromotedImpl(@NotNull ILocation loc) {
    readLock().lock();
    try {
      if (loc.getRevision() != null)
        throw new IllegalArgumentException(new StringBuilder().append("location ").append(loc).append(" has revision").toString());
      return getLastPromotedRevision(loc);
    } finally {
      readLock().unlock();
    }
  }

  @Nullable
  protected abstract String getLastPromotedRevision(@NotNull ILocation loc);

  @Nullable
  protected abstract String getRevisionForLocation(@NotNull ILocation loc);

  @Override
  @Nullable
  public String getLastRevision(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "getLastRevision");
      return getLastRevisionImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "getLastRevision");
    }
  }

  @Nullable
  private String getLastRevisionImpl(@NotNull ILocation loc) {
    readLock().lock();
    try {
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getLastRevision: loc=").append(loc).toString());
      if (loc.getRevision() != null) {
        RevisionMap revMap = getRevisionsFromLocationMap(loc.removeRevision());
        if (revMap != null) {
          return revMap.get(loc.getRevision()).getRevision();
        }
        return null;
      }
      return getRevisionForLocation(loc);
    } finally {
      readLock().unlock();
    }
  }

  @Override
  @Nullable
  public String getDocumentFormatForLocation(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "getDocumentFormatForLocation");
      return getDocumentFormatForLocationImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "getDocumentFormatForLocation");
    }
  }

  @Nullable
  private String getDocumentFormatForLocationImpl(@NotNull ILocation loc) {
    readLock().lock();
    try {
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getDocumentFormatForLocation: loc=").append(loc).toString());
      String revision = loc.getRevision();
      if (loc.getRevision() != null)
        loc = loc.removeRevision();
      RevisionMap revMap = getRevisionsFromLocationMap(loc);
      if (revMap == null)
        return null;
      RevisionMap.Entry revMapEntry = revMap.get(revision);
      LocationInfo locInfo = (LocationInfo) revMapEntry.getValue();
      if (locInfo == null)
        return null;
      return locInfo.getDocumentFormat();
    } finally {
      readLock().unlock();
    }
  }

  @Override
  public void getPrimaryRevisionChanges(@NotNull ILocation loc, @Nullable Collection created, @Nullable Collection modified, @Nullable Collection removed) {
    try {
      TxLogger.began("ObjectMaps", "getPrimaryRevisionChanges");
      getPrimaryRevisionChangesImpl(loc, created, modified, removed);
    } finally {
      TxLogger.ended("ObjectMaps", "getPrimaryRevisionChanges");
    }
  }

  /**
   * Sorts the location's ids into the optional out collections for one revision. If the selected
   * entry's revision differs from the asked one, the location did not change there and all ids
   * count as modified. Otherwise ids are diffed against the next older entry: old {A,B}, new {B,C}
   * gives removed A, created C, modified B. No older entry, or one without info, makes every id
   * created.
   */
  private void getPrimaryRevisionChangesImpl(@NotNull ILocation loc, @Nullable Collection created, @Nullable Collection modified, @Nullable Collection removed) {
    readLock().lock();
    try {
      if (log.isDebugEnabled()) {
        log.debug(new StringBuilder().append("getPrimaryRevisionChanges: loc=").append(loc).toString());
      }
      String revision = loc.getRevision();
      // A revision is mandatory because the diff is always relative to one specific change.
      if (revision == null)
        throw new IllegalArgumentException(new StringBuilder().append("Location ").append(loc).append(" does not have revision").toString());
      loc = loc.removeRevision();
      RevisionMap revMap = getRevisionsFromLocationMap(loc);
      if (revMap == null)
        return;
      RevisionMap.Entry revEntry = revMap.get(revision);
      LocationInfo locInfo = (LocationInfo) revEntry.getValue();
      if (locInfo == null)
        return;
      Collection localIds = locInfo.getLocalIds();
      // Entry revision not equal to the requested one means the entry was recorded earlier, so
      // nothing was added or removed at this revision.
      if (!revision.equals(revEntry.getRevision())) {
        if (modified != null)
          modified.addAll(localIds);
      } else {
        RevisionMap.Entry oldRevEntry = revMap.getOlder(revision);
        LocationInfo oldLocInfo = oldRevEntry != null ? (LocationInfo) oldRevEntry.getValue() : null;
        Collection oldLocalIds = null;
        if (oldLocInfo != null)
          oldLocalIds = oldLocInfo.getLocalIds();
        if (oldLocalIds == null) {
          if (created != null)
            created.addAll(localIds);
        } else {
          if (removed != null) {
            Iterator iter = oldLocalIds.iterator();
            while (iter.hasNext()) {
              ILocalId localId = (ILocalId) iter.next();
              if (!localIds.contains(localId))
                removed.add(localId);
            }
          }
          if (created != null) {
            Iterator iter = localIds.iterator();
            while (iter.hasNext()) {
              ILocalId localId = (ILocalId) iter.next();
              if (!oldLocalIds.contains(localId))
                created.add(localId);
            }
          }
          // Ids present both before and after are reported as modified whether or not their
          // content changed.
          if (modified != null) {
            Iterator iter = oldLocalIds.iterator();
            while (iter.hasNext()) {
              ILocalId localId = (ILocalId) iter.next();
              if (localIds.contains(localId))
                modified.add(localId);
            }
          }
        }
      }
    } finally {
      readLock().unlock();
    }
  }

  @Override
  public boolean checkNewObjectId(@NotNull ILocalId localId, boolean skipGaps) {
    try {
      TxLogger.began("ObjectMaps", "checkNewObjectId");
      return checkNewObjectIdImpl(localId, skipGaps);
    } finally {
      TxLogger.ended("ObjectMaps", "checkNewObjectId");
    }
  }

  /**
   * With skipGaps the answer is whatever lastIdCache.add returns. Otherwise the id counts as new
   * when the primary map does not know it or its entry for the null revision holds no location,
   * i.e. the object was removed.
   */
  private boolean checkNewObjectIdImpl(@NotNull ILocalId localId, boolean skipGaps) {
    if (skipGaps)
      return ObjectUtils.notNull(this.lastIdCache).add(localId);
    readLock().lock();
    try {
      RevisionMap rm = getRevisionsFromPrimaryMap(localId);
      return rm == null || rm.get(null).getValue() == null;
    } finally {
      readLock().unlock();
    }
  }

  @Override
  @NotNull
  public Map<ILocation, Collection<ILocation>> getKnownLocationsForGivenRoots(@NotNull Collection<ILocation> roots) {
    try {
      TxLogger.began("ObjectMaps", "getKnownLocationsForGivenRoots");
      return getKnownLocationsForGivenRootsImpl(roots);
    } finally {
      TxLogger.ended("ObjectMaps", "getKnownLocationsForGivenRoots");
    }
  }

  @NotNull
  protected abstract Map<ILocation, Collection<ILocation>> getKnownLocationsForGivenRootsImpl(@NotNull Collection<ILocation> roots);

  @Override
  @NotNull
  public Collection removeLocation(@NotNull ILocation loc, @Nullable ILocation movedTo, boolean checkSublocations) {
    try {
      TxLogger.began("ObjectMaps", "removeLocation");
      return removeLocationImpl(loc, movedTo, checkSublocations);
    } finally {
      TxLogger.ended("ObjectMaps", "removeLocation");
    }
  }

  @NotNull
  protected abstract Collection removeLocationImpl(@NotNull ILocation loc, @Nullable ILocation movedTo, boolean checkSublocations);

  @Override
  @NotNull
  public Collection<ILocalId> addLocation(@NotNull ILocation loc, @Nullable ILocation movedFrom, @NotNull Collection<ILocalId> ids, @NotNull String documentFormat, @Nullable Map primObjProperties) {
    try {
      TxLogger.began("ObjectMaps", "addLocation");
      return addLocationImpl(loc, movedFrom, ids, documentFormat, primObjProperties);
    } finally {
      TxLogger.ended("ObjectMaps", "addLocation");
    }
  }

  @NotNull
  protected abstract Collection<ILocalId> addLocationImpl(@NotNull ILocation loc, @Nullable ILocation movedFrom, @NotNull Collection<ILocalId> ids, @NotNull String documentFormat, @Nullable Map primObjProperties);

  /**
   * The single-location overload below delegates here through the collection overload, so one call
   * logs two nested began/ended pairs.
   */
  protected abstract void checkSublocationsImpl(@NotNull Collection<ILocation> locs, boolean added);
  
  @Override
  public void checkSublocations(@Nullable ILocation loc, boolean added) {
    try {
      TxLogger.began("ObjectMaps", "checkSublocations");
      checkSublocations(Collections.singleton(loc), added);
    } finally {
      TxLogger.ended("ObjectMaps", "checkSublocations");
    }
  }

  @Override
  public void checkSublocations(@NotNull Collection<ILocation> locs, boolean added) {
    try {
      TxLogger.began("ObjectMaps", "checkSublocations");
      checkSublocationsImpl(locs, added);
    } finally {
      TxLogger.ended("ObjectMaps", "checkSublocations");
    }
  }

  @NotNull
  protected abstract Collection getSublocationsImpl(@NotNull ILocation loc);
  
  @Override
  @NotNull
  public Collection getSublocations(@NotNull ILocation loc) {
    try {
      TxLogger.began("ObjectMaps", "getSublocations");
      return getSublocationsImpl(loc);
    } finally {
      TxLogger.ended("ObjectMaps", "getSublocations");
    }
  }

  @Override
  @Nullable
  public ILocation getPrimaryObjectLocation(@NotNull ILocalId localId) {
    try {
      TxLogger.began("ObjectMaps", "getPrimaryObjectLocation");
      return getPrimaryObjectLocationImpl(localId);
    } finally {
      TxLogger.ended("ObjectMaps", "getPrimaryObjectLocation");
    }
  }

  /**
   * Tries a direct lookup first. If that fails and the id has a container, it finds the
   * container's location, derives the container id that location encodes as a module path,
   * rebuilds the id under that container with the same prototype, object name and revision, and
   * looks that up instead.
   */
  @Nullable
  private ILocation getPrimaryObjectLocationImpl(@NotNull ILocalId localId) {
    readLock().lock();
    try {
      ILocation loc = getPrimaryObjectLocationInternal(localId);
      if (loc == null) {
        ILocalId containerId = localId.getContainerId();
        if (containerId != null) {
          // The container lookup uses the same revision as the object so both are resolved at the
          // same point in history.
          if (localId.getRevision() != null) {
            containerId = containerId.setRevision(localId.getRevision());
          }
          ILocation oldContainerLoc = getPrimaryObjectLocationInternal(containerId);
          if (oldContainerLoc != null) {
            // Only container locations ending in module.xml or document.xml yield an id; any other
            // shape ends the fallback with null.
            ILocalId oldContainerId = getLocalIdFromModuleLocation(oldContainerLoc);
            if (oldContainerId != null) {
              ILocalId oldLocalId;
              if (localId.getRevision() != null) {
                oldLocalId = LocalId.getLocalIdWithContainerAndRevision(localId.getPrototypeName(), oldContainerId, localId.getObjectName(), localId.getRevision());
              } else {
                oldLocalId = LocalId.getLocalIdWithContainer(localId.getPrototypeName(), oldContainerId, localId.getObjectName());
              }
              loc = getPrimaryObjectLocationInternal(oldLocalId);
            }
          }
        }
      }
      return loc;
    } finally {
      readLock().unlock();
    }
  }

  @Nullable
  protected ILocation getPrimaryObjectLocationInternal(@NotNull ILocalId localId) {
    if (log.isDebugEnabled())
      log.debug(new StringBuilder().append("getPrimaryObjectLocation: localId=").append(localId).toString());
    String revision = localId.getRevision();
    // Both primary and synthesized maps are keyed by revision-less ids, so the revision is kept
    // aside for the entry lookup and for stamping the result.
    if (localId.getRevision() != null)
      localId = localId.removeRevision();
    RevisionMap revMap;
    if (RawRevisionMapContext.isIn())
      revMap = getRevisionsFromPrimaryMap(localId);
    else
      revMap = getSythetizedRevisionMap(localId);
    if (revMap == null) {
      if (log.isDebugEnabled())
        log.debug("getPrimaryObjectLocation: unknown object");
      return null;
    }
    RevisionMap.Entry revMapEntry = revMap.get(revision);
    ILocation loc = (ILocation) revMapEntry.getValue();
    // A null value in the selected entry marks the object as removed at that revision.
    if (loc == null) {
      if (log.isDebugEnabled())
        log.debug("getPrimaryObjectLocation: removed object");
      return null;
    }
    if (revision != null) {
      loc = loc.setRevision(revision);
    }
    if (log.isDebugEnabled())
      log.debug(new StringBuilder().append("getPrimaryObjectLocation: found ").append(loc).toString());
    return loc;
  }

  @Override
  @Nullable
  public Collection getPrimaryObjectLocations(@NotNull ILocalId localId) {
    try {
      TxLogger.began("ObjectMaps", "getPrimaryObjectLocations");
      return getPrimaryObjectLocationsImpl(localId);
    } finally {
      TxLogger.ended("ObjectMaps", "getPrimaryObjectLocations");
    }
  }

  @Nullable
  private Collection getPrimaryObjectLocationsImpl(@NotNull ILocalId localId) {
    readLock().lock();
    try {
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectLocations: localId=").append(localId).toString());
      if (localId.getRevision() != null)
        throw new IllegalArgumentException(new StringBuilder().append("localId ").append(localId).append(" has revision").toString());
      RevisionMap revMap = getSythetizedRevisionMap(localId);
      if (revMap == null) {
        if (log.isDebugEnabled())
          log.debug("getPrimaryObjectLocations: unknown object");
        return null;
      }
      List<ILocation> ret = new ArrayList<ILocation>();
      for (Iterator iter = revMap.getRevisions().iterator(); iter.hasNext();) {
        String revision = (String) iter.next();
        ILocation loc = (ILocation) revMap.getExact(revision);
        if (loc == null) {
          continue;
        }
        ret.add(loc.setRevision(revision));
      }
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectLocations: found ").append(ret).toString());
      return Collections.unmodifiableList(ret);
    } finally {
      readLock().unlock();
    }
  }

  @NotNull
  protected abstract IGlobalMovedMap getRenameMap();

  /**
   * Builds one revision map across renames. Each pass takes the current id's primary map, keeps
   * only history since its last re-creation, merges it, then follows the rename map from the
   * location of the earliest kept revision back to the previous location and continues with the
   * first id stored there. Stops when any step yields nothing; returns null if nothing was merged.
   */
  @Nullable
  protected RevisionMap getSythetizedRevisionMap(@NotNull ILocalId localId) {
    RevisionMap map = new RevisionMap(this.revisionComparator);
    readLock().lock();
    try {
      Set<ILocalId> alreadyExaminedIds = new HashSet<ILocalId>();
      boolean firstPass = true;
      while(true) {
        // The map is keyed without revision; the id's revision only bounds the filtering on passes
        // after the first.
        RevisionMap revMapNoIdChange = getRevisionsFromPrimaryMap(localId.removeRevision());
        if (revMapNoIdChange == null) {
          break;
        }
        // On the first pass deletions are kept and nothing is trimmed; on later passes deletions
        // are dropped and revisions newer than the id's revision (stamped by
        // getLocalIdsForLocation) are removed.
        revMapNoIdChange = filterOutDeletedAndThenCreated(revMapNoIdChange, firstPass, localId.getRevision());
        if (revMapNoIdChange.isEmpty()) {
          break;
        }
        List<String> revsNoIdChange = revMapNoIdChange.getRevisions();
        // Guards against rename cycles: the same id with the same latest revision is never merged
        // twice.
        if (!alreadyExaminedIds.add(localId.setRevision(CollectionsUtil.getLast(revsNoIdChange)))) {
          break;
        }
        map.putAll(revMapNoIdChange);
        String firstRev = CollectionsUtil.getFirst(revsNoIdChange);
        ILocation first = (ILocation) revMapNoIdChange.getExact(firstRev);
        if (first == null) {
          break;
        }
        first = first.setRevision(firstRev);
        // The rename map works with absolute locations while the object maps hold relative ones,
        // hence the conversion here and back below.
        first = this.documentStorage.absolutizeLocation(first);
        ILocation previous = getRenameMap().getMovedFrom(first);
        if (previous == null) {
          break;
        }
        ILocation previousRelative = this.documentStorage.relativizeLocationWithNull(previous);
        if (previousRelative == null) {
          // A previous location outside the document storage cannot be relativized, which ends the
          // walk.
          break;
        }
        // Goes through the public method, so it takes the read lock again and logs its own
        // TxLogger pair.
        Collection<LocalId> localIds = getLocalIdsForLocation(previousRelative);
        if (localIds == null || !localIds.iterator().hasNext()) {
          break;
        }
        // Only the first id at the previous location is followed.
        localId = localIds.iterator().next();
        firstPass = false;
      }
    } finally {
      readLock().unlock();
    }
    if (map.isEmpty()) {
      map = null;
    }
    return map;
  }

  @NotNull
  protected RevisionMap filterOutDeletedAndThenCreated(@NotNull RevisionMap revMap, boolean includeDeleted, @Nullable String upToRev) {
    if (!includeDeleted && upToRev != null) {
      // Trimming works on a clone so the map owned by the subclass is left untouched.
      revMap = revMap.clone();
      revMap.removeNewerRevisions(upToRev);
    }
    RevisionMap result = new RevisionMap(this.revisionComparator);
    boolean lastWasDelete = false;
    for (String rev : revMap.getRevisions()) {
      ILocation loc = (ILocation) revMap.getExact(rev);
      if (loc == null) {
        lastWasDelete = true;
      } else if (lastWasDelete) {
        lastWasDelete = false;
        result = new RevisionMap(this.revisionComparator);
      }
      if (lastWasDelete && !includeDeleted) {
        continue;
      }
      result.put(rev, loc);
    }
    return result;
  }

  @Override
  @Nullable
  public List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId) {
    try {
      TxLogger.began("ObjectMaps", "getHistoryRevisions");
      return getHistoryRevisionsImpl(localId);
    } finally {
      TxLogger.ended("ObjectMaps", "getHistoryRevisions");
    }
  }

  @Nullable
  private List<HistoryRevision> getHistoryRevisionsImpl(@NotNull ILocalId localId) {
    readLock().lock();
    try {
      if (localId.getRevision() != null)
        throw new IllegalArgumentException(new StringBuilder().append("localId ").append(localId).append(" has revision").toString());
      RevisionMap revMap = getRevisionsFromPrimaryMap(localId);
      if (revMap == null)
        return null;
      List<HistoryRevision> objectHistory = new LinkedList<HistoryRevision>();
      for (Iterator iter = revMap.getRevisions().iterator(); iter.hasNext();) {
        String revision = (String) iter.next();
        ILocation loc = (ILocation) revMap.getExact(revision);
        objectHistory.add(new HistoryRevision(revision, loc == null));
      }
      return Collections.unmodifiableList(objectHistory);
    } finally {
      readLock().unlock();
    }
  }

  @Override
  @NotNull
  public Collection getAllPrimaryObjects() {
    try {
      TxLogger.began("ObjectMaps", "getAllPrimaryObjects");
      // Without a lastIdCache the subclass is told not to rely on one.
      return getAllPrimaryObjectsImpl(null, this.lastIdCache == null);
    } finally {
      TxLogger.ended("ObjectMaps", "getAllPrimaryObjects");
    }
  }

  @Override
  @NotNull
  public Collection getAllPrimaryObjects(@Nullable String revision) {
    try {
      TxLogger.began("ObjectMaps", "getAllPrimaryObjects");
      return getAllPrimaryObjectsImpl(revision, false);
    } finally {
      TxLogger.ended("ObjectMaps", "getAllPrimaryObjects");
    }
  }

  @NotNull
  protected abstract Collection getAllPrimaryObjectsImpl(@Nullable String revision, boolean noLastIdCache);

  @Override
  @Nullable
  public Object[] getPrimaryObjectProperty(@NotNull ILocalId localId, @NotNull String propName) {
    try {
      TxLogger.began("ObjectMaps", "getPrimaryObjectProperty");
      return getPrimaryObjectPropertyImpl(localId, propName);
    } finally {
      TxLogger.ended("ObjectMaps", "getPrimaryObjectProperty");
    }
  }

  @Nullable
  private Object[] getPrimaryObjectPropertyImpl(@NotNull ILocalId localId, @NotNull String propName) {
    readLock().lock();
    try {
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectProperty: localId=").append(localId).append(", propName=").append(propName).toString());
      String fromRevision = localId.getRevision();
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectProperty: fromRevision=").append(fromRevision).toString());
      if (localId.getRevision() != null)
        localId = localId.removeRevision();
      RevisionMap objPropsMap = getRevisionsFromObjectProperties(localId);
      if (objPropsMap == null)
        return null;
      return new Object[] {
      getPrimaryObjectProperty(objPropsMap, localId, fromRevision, propName, true), getPrimaryObjectProperty(objPropsMap, localId, fromRevision, propName, false) };
    } finally {
      readLock().unlock();
    }
  }

  @Nullable
  protected abstract RevisionMap getRevisionsFromObjectProperties(@NotNull ILocalId localId);

  @Nullable
  private Object getPrimaryObjectProperty(@NotNull RevisionMap objPropsMap, @NotNull ILocalId localId, @Nullable String fromRevision, @NotNull String propName, boolean fromOldest) {
    List revisions = objPropsMap.getRevisions();
    if (log.isDebugEnabled())
      log.debug(new StringBuilder().append("getPrimaryObjectProperty: revisions=").append(revisions).toString());
    // Starting the list iterator at size lets the reverse scan walk backward with hasPrevious and
    // previous.
    for (ListIterator iter = revisions.listIterator(fromOldest ? 0 : revisions.size()); fromOldest ? iter.hasNext() : iter.hasPrevious();) {
      String revision = (String) (fromOldest ? iter.next() : iter.previous());
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectProperty: revision=").append(revision).toString());
      if (fromRevision != null) {
        int comp = this.revisionComparator.compare(revision, fromRevision);
        if (fromOldest ? comp < 0 : comp > 0) {
          if (log.isDebugEnabled())
            log.debug("getPrimaryObjectProperty: not in range");
          continue;
        }
      }
      Map props = (Map) objPropsMap.getExact(revision);
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectProperty: props=").append(props).toString());
      // containsKey is used so that a key present with a null value still ends the scan, returning
      // null.
      if (props == null || !props.containsKey(propName)) {
        continue;
      }
      Object ret = props.get(propName);
      if (ret instanceof IPropertyMaterializer) {
        if (log.isDebugEnabled())
          log.debug(new StringBuilder().append("getPrimaryObjectProperty: materializer ").append(ret).toString());
        // Saving a materialized value happens while only the read lock is held, from inside a
        // query.
        try {
          IPropertyMaterializer materializer = (IPropertyMaterializer)ret;
          ret = materializer.materializeProperty(this.documentStorage);
          if (materializer.storeMaterializedProperty()) {
            props.put(propName, ret);
            saveProperties(objPropsMap, localId);
          }
        } catch (Exception e) {
          log.error(new StringBuilder().append("Unable to materialize property ").append(propName).append(" for ").append(localId).toString(), e);
          // A failed materialization ends the scan with null; older or newer revisions are not
          // tried.
          ret = null;
        }
      }
      if (log.isDebugEnabled())
        log.debug(new StringBuilder().append("getPrimaryObjectProperty: return ").append(ret).toString());
      return ret;
    }
    if (log.isDebugEnabled())
      log.debug("getPrimaryObjectProperty: nothing");
    return null;
  }

  protected abstract void saveProperties(@NotNull RevisionMap objPropsMap, @NotNull ILocalId localId);

  @Override
  public void clear() {
    try {
      TxLogger.began("ObjectMaps", "clear");
      clearImpl();
    } finally {
      TxLogger.ended("ObjectMaps", "clear");
    }
  }

  protected abstract void clearImpl();
  
  @Override
  public void registerMoveEvent(@NotNull ILocation oldLoc, @NotNull ILocation newLoc) {
    try {
      TxLogger.began("ObjectMaps", "registerMoveEvent");
      getRenameMap().registerMoveEvent(oldLoc, newLoc);
    } finally {
      TxLogger.ended("ObjectMaps", "registerMoveEvent");
    }
  }

  @Override
  @Nullable
  public ILocation getMovedTo(@NotNull ILocation location) {
    try {
      TxLogger.began("ObjectMaps", "getMovedTo");
      return getRenameMap().getMovedTo(location);
    } finally {
      TxLogger.ended("ObjectMaps", "getMovedTo");
    }
  }

  @Override
  public void loadInternal() throws IOException {
    try {
      TxLogger.began("ObjectMaps", "loadInternal");
      loadInternalImpl();
    } finally {
      TxLogger.ended("ObjectMaps", "loadInternal");
    }
  }

  protected abstract void loadInternalImpl() throws IOException;

  @Override
  public void saveIfNeeded() throws IOException {
    try {
      TxLogger.began("ObjectMaps", "saveIfNeeded");
      getRenameMap().saveIfNeeded();
      super.saveIfNeeded();
    } finally {
      TxLogger.ended("ObjectMaps", "saveIfNeeded");
    }
  }

  @Override
  @NotNull
  public Collection<ILocalId> forgetHistory(@NotNull String revision) {
    try {
      TxLogger.began("ObjectMaps", "forgetHistory");
      return forgetHistoryImpl(revision);
    } finally {
      TxLogger.ended("ObjectMaps", "forgetHistory");
    }
  }

  @NotNull
  protected abstract Collection<ILocalId> forgetHistoryImpl(@NotNull String revision);

  @Override
  public void reindexEnd(boolean wasEmpty) {
    try {
      TxLogger.began("ObjectMaps", "reindexEnd");
      reindexEndImpl(wasEmpty);
    } finally {
      TxLogger.ended("ObjectMaps", "reindexEnd");
    }
  }

  protected abstract void reindexEndImpl(boolean wasEmpty);

  @Override
  public void enableSave() {
    getRenameMap().enableSave();
    super.enableSave();
  }

  @Override
  public void disableSave() {
    getRenameMap().disableSave();
    super.disableSave();
  }

  /**
   * Compares two revisions and returns true if the first is older than the second one. The basic
   * implementation just compares string/numbers as longs ignoring the differences in revision
   * number formats.
   * @param r1
   * @param r2
   * @return true if r1 is older than r2
   */
  protected static boolean isOlderRevision(@NotNull String r1, @NotNull String r2) {
    if (Long.parseLong(r1) < Long.parseLong(r2)) {
      return true;
    }
    return false;
  }

  /**
   * Obtains a ILocalId of the module. Looks into "module.xml" or "document.xml" inside
   * a folder that is named by the ILocalId's content.
   *
   * @param loc ILocation to extract LocalId from
   *
   * @return the local id if the location points to module.xml or document.xml, or null if not.
   */
  @Nullable
  public static ILocalId getLocalIdFromModuleLocation(@NotNull ILocation loc) {
    // Both file names produce a Module id; module.xml is checked first.
    ILocalId localId = getLocalIdFromLocation(loc, "Module", "module.xml");
    if (localId == null) {
      localId = getLocalIdFromLocation(loc, "Module", "document.xml");
    }
    return localId;
  }

  /**
   * Obtains a ILocalId of the wiki page. Looks into "page.xml" inside
   * a folder that is named by the ILocalId's content.
   *
   * @param loc ILocation to extract LocalId from
   *
   * @return the local id if the location points to page.xml or null if not.
   */
  @Nullable
  public static ILocalId getLocalIdFromWikiLocation(@NotNull ILocation loc) {
    return getLocalIdFromLocation(loc, "WikiPage", "page.xml");
  }

  /**
   * Extracts a ILocalId with a specified prototypeName and lastComponent.
   *
   * @param loc ILocation to extract LocalId from
   * @param prototypeName prototype name for the extracted LocalId, must not be null.
   * @param lastComponent name the last component of the location must have; the component before it
   * is used as LocalId name, must not be null.
   * @return the ILocalId or null
   */
  @Nullable
  private static ILocalId getLocalIdFromLocation(@NotNull ILocation loc, @NotNull String prototypeName, @NotNull String lastComponent) {
    // Needs at least three components. Example: components ending in Proj, MyMod, module.xml give
    // a Module id named MyMod in a moduleFolder container named Proj.
    if (loc.getComponentCount() >= 3 && lastComponent.equals(loc.getLastComponent())) {
      String folder = loc.getComponent(loc.getComponentCount() - 3);
      String name = loc.getComponent(loc.getComponentCount() - 2);
      ILocalId folderId = LocalId.getLocalId("moduleFolder", folder);
      return LocalId.getLocalIdWithContainer(prototypeName, folderId, name);
    }
    return null;
  }

}
