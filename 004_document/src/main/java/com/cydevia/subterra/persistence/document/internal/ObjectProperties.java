/*
 * Contract for properties of each local id, kept as RevisionMaps keyed by revision, with storage
 * operations inherited from PersistentStorageOperations; ObjectMapsInMemory reads, writes and
 * rolls back properties through it.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.data.identification.ILocalId;

import java.util.Comparator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ObjectProperties extends PersistentStorageOperations {

    void removeRevision(@NotNull String revision);

    void addProperties(@NotNull ILocalId localId, @Nullable Map primObjProperties, @NotNull String revision, @NotNull Comparator<String> revisionComparator);

    @Nullable
    RevisionMap get(@NotNull ILocalId localId);

    void put(@NotNull ILocalId localId, @NotNull RevisionMap objPropsMap);
}
