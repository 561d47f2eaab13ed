/*
 * Keeps the list of move events as a single value under one fixed key in a persistent map stored
 * in a file inside the given directory. Reads always fetch the list from that map. Each update
 * writes the whole list back under the same key so the map persists the change. The wrapping map
 * saves asynchronously and in a time-based way. Saving goes through that map, while the wake,
 * sleep, clear and load hooks do nothing because the map holds everything.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.buffered.AsynchronousSavingPersistentMapImpl;
import com.cydevia.core.util.collection.buffered.FileStorage;
import com.cydevia.core.util.collection.buffered.MapStorageFactoryImpl;
import com.cydevia.core.util.collection.buffered.PersistentMapImpl;
import com.cydevia.core.util.collection.buffered.TimeBasedPersistentMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GlobalMovedMapInMemory extends AbstractGlobalMovedMap {

    /**
     * Holds the single entry keyed by MOVED; it is set in init, so every other member needs init
     * to have run first.
     */
    private TimeBasedPersistentMap<String, List<MoveEvent>> map;

    private static final String MOVED = "Moved";

    public GlobalMovedMapInMemory(@NotNull File dir) {
        super(dir);
        dir.mkdirs();
    }

    @Override
    protected void init(@NotNull File dir) {
        // The backing map is stored in the file "cache.data" inside the given directory, under the
        // map name "globalMovedMap".
        PersistentMapImpl<String, List<MoveEvent>> persistentMap =
                new PersistentMapImpl<>(
                        new MapStorageFactoryImpl(FileStorage.create(new File(dir, "cache.data").toPath())),
                        "globalMovedMap");

        this.map = new TimeBasedPersistentMap<>(new AsynchronousSavingPersistentMapImpl<>(persistentMap));
        // Seeds the MOVED key with an empty list when it holds nothing, so getMoveEvents can rely
        // on notNull from the first call on.
        this.map.computeIfNull(MOVED, k -> new ArrayList<>(), null);
    }

    @Override
    protected void updateMoveEvents(int ix, @NotNull MoveEvent me) {
        super.updateMoveEvents(ix, me);
        // Puts the list back under MOVED after the base class changes it, so the map counts the
        // entry as changed and includes it in the next save.
        this.map.put(MOVED, getMoveEvents());
    }

    @Override
    @NotNull
    protected List<MoveEvent> getMoveEvents() {
        return ObjectUtils.notNull(this.map.get(MOVED));
    }

    @Override
    protected void wakeup() throws IOException {
        //no caches, no close needed
    }

    @Override
    protected void sleep() throws IOException {
        //no caches, no close needed
    }

    @Override
    protected void clearCaches() {
        //no caches
    }

    @Override
    protected void loadInternal() throws IOException {
        //map is opened in init
    }

    @Override
    protected void saveInternal() throws IOException {
        // Ordinary save through the time-based map, while forceSaveInternal below calls its
        // synchronous forced save instead.
        this.map.save();
    }

    @Override
    protected void forceSaveInternal() {
        this.map.forceSaveSynchronous();
    }
}
