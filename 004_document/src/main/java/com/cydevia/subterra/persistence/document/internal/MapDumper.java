/*
 * Prints every entry of a persistent map on its own line, indented by two spaces, as key, colon
 * and value in their string forms.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.buffered.PersistentMap;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class used to dump mappings on demand.
 */
class MapDumper<K, V> {

    @NotNull
    private final PersistentMap<K, V> map;

    public MapDumper(@NotNull PersistentMap<K, V> map) {
        this.map = map;
    }

    public void dump(@NotNull PrintWriter w) {
        map.forEach((key, value) -> w.println("  " + key + ": " + value));
    }
}
