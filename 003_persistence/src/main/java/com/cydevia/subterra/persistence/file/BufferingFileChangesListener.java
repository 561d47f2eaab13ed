/*
 * Wraps a file changes listener and holds back its notifications in a FIFO queue until
 * stopBuffering is called, then replays them in arrival order and passes all later notifications
 * straight through. Each notification method either appends an event object to the queue or, once
 * buffering has ended, calls the wrapped listener directly. The queue field doubles as the
 * buffering flag: non-null means buffering, and getNextEvent sets it to null for good once the
 * queue is empty. Revision notifications reach the wrapped listener only when it is an extended
 * listener.
 */
package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.LinkedList;

public class BufferingFileChangesListener implements IExtendedFileChangesListener {
    /**
     * Fixed at construction by an instanceof test; it gates revisionAdded and
     * ignoresResourceChanges.
     */
    private final boolean extended;
    private final IFileChangesListener listener;
    /**
     * Guards every change to queue, so enqueue and getNextEvent cannot interleave on it.
     */
    private final Object lock = new Object();
    /**
     * Holds IEvent objects; it is never recreated after being set to null, so an instance buffers
     * only once.
     */
    private LinkedList queue = new LinkedList();
    
    public BufferingFileChangesListener(IExtendedFileChangesListener listener) {
        // The cast selects the other constructor; extended is still derived from instanceof there.
        this((IFileChangesListener) listener);
    }
    public BufferingFileChangesListener(IFileChangesListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("Null listener not allowed");
        }
        this.extended = (listener instanceof IExtendedFileChangesListener);
        this.listener = listener;
    }
    public void stopBuffering() {
        // Each event fires on the calling thread, outside the lock. Events added by other threads
        // while draining are drained too, because the loop stops only when getNextEvent finds the
        // queue empty and nulls it. A second call fires nothing.
        for(IEvent event = getNextEvent(); event != null; event = getNextEvent()) {
            event.fireEvent(listener);
        }
    }
    //
    // IExtendedFileChangesListener
    //
    public boolean ignoresResourceChanges() {
        if(extended) {
            return ((IExtendedFileChangesListener) listener).ignoresResourceChanges();
        }
        return false;
    }
    public void revisionAdded(String repoName, String revision) {
        // With a plain listener the revision notification is dropped, both while buffering and
        // after.
        if(extended) {
            if(queue != null) {
                IEvent event = new RevisionAdded(repoName, revision);
                // False means buffering ended between the null check and the lock, so delivery
                // falls through to a direct call.
                if(enqueue(event)) {
                    return;
                }
            }
            ((IExtendedFileChangesListener) listener).revisionAdded(repoName, revision);
        }
    }

    //
    // IFileChangesListener
    //
    public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
        // Same pattern as revisionAdded: buffer while the queue exists, otherwise notify directly.
        if(queue != null) {
            IEvent event = new ResourceCopiedEvent(oldLoc, newLoc);
            if(enqueue(event)) {
                return;
            }
        }
        listener.resourceCopied(oldLoc, newLoc);
    }
    public void resourceCreated(ILocation loc) {
        if(queue != null) {
            IEvent event = new ResourceCreatedEvent(loc);
            if(enqueue(event)) {
                return;
            }
        }
        listener.resourceCreated(loc);
    }
    public void resourceModified(ILocation loc) {
        if(queue != null) {
            IEvent event = new ResourceModifiedEvent(loc);
            if(enqueue(event)) {
                return;
            }
        }
        listener.resourceModified(loc);
    }
    public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
        if(queue != null) {
            IEvent event = new ResourceMovedEvent(oldLoc, newLoc);
            if(enqueue(event)) {
                return;
            }
        }
        listener.resourceMoved(oldLoc, newLoc);
    }
    public void resourcesRemoved(Collection<ILocation> locs) {
        if(queue != null) {
            IEvent event = new ResourceRemovedEvent(locs);
            if(enqueue(event)) {
                return;
            }
        }
        listener.resourcesRemoved(locs);
    }
    private boolean enqueue(IEvent event) {
        if(event == null) {
            throw new IllegalArgumentException("Event can't be null.");
        }
        // Unlocked fast path once buffering has ended; the check is repeated under the lock
        // because stopBuffering may null the queue in between.
        if(queue == null) {
            return false;
        }
        synchronized(lock) {
            if(queue != null) {
                queue.addLast(event);
                return true;
            }
        }
        return false;
    }
    /**
     * With queue [A, B] successive calls return A, B, then null, and that last call also sets
     * queue to null, ending buffering.
     */
    private IEvent getNextEvent() {
        if(queue == null) {
            return null;
        }
        synchronized(lock) {
            if(queue != null) {
                if(!queue.isEmpty()) {
                    return (IEvent) queue.removeFirst();
                }
                else {
                    queue = null;
                }
            }
        }
        return null;
    }

    //
    // inner classes
    //
    private static class RevisionAdded implements IEvent {
        final String repoName;
        final String revision;
        public RevisionAdded(String repoName, String revision) {
            this.repoName = repoName;
            this.revision = revision;
        }
        /**
         * The cast holds because this event is created only when the wrapped listener is extended.
         */
        public void fireEvent(IFileChangesListener listener) {
            ((IExtendedFileChangesListener) listener).revisionAdded(repoName, revision);
        }
        
    }
    private static abstract class SingleLocationEvent implements IEvent {
        final ILocation location;
        public SingleLocationEvent(ILocation location) {
            this.location = location;
        }
    }
    private static abstract class DoubleLocationEvent implements IEvent {
        final ILocation loc1;
        final ILocation loc2;
        public DoubleLocationEvent(ILocation location1, ILocation location2) {
            this.loc1 = location1;
            this.loc2 = location2;
        }
    }
    private static class ResourceCreatedEvent extends SingleLocationEvent {
        public ResourceCreatedEvent(ILocation location) {
            super(location);
        }
        public void fireEvent(IFileChangesListener listener) {
            listener.resourceCreated(location);
        }
    }
    private static class ResourceModifiedEvent extends SingleLocationEvent {
        public ResourceModifiedEvent(ILocation location) {
            super(location);
        }
        public void fireEvent(IFileChangesListener listener) {
            listener.resourceModified(location);
        }
    }
    private static class ResourceRemovedEvent implements IEvent{
        /**
         * Kept as given, so the replayed call receives the same collection object.
         */
        private final Collection<ILocation> locs;
        public ResourceRemovedEvent(Collection<ILocation> locs) {
            this.locs = locs;
        }
        public void fireEvent(IFileChangesListener listener) {
            listener.resourcesRemoved(locs);
        }
    }
    private static class ResourceCopiedEvent extends DoubleLocationEvent {
        public ResourceCopiedEvent(ILocation l1, ILocation l2) {
            super(l1,l2);
        }
        public void fireEvent(IFileChangesListener listener) {
            listener.resourceCopied(loc1, loc2);
        }
    }
    private static class ResourceMovedEvent extends DoubleLocationEvent {
        public ResourceMovedEvent(ILocation l1, ILocation l2) {
            super(l1,l2);
        }
        public void fireEvent(IFileChangesListener listener) {
            listener.resourceMoved(loc1, loc2);
        }
    }
    /**
     * Each event captures the arguments of one notification and replays the matching call on the
     * wrapped listener.
     */
    private static interface IEvent {
        void fireEvent(IFileChangesListener listener);
    }
}
