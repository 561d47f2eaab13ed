/*
 * Base class for a state file whose resources are woken while any read or write lock is held and
 * put to sleep when the last holder lets go. Two AbstractLock wrappers sit over one
 * ReentrantReadWriteLock. Each wrapper calls maybeWakeup after acquiring the lock, and calls
 * clearCaches then maybeSleep before releasing it, so subclass hooks bracket every locked section.
 * load runs under the write lock, while save and forceSave run under the read lock; each clears
 * dirty only if its hook returns normally.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.buffered.ObjectHashMap;
import com.cydevia.core.util.collection.buffered.SynchronizedMap;
import com.cydevia.core.util.locks.AbstractLock;
import com.cydevia.core.util.threads.ProgressMonitorContext;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PersistentStateFile implements IPersistentStateFile {

    /**
     * Cleared after a successful load, save or forceSave; saveIfNeeded saves only while it is
     * true. It is read and written without taking any lock.
     */
    protected boolean dirty;
    private boolean disabledSave = false;

    public PersistentStateFile() {
        dirty = false;
    }

    /**
     * Must stay declared above wrlock and rdlock. Field initializers run in textual order, and
     * their instance initializers read this field.
     */
    @NotNull
    private final java.util.concurrent.locks.ReadWriteLock lock = new ReentrantReadWriteLock();

    protected final java.util.concurrent.locks.Lock readLock() {
        return rdlock;
    }

    protected final java.util.concurrent.locks.Lock writeLock() {
        return wrlock;
    }

    @NotNull
    private final java.util.concurrent.locks.Lock wrlock = new AbstractLock() {
        private final java.util.concurrent.locks.Lock writeLock;

        {
            writeLock = PersistentStateFile.this.lock.writeLock();
        }

        public void lock() {
            writeLock.lock();
            // If checkCanceled or wakeup throws, failed stays true, so the real write lock is
            // released before the exception leaves and the caller holds nothing.
            boolean failed = true;
            try {
                PersistentStateFile.this.maybeWakeup();
                failed = false;
            } finally {
                if (failed) {
                    writeLock.unlock();
                }
            }
        }

        public void unlock() {
            // The real unlock sits in finally, so the lock is freed even if clearCaches or sleep
            // throws. clearCaches runs on every release, not only the last.
            try {
                PersistentStateFile.this.clearCaches();
                PersistentStateFile.this.maybeSleep();
            } finally {
                writeLock.unlock();
            }
        }
    };

    @NotNull
    private final java.util.concurrent.locks.Lock rdlock = new AbstractLock() {
        private final java.util.concurrent.locks.Lock readLock;

        {
            readLock = PersistentStateFile.this.lock.readLock();
        }

        public void lock() {
            readLock.lock();
            boolean failed = true;
            try {
                PersistentStateFile.this.maybeWakeup();
                failed = false;
            } finally {
                if (failed) {
                    readLock.unlock();
                }
            }
        }

        public void unlock() {
            try {
                PersistentStateFile.this.clearCaches();
                PersistentStateFile.this.maybeSleep();
            } finally {
                readLock.unlock();
            }
        }
    };

    @Nullable
    public Object runLockedR(@NotNull RunnableWEx r) {
        readLock().lock();
        try {
            return r.runWRet();
        } finally {
            readLock().unlock();
        }
    }

    @Nullable
    public Object runLockedRW(@NotNull RunnableWEx r) {
        writeLock().lock();
        try {
            return r.runWRet();
        } finally {
            writeLock().unlock();
        }
    }

    /**
     * One counter, shared by read and write holders, that also serves as the monitor. Example:
     * reader A locks, 0→1, and wakeup runs; reader B locks, 1→2, and nothing runs; B unlocks, 2→1;
     * A unlocks, 1→0, and sleep runs.
     */
    @NotNull
    private volatile int[] wakeUpDepthRef = new int[1];

    /**
     * A single depth counter is shared by readers and writers. Only the holder that raises it from
     * 0 to 1 calls wakeup; the cancel check runs before the counter changes. A failed wakeup puts
     * the counter back, so the next holder wakes up again.
     */
    private void maybeWakeup() {
        ProgressMonitorContext.checkCanceled();
        synchronized (wakeUpDepthRef) {
            if (wakeUpDepthRef[0]++ == 0) {
                try {
                    wakeup();
                } catch (IOException ioe) {
                    wakeUpDepthRef[0]--;
                    throw new RuntimeException(ioe);
                }
            }
        }
    }

    private void maybeSleep() {
        synchronized (wakeUpDepthRef) {
            // Clamping to 0 stops an extra release from driving the count negative. If sleep
            // throws, the count is already 0, so the next holder wakes again.
            if (--wakeUpDepthRef[0] <= 0) {
                wakeUpDepthRef[0] = 0;
                try {
                    sleep();
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
    }

    protected abstract void wakeup() throws IOException;

    protected abstract void sleep() throws IOException;

    protected abstract void clearCaches();

    /**
     * The write lock keeps readers and savers out while loadInternal replaces the state.
     */
    public void load() throws IOException {
        writeLock().lock();
        try {
            loadInternal();
            dirty = false;
        } finally {
            writeLock().unlock();
        }
    }

    protected abstract void loadInternal() throws IOException;

    public void saveIfNeeded() throws IOException {
        if (dirty) {
            save();
        }
    }

    @Override
    public final void save() throws IOException {
        if (disabledSave)
            return;
        // Only the read lock is taken, so a save can run alongside readers but waits for any
        // writer.
        readLock().lock();
        try {
            saveInternal();
            dirty = false;
        } finally {
            readLock().unlock();
        }
    }

    public void forceSave() throws IOException {
        if (disabledSave)
            return;
        readLock().lock();
        try {
            forceSaveInternal();
            dirty = false;
        } finally {
            readLock().unlock();
        }
    }

    protected abstract void forceSaveInternal() throws IOException;

    protected abstract void saveInternal() throws IOException;

    public void enableSave() {
        disabledSave = false;
    }

    public void disableSave() {
        disabledSave = true;
    }

    public boolean isSaveDisabled() {
        return disabledSave;
    }

    /**
     * Unwraps map to CachedMap, then its SynchronizedMap, then the backing ObjectHashMap, and
     * wakes or sleeps that map according to the flag. IllegalStateException and IOException both
     * come back as an IOException naming mapName, with the original as cause.
     */
    protected void wakeUp(@NotNull Map map, @NotNull String mapName, boolean wakeup) throws IOException {
        try {
            ObjectHashMap ohm = (ObjectHashMap) ((SynchronizedMap) ((CachedMap) map).getCachedMap()).getBackingMap();
            if (wakeup)
                ohm.wakeup();
            else
                ohm.sleep();
        } catch (IllegalStateException ise) {
            throw (IOException) new IOException("'" + mapName + "' is malformed").initCause(ise);
        } catch (IOException ioe) {
            throw (IOException) new IOException("'" + mapName + "' is malformed").initCause(ioe);
        }
    }
}
