/*
 * Removes one exact revision key from every RevisionMap in a persistent map, writing an entry back
 * only when its map actually held that key.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.buffered.PersistentMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RemoveRevisionFromRevisionMap<K> {

    @NotNull
    private final PersistentMap<K, RevisionMap> targetMap;
    @Nullable
    private final String revision;

    public RemoveRevisionFromRevisionMap(@NotNull PersistentMap<K, RevisionMap> targetMap, @Nullable String revision) {
        this.targetMap = targetMap;
        this.revision = revision;
    }

    public void apply() {
        removeRevision();
    }

    public void removeRevision() {
        // The callback advances the iterator itself, and setValue runs only for changed maps, so
        // untouched maps are not rewritten.
        targetMap.iterateEntries(it -> {
            Map.Entry<K, RevisionMap> entry = it.next();
            RevisionMap revisionMap = entry.getValue();
            if (revisionMap.removeRevisions(revision)) {
                entry.setValue(revisionMap);
            }
        });
    }

}
