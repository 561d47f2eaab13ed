/*
 * Keeps move events in an on-disk object list, with separate index and data files named after the
 * directory. A caching list sits in front of it. The sleep and wake hooks pass through to the
 * on-disk list. Clearing drops the cached entries. Saving flushes the cache under the base class's
 * read lock.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.collection.buffered.ObjectList64;
import com.cydevia.core.util.collection.buffered.RAFStorageFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GlobalMovedMapOnDisk extends AbstractGlobalMovedMap {

    private List<MoveEvent> events;

    public GlobalMovedMapOnDisk(@NotNull File dir) {
        super(dir);
    }

    @Override
    protected void init(@NotNull File dir) {
        // Both files sit inside dir and take dir's name as base, so a directory "m" holds "m.data"
        // and "m.ix".
        File data = new File(dir, dir.getName() + ".data");
        File ix = new File(dir, dir.getName() + ".ix");
        // Every other hook casts this field back to CachedList, and to ObjectList64 inside it, so
        // this wrapping order must stay as built here.
        this.events
            = new CachedList<>(
                new ObjectList64(
                        new RAFStorageFactory(5, ix, 0),
                        new RAFStorageFactory(4, data, 0)));
    }

    @Override
    @NotNull
    protected List<MoveEvent> getMoveEvents() {
        return this.events;
    }

    @Override
    protected void wakeup() throws IOException {
        ((ObjectList64) ((CachedList) this.events).getCachedList()).wakeup();
    }

    @Override
    protected void sleep() throws IOException {
        ((ObjectList64) ((CachedList) this.events).getCachedList()).sleep();
    }

    @Override
    protected void clearCaches() {
        ((CachedList) this.events).clearCache();
    }

    @Override
    protected void saveInternal() throws IOException {
        // The read lock is taken before the flush and released in finally, so it is freed even if
        // flushing throws.
        readLock().lock();
        try {
            ((CachedList) this.events).flush();
        } finally {
            readLock().unlock();
        }
    }

    @Override
    protected void forceSaveInternal() {
    }

}
