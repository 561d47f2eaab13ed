/*
 * Prints a persistent map whose values are revision maps as a two-level listing. Each key gets a
 * two-space indented line, followed by each revision and its value from the revision map's backing
 * sorted map on four-space indented lines, in that map's iteration order. A key whose value is
 * null gets a single line ending in null.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.buffered.PersistentMap;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class, simmilar as {@linkplain MapDumper}, but can be used by maps, which values are {@linkplain RevisionMap}.
 *
 * @see MapDumper
 * @see RevisionMap
 */
class MapWithRevisionsMapDumper<K> {

    @NotNull
    private final PersistentMap<K, RevisionMap> map;

    public MapWithRevisionsMapDumper(@NotNull PersistentMap<K, RevisionMap> map) {
        this.map = map;
    }

    public void dump(@NotNull PrintWriter w) {
        map.forEach((key, revMap) -> {
            if (revMap != null) {
                w.println("  " + key + ": ");
                Iterator revMapIter = revMap.getBackingSortedMap().entrySet().iterator();
                while (revMapIter.hasNext()) {
                    Map.Entry sortedEntry = (Map.Entry) revMapIter.next();
                    String revision = (String) sortedEntry.getKey();
                    Object value = sortedEntry.getValue();
                    w.println("    " + revision + ": " + value);
                }
            } else {
                w.println("  " + key + ": null");
            }
        });
    }
}
