/*
 * Stores object properties per local id in a persistent map wrapped in asynchronous-saving and
 * time-based layers, and every call delegates to that wrapped map. addProperties creates a
 * RevisionMap on demand, stores a copy of the properties under the revision, and puts the map back
 * so the change is recorded.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.buffered.AsynchronousSavingPersistentMapImpl;
import com.cydevia.core.util.collection.buffered.PersistentMap;
import com.cydevia.core.util.collection.buffered.TimeBasedPersistentMap;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPropertiesImpl implements ObjectProperties {

    @NotNull
    private final TimeBasedPersistentMap<ILocalId, RevisionMap> map;

    public ObjectPropertiesImpl(@NotNull PersistentMap<ILocalId, RevisionMap> map) {
        // The caller's map is only reached through these two wrappers from here on.
        this.map = new TimeBasedPersistentMap<>(new AsynchronousSavingPersistentMapImpl<>(map));
    }

    @Override
    public void removeRevision(@NotNull String revision) {
        // Drops the given revision from the revision maps stored for local ids.
        new RemoveRevisionFromRevisionMap<>(map, revision).apply();
    }

    @Override
    public void addProperties(@NotNull ILocalId localId, @Nullable Map primObjProperties,
                              @NotNull String revision, @NotNull Comparator<String> revisionComparator) {
        // Null or empty properties record nothing, so no revision entry is created or overwritten
        // for that id.
        if (primObjProperties != null && !primObjProperties.isEmpty()) {
            // When the id has no entry, a new RevisionMap ordered by the given comparator is
            // created. The properties are then copied, so later changes to the caller's map do not
            // reach the stored one.
            RevisionMap objPropsMap = ObjectUtils.notNull(map.computeIfNull(localId,
                    o -> new RevisionMap(revisionComparator), null));
            //noinspection unchecked
            objPropsMap.put(revision, new HashMap<>(primObjProperties));
            // Put back so the persistent map records the change to an existing revision map.
            map.put(localId, objPropsMap);
        }
    }

    @Override
    @Nullable
    public RevisionMap get(@NotNull ILocalId localId) {
        return map.get(localId);
    }

    @Override
    public void put(@NotNull ILocalId localId, @NotNull RevisionMap objPropsMap) {
        map.put(localId, objPropsMap);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public void save() {
        map.save();
    }

    @Override
    public void dump(@NotNull PrintWriter w) {
        w.println("Object properties map:");
        new MapWithRevisionsMapDumper<>(map).dump(w);
    }

    @Override
    public void delete() {
        map.delete();
    }

    @Override
    public void forceSaveSynchronous() {
        map.forceSaveSynchronous();
    }
}
