/*
 * Lifecycle operations of a persistent store: delete, save, forced synchronous save, clear and a
 * text dump.
 */
package com.cydevia.subterra.persistence.document.internal;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

public interface PersistentStorageOperations {
    void delete();

    void save();

    void dump(@NotNull PrintWriter w);

    void clear();

    void forceSaveSynchronous();
}
