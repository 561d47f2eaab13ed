// Stand-in for the host platform's revisioned repository, which the host hands to the persistence
// engine as its IFileStorage. It keeps the repository in a local folder.
package com.cydevia.host.file;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.host.tx.HostTransaction;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.ITransactionProvider;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.UnsupportedOperationException;
import com.cydevia.subterra.persistence.file.IExtendedFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IResourceProperties;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.file.impl.ExtendedRevisionMetaData;
import com.cydevia.subterra.persistence.file.impl.RevisionMetaData;
import com.cydevia.subterra.persistence.location.ResourceConflictException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * A repository with numbered revisions "1", "2", ...; "0" is the empty repository. Revision N is
 * kept in the folder N of the storage folder: rev.properties holds its author, date, message and
 * its changes in order, and the file i holds the content written by change i. At start the
 * revisions are read back and replayed into the head tree. Older trees are replayed on demand.
 * <p>
 * The writes of a thread inside an active transaction of the transaction provider go to a private
 * copy of the head tree, which that thread reads, and become one revision when the transaction
 * commits; a rollback drops them. Any other write makes a revision of its own. The listeners get
 * the changes of a revision after it is made, then revisionAdded. A location without a repository
 * name lies in the repository "default".
 */
public class LocalFileStorage implements IFileStorage {

    private static final Logger log = Logger.getLogger(LocalFileStorage.class);

    private static final String DEFAULT_REPOSITORY = "default";

    private static final String OLDEST_REVISION = "0";

    /** Author of the revisions made outside a transaction. */
    private static final String SYSTEM_AUTHOR = "system";

    private final File dir;

    private final ITransactionProvider txProvider;

    /** Revision N at index N-1. */
    private final List<Revision> revisions = new ArrayList<Revision>();

    /** Key (see {@link #key(ILocation)}) to entry, at the last revision. */
    private final TreeMap<String, Entry> head = new TreeMap<String, Entry>();

    private final Map<Transaction, Pending> pendings = new HashMap<Transaction, Pending>();

    private final List<Registration> listeners = new ArrayList<Registration>();

    /**
     * @param dir the folder of the repository, read when it holds revisions
     * @param txProvider gives the transaction of the thread; may be null
     */
    public LocalFileStorage(File dir, ITransactionProvider txProvider) throws PersistenceException {
        this.dir = dir;
        this.txProvider = txProvider;
        dir.mkdirs();
        try {
            for (int n = 1; new File(dir, n + "/rev.properties").isFile(); n++) {
                Revision r = readRevision(String.valueOf(n));
                revisions.add(r);
                for (Change c : r.changes) {
                    apply(head, c, r.name);
                }
            }
        } catch (IOException e) {
            throw new PersistenceException("Cannot read the repository in " + dir, e);
        }
    }

    // ////////// basic operations /////////

    @Override
    public boolean isConnected() {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public synchronized boolean exists(ILocation loc) throws PersistenceException {
        return entry(view(loc), key(loc)) != null;
    }

    @Override
    public synchronized boolean isFolder(ILocation loc) throws PersistenceException {
        Entry e = entry(view(loc), key(loc));
        return e != null && e.folder;
    }

    @Override
    public synchronized boolean isFile(ILocation loc) throws PersistenceException {
        Entry e = entry(view(loc), key(loc));
        return e != null && !e.folder;
    }

    @Override
    public void makeFolders(final ILocation loc) throws PersistenceException {
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                List<String> missing = new ArrayList<String>();
                String k = key(loc);
                while (k != null && entry(p.tree, k) == null) {
                    missing.add(0, k);
                    k = parentKey(k);
                }
                if (k != null && !entry(p.tree, k).folder) {
                    throw new ResourceConflictException(location(k, null), loc, "a file is in the way");
                }
                for (String folder : missing) {
                    add(p, new Change('F', folder, null, null, null, null));
                }
            }
        });
    }

    /**
     * Creates an empty file; its folder must exist.
     */
    @Override
    public void create(final ILocation aLoc) throws PersistenceException {
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                checkFree(p.tree, aLoc);
                add(p, new Change('A', key(aLoc), null, null, null, new byte[0]));
            }
        });
    }

    @Override
    public void delete(final ILocation aLoc) throws PersistenceException {
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                existing(p.tree, aLoc);
                add(p, new Change('D', key(aLoc), null, null, null, null));
            }
        });
    }

    @Override
    public void move(final ILocation aOldLoc, final ILocation aNewLoc) throws PersistenceException {
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                existing(p.tree, aOldLoc);
                checkFree(p.tree, aNewLoc);
                List<Change> placed = placeCopy(p.tree, key(aOldLoc), key(aNewLoc));
                add(p, new Change('V', key(aOldLoc), key(aNewLoc), null, null, null));
                for (Change c : placed) {
                    add(p, c);
                }
            }
        });
    }

    @Override
    public void copy(final ILocation aOldLoc, final ILocation aNewLoc) throws PersistenceException {
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                TreeMap<String, Entry> source = aOldLoc.hasRevision() ? treeAt(aOldLoc.getRevision()) : p.tree;
                existing(source, aOldLoc);
                checkFree(p.tree, aNewLoc);
                add(p, new Change('C', key(aOldLoc), key(aNewLoc), aOldLoc.getRevision(), null, null));
                for (Change c : placeCopy(source, key(aOldLoc), key(aNewLoc))) {
                    add(p, c);
                }
            }
        });
    }

    @Override
    public Collection getSubLocations(ILocation aLoc, boolean aRecursive) throws PersistenceException {
        return getSubLocations(aLoc, aRecursive, true);
    }

    /**
     * @return the locations below aLoc, without aLoc, with the revision of aLoc
     */
    @Override
    public synchronized Collection getSubLocations(ILocation aLoc, boolean aRecursive, boolean includeFiles) throws PersistenceException {
        TreeMap<String, Entry> tree = view(aLoc);
        String k = key(aLoc);
        Collection<ILocation> result = new ArrayList<ILocation>();
        if (!existing(tree, aLoc).folder) {
            return result;
        }
        int start = isRoot(k) ? k.length() : k.length() + 1;
        for (Map.Entry<String, Entry> sub : subtree(tree, k).entrySet()) {
            if ((aRecursive || sub.getKey().indexOf('/', start) < 0) && (includeFiles || sub.getValue().folder)) {
                result.add(location(sub.getKey(), aLoc.getRevision()));
            }
        }
        return result;
    }

    @Override
    public IResourceProperties getResourceProperties(ILocation aLoc) throws PersistenceException {
        throw new UnsupportedOperationException("getResourceProperties is not used by the library");
    }

    // ////////// file operations //////////

    @Override
    public void setContent(ILocation aLoc, InputStream aInput) throws PersistenceException {
        setContent(aLoc, aInput, null);
    }

    /**
     * The content is kept as given whatever aCompressed says.
     */
    @Override
    public void setContent(final ILocation aLoc, InputStream aInput, Boolean aCompressed) throws PersistenceException {
        final byte[] data;
        try {
            data = aInput.readAllBytes();
        } catch (IOException e) {
            throw new PersistenceException("Cannot read the content for " + aLoc, e);
        }
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                if (existing(p.tree, aLoc).folder) {
                    throw new ClassCastException(aLoc + " is a folder");
                }
                add(p, new Change('M', key(aLoc), null, null, null, data));
            }
        });
    }

    @Override
    public synchronized InputStream getContent(ILocation aLoc) throws PersistenceException {
        Entry e = existing(view(aLoc), aLoc);
        if (e.folder) {
            throw new ClassCastException(aLoc + " is a folder");
        }
        if (e.data != null) {
            return new ByteArrayInputStream(e.data);
        }
        try {
            return new FileInputStream(e.file);
        } catch (IOException ioe) {
            throw new PersistenceException("Cannot read the content of " + aLoc, ioe);
        }
    }

    // ////////// versioning operations //////////

    /**
     * @return for a file the revision it is seen at (its own or the last one), for a folder its
     *         last changed revision
     */
    @Override
    public synchronized String getCurrentRevision(ILocation aLoc) throws PersistenceException {
        Entry e = existing(view(aLoc), aLoc);
        if (e.folder) {
            return e.rev;
        }
        return aLoc.hasRevision() ? aLoc.getRevision() : String.valueOf(revisions.size());
    }

    /**
     * A change below a folder changes the folder too.
     */
    @Override
    public synchronized String getLastChangedRevision(ILocation aLoc) throws PersistenceException {
        return existing(view(aLoc), aLoc).rev;
    }

    @Override
    public List getRevisionLocationChanges(ILocation aLoc, String aRevision) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized IRevisionMetaData getRevisionMetaData(ILocation aLoc, boolean includeLocationChanges) throws PersistenceException {
        return metaData(existing(view(aLoc), aLoc).rev, key(aLoc), includeLocationChanges);
    }

    @Override
    public List getRevisionsMetaData(ILocation aLoc, String latestRevision, boolean includeLocationChanges) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    // ////////// custom resource properties //////////

    @Override
    public void setCustomProperty(final ILocation location, final String key, final String value) throws PersistenceException {
        write(new Op() {
            public void run(Pending p) throws PersistenceException {
                existing(p.tree, location);
                add(p, new Change('P', key(location), key, value, null, null));
            }
        });
    }

    @Override
    public String getCustomProperty(ILocation location, String key) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Map getCustomProperties(ILocation aLoc) throws PersistenceException {
        Entry e = existing(view(aLoc), aLoc);
        return e.props == null ? Collections.emptyMap() : Collections.unmodifiableMap(e.props);
    }

    @Override
    public void removeCustomProperty(ILocation aLoc, String key) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    // ////////// listener handling //////////

    @Override
    public void addFileChangesListener(IFileChangesListener aListener) {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * The listener gets the changes at, below or above the locations (all changes for null).
     */
    @Override
    public synchronized void addFileChangesListener(IFileChangesListener aListener, Collection aLocCol) {
        listeners.add(new Registration(aListener, aLocCol));
    }

    /**
     * Removes one registration of the listener.
     */
    @Override
    public synchronized void removeFileChangesListener(IFileChangesListener aListener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).listener == aListener) {
                listeners.remove(i);
                return;
            }
        }
    }

    /**
     * Replays the changes of the revisions after aLastRevision to the listener, as they were sent
     * when each revision was made.
     */
    @Override
    public void stuffFileChangesListener(IFileChangesListener aListener, Collection aLocCol, String aLastRevision) throws PersistenceException {
        List<Revision> todo;
        synchronized (this) {
            todo = new ArrayList<Revision>(revisions.subList(number(aLastRevision), revisions.size()));
        }
        for (Revision r : todo) {
            send(aListener, aLocCol, r);
        }
    }

    // ////////// other operations //////////

    @Override
    public int compareRevisions(String aRevision1, String aRevision2) {
        return Long.compare(Long.parseLong(aRevision1), Long.parseLong(aRevision2));
    }

    @Override
    public Comparator getRevisionComparator() {
        return new RevisionComparator();
    }

    @Override
    public String getOldestRevisionName() {
        return OLDEST_REVISION;
    }

    @Override
    public ILocation getLocationForAccessibleURI(String accessibleURI) {
        throw new java.lang.UnsupportedOperationException("getLocationForAccessibleURI is not used by the library");
    }

    // ////////// writing //////////

    private interface Op {
        /** Checks the write against p's tree, then adds its changes to p. */
        void run(Pending p) throws PersistenceException;
    }

    /**
     * Runs op on the pending changes of the thread's transaction, or else makes a revision of it
     * and sends it to the listeners.
     */
    private void write(Op op) throws PersistenceException {
        Revision made;
        synchronized (this) {
            Transaction tx = activeTransaction();
            if (tx != null) {
                op.run(pending(tx));
                return;
            }
            Pending p = new Pending(SYSTEM_AUTHOR, null);
            op.run(p);
            made = commit(p);
        }
        if (made != null) {
            fire(made);
        }
    }

    private Transaction activeTransaction() throws PersistenceException {
        Transaction tx = txProvider != null ? txProvider.getTransaction() : null;
        try {
            return tx != null && tx.getStatus() == Status.STATUS_ACTIVE ? tx : null;
        } catch (Exception e) {
            throw new PersistenceException("Invalid transaction", e);
        }
    }

    /**
     * The pending changes of tx, made on first use: they become a revision before the transaction
     * completes and are sent to the listeners after it committed.
     */
    private Pending pending(final Transaction tx) throws PersistenceException {
        Pending p = pendings.get(tx);
        if (p != null) {
            return p;
        }
        if (tx instanceof HostTransaction) {
            p = new Pending(((HostTransaction) tx).getAuthor(), ((HostTransaction) tx).getMessage());
        } else {
            p = new Pending(SYSTEM_AUTHOR, null);
        }
        final Pending txPending = p;
        try {
            tx.registerSynchronization(new Synchronization() {
                private Revision made;

                public void beforeCompletion() {
                    synchronized (LocalFileStorage.this) {
                        try {
                            made = commit(txPending);
                        } catch (PersistenceException e) {
                            throw new IllegalStateException("Cannot make the revision", e);
                        }
                    }
                }

                /**
                 * A revision made is sent even if a later beforeCompletion rolled the transaction
                 * back, since it stays in the repository.
                 */
                public void afterCompletion(int status) {
                    synchronized (LocalFileStorage.this) {
                        pendings.remove(tx);
                    }
                    if (made != null) {
                        fire(made);
                    }
                }
            });
        } catch (Exception e) {
            throw new PersistenceException("Cannot join the transaction", e);
        }
        pendings.put(tx, p);
        return p;
    }

    private void add(Pending p, Change c) {
        p.changes.add(c);
        apply(p.tree, c, String.valueOf(revisions.size()));
    }

    /**
     * Writes the pending changes as the next revision and applies them to the head tree.
     *
     * @return the revision, null when there was no change
     */
    private Revision commit(Pending p) throws PersistenceException {
        if (p.changes.isEmpty()) {
            return null;
        }
        String name = String.valueOf(revisions.size() + 1);
        File revDir = new File(dir, name);
        Revision r = new Revision(name, p.author, new Date(), p.message);
        try {
            // left over by a write that did not end
            StreamUtils.recursiveDelete(revDir);
            revDir.mkdirs();
            Properties props = new Properties();
            props.setProperty("author", r.author);
            props.setProperty("date", String.valueOf(r.date.getTime()));
            if (r.message != null) {
                props.setProperty("message", r.message);
            }
            props.setProperty("count", String.valueOf(p.changes.size()));
            for (int i = 0; i < p.changes.size(); i++) {
                Change c = p.changes.get(i);
                File file = c.file;
                if (c.data != null) {
                    file = new File(revDir, String.valueOf(i));
                    Files.write(file.toPath(), c.data);
                }
                if (file != null) {
                    props.setProperty("r." + i, file.getParentFile().getName() + "/" + file.getName());
                }
                props.setProperty("c." + i, c.type + "\t" + c.key + (c.other != null ? "\t" + c.other : ""));
                if (c.value != null) {
                    props.setProperty("v." + i, c.value);
                }
                r.changes.add(new Change(c.type, c.key, c.other, c.value, file, null));
            }
            File tmp = new File(revDir, "rev.properties.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                props.store(out, null);
            }
            Files.move(tmp.toPath(), new File(revDir, "rev.properties").toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new PersistenceException("Cannot write revision " + name, e);
        }
        revisions.add(r);
        for (Change c : r.changes) {
            apply(head, c, name);
        }
        return r;
    }

    private Revision readRevision(String name) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, name + "/rev.properties"))) {
            props.load(in);
        }
        Revision r = new Revision(name, props.getProperty("author"), new Date(Long.parseLong(props.getProperty("date"))),
                props.getProperty("message"));
        int count = Integer.parseInt(props.getProperty("count"));
        for (int i = 0; i < count; i++) {
            String[] parts = props.getProperty("c." + i).split("\t");
            String ref = props.getProperty("r." + i);
            r.changes.add(new Change(parts[0].charAt(0), parts[1], parts.length > 2 ? parts[2] : null,
                    props.getProperty("v." + i), ref != null ? new File(dir, ref) : null, null));
        }
        return r;
    }

    // ////////// trees //////////

    /**
     * @return the changes that place the resource at from and all below it at to
     */
    private static List<Change> placeCopy(TreeMap<String, Entry> source, String from, String to) {
        TreeMap<String, Entry> entries = new TreeMap<String, Entry>(subtree(source, from));
        entries.put(from, entry(source, from));
        List<Change> result = new ArrayList<Change>();
        for (Map.Entry<String, Entry> en : entries.entrySet()) {
            String target = to + en.getKey().substring(from.length());
            Entry e = en.getValue();
            result.add(new Change(e.folder ? 'f' : 'a', target, null, null, e.file, e.data));
            if (e.props != null) {
                for (Map.Entry<String, String> prop : e.props.entrySet()) {
                    result.add(new Change('P', target, prop.getKey(), prop.getValue(), null, null));
                }
            }
        }
        return result;
    }

    /**
     * Applies the change to the tree; the resource and the folders above it get revision rev.
     */
    private static void apply(TreeMap<String, Entry> tree, Change c, String rev) {
        Entry old = tree.get(c.key);
        switch (c.type) {
            case 'F':
            case 'f':
                put(tree, c.key, new Entry(true, rev, null, null, null), rev);
                break;
            case 'A':
            case 'a':
                put(tree, c.key, new Entry(false, rev, c.file, c.data, null), rev);
                break;
            case 'M':
                put(tree, c.key, new Entry(false, rev, c.file, c.data, old != null ? old.props : null), rev);
                break;
            case 'P':
                if (old != null) {
                    Map<String, String> props = old.props != null ? new HashMap<String, String>(old.props) : new HashMap<String, String>();
                    if (c.value != null) {
                        props.put(c.other, c.value);
                    } else {
                        props.remove(c.other);
                    }
                    put(tree, c.key, new Entry(old.folder, rev, old.file, old.data, props), rev);
                }
                break;
            case 'D':
            case 'V':
                // a move places its copy by the changes that follow
                subtree(tree, c.key).clear();
                tree.remove(c.key);
                touch(tree, parentKey(c.key), rev);
                break;
            default:
                // 'C' places its copy by the changes that follow
        }
    }

    private static void put(TreeMap<String, Entry> tree, String key, Entry e, String rev) {
        tree.put(key, e);
        touch(tree, parentKey(key), rev);
    }

    private static void touch(TreeMap<String, Entry> tree, String key, String rev) {
        for (; key != null; key = parentKey(key)) {
            Entry old = tree.get(key);
            tree.put(key, old == null ? new Entry(true, rev, null, null, null) : new Entry(old.folder, rev, old.file, old.data, old.props));
        }
    }

    /**
     * @return the tree the location is read in: its revision's, or else the thread's pending tree
     *         or the head
     */
    private TreeMap<String, Entry> view(ILocation loc) throws PersistenceException {
        if (loc.hasRevision()) {
            return treeAt(loc.getRevision());
        }
        Transaction tx = activeTransaction();
        Pending p = tx != null ? pendings.get(tx) : null;
        return p != null ? p.tree : head;
    }

    private TreeMap<String, Entry> treeAt(String revision) throws PersistenceException {
        int n = number(revision);
        if (n == revisions.size()) {
            return head;
        }
        TreeMap<String, Entry> tree = new TreeMap<String, Entry>();
        for (Revision r : revisions.subList(0, n)) {
            for (Change c : r.changes) {
                apply(tree, c, r.name);
            }
        }
        return tree;
    }

    private int number(String revision) throws PersistenceException {
        try {
            int n = Integer.parseInt(revision);
            if (n >= 0 && n <= revisions.size()) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new PersistenceException("Unknown revision " + revision);
    }

    private IRevisionMetaData metaData(String name, String key, boolean includeLocationChanges) {
        RevisionMetaData meta = includeLocationChanges ? new ExtendedRevisionMetaData(name) : new RevisionMetaData(name);
        if (name.equals(OLDEST_REVISION)) {
            return meta;
        }
        Revision r = revisions.get(Integer.parseInt(name) - 1);
        meta.setAuthor(r.author);
        meta.setDate(r.date);
        meta.setDescription(r.message);
        if (includeLocationChanges) {
            ExtendedRevisionMetaData ext = (ExtendedRevisionMetaData) meta;
            for (Change c : r.changes) {
                boolean target = key.equals(c.other) && (c.type == 'C' || c.type == 'V');
                if (key.equals(c.key) && "FAfaD".indexOf(c.type) >= 0) {
                    ext.setCreated(c.type != 'D');
                    ext.setRemoved(c.type == 'D');
                } else if (target || (key.equals(c.key) && c.type == 'V')) {
                    ext.setCopied(c.type == 'C');
                    ext.setMoved(c.type == 'V');
                    ext.setChangeLocationFrom(location(c.key, sourceRevision(c, r)));
                    ext.setChangeLocationTo(location(c.other, r.name));
                } else {
                    continue;
                }
                break;
            }
        }
        return meta;
    }

    private static Entry entry(TreeMap<String, Entry> tree, String key) {
        Entry e = tree.get(key);
        if (e == null && isRoot(key)) {
            // the root of a repository always exists
            return new Entry(true, OLDEST_REVISION, null, null, null);
        }
        return e;
    }

    private static Entry existing(TreeMap<String, Entry> tree, ILocation loc) throws UnknownResourceException {
        Entry e = entry(tree, key(loc));
        if (e == null) {
            throw new UnknownResourceException(loc, "Resource does not exist");
        }
        return e;
    }

    /**
     * Checks that nothing is at loc and that its folder exists.
     */
    private static void checkFree(TreeMap<String, Entry> tree, ILocation loc) throws PersistenceException {
        if (entry(tree, key(loc)) != null) {
            throw new ResourceConflictException(loc, loc, "Resource exists");
        }
        Entry parent = entry(tree, parentKey(key(loc)));
        if (parent == null || !parent.folder) {
            throw new UnknownResourceException(loc.getParentLocation(), "Folder does not exist");
        }
    }

    /**
     * @return "repository|a/b" for the location /a/b of the repository; "repository|" for its root
     */
    private static String key(ILocation loc) {
        String repo = loc.getRepositoryName();
        return (repo != null ? repo : DEFAULT_REPOSITORY) + "|" + String.join("/", loc.getComponents());
    }

    private static ILocation location(String key, String revision) {
        int bar = key.indexOf('|');
        return Location.getLocation(key.substring(0, bar), "/" + key.substring(bar + 1), revision);
    }

    private static boolean isRoot(String key) {
        return key.endsWith("|");
    }

    private static String parentKey(String key) {
        if (isRoot(key)) {
            return null;
        }
        int slash = key.lastIndexOf('/');
        return slash >= 0 ? key.substring(0, slash) : key.substring(0, key.indexOf('|') + 1);
    }

    /**
     * @return the entries below key (a view)
     */
    private static SortedMap<String, Entry> subtree(TreeMap<String, Entry> tree, String key) {
        if (isRoot(key)) {
            return tree.subMap(key, false, key.substring(0, key.length() - 1) + '}', false);
        }
        return tree.subMap(key + '/', true, key + '0', false);
    }

    // ////////// events //////////

    private void fire(Revision r) {
        List<Registration> current;
        synchronized (this) {
            current = new ArrayList<Registration>(listeners);
        }
        for (Registration reg : current) {
            try {
                send(reg.listener, reg.locations, r);
            } catch (RuntimeException e) {
                log.error("File listener failed on revision " + r.name, e);
            }
        }
    }

    /**
     * Sends the changes of r that touch the locations (all for null), then revisionAdded. A copy
     * or move sends resourceCopied or resourceMoved, then resourceCreated for each resource below
     * its target.
     */
    private static void send(IFileChangesListener listener, Collection locations, Revision r) {
        String copyTarget = null;
        for (Change c : r.changes) {
            if (c.type == 'C' || c.type == 'V') {
                copyTarget = c.other;
            }
            ILocation loc = location(c.key, r.name);
            if (c.type == 'P' || (locations != null && !affects(loc, locations)
                    && !(c.other != null && affects(location(c.other, null), locations)))) {
                continue;
            }
            switch (c.type) {
                case 'f':
                case 'a':
                    if (c.key.equals(copyTarget)) {
                        break;
                    }
                    // a resource below the target: falls through to resourceCreated
                case 'F':
                case 'A':
                    listener.resourceCreated(loc);
                    break;
                case 'M':
                    listener.resourceModified(loc);
                    break;
                case 'D':
                    listener.resourcesRemoved(Collections.singletonList(loc));
                    break;
                case 'C':
                    listener.resourceCopied(location(c.key, sourceRevision(c, r)), location(c.other, r.name));
                    break;
                case 'V':
                    listener.resourceMoved(location(c.key, sourceRevision(c, r)), location(c.other, r.name));
                    break;
            }
        }
        if (listener instanceof IExtendedFileChangesListener) {
            String key = r.changes.get(0).key;
            ((IExtendedFileChangesListener) listener).revisionAdded(key.substring(0, key.indexOf('|')), r.name);
        }
    }

    /**
     * @return the revision a copy or move took its source from
     */
    private static String sourceRevision(Change c, Revision r) {
        return c.type == 'C' && c.value != null ? c.value : String.valueOf(Integer.parseInt(r.name) - 1);
    }

    private static boolean affects(ILocation loc, Collection locations) {
        for (Object l : locations) {
            if (related(loc, (ILocation) l)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when one of the locations lies at or below the other; revisions are ignored
     */
    private static boolean related(ILocation a, ILocation b) {
        return a.hasRootLocation(b) || b.hasRootLocation(a);
    }

    // ////////// data //////////

    /**
     * A file or folder of a tree. Never changed: a change puts a new entry.
     */
    private static final class Entry {
        final boolean folder;
        /** last changed revision */
        final String rev;
        /** content of a committed file */
        final File file;
        /** content of a file written in an open transaction */
        final byte[] data;
        final Map<String, String> props;

        Entry(boolean folder, String rev, File file, byte[] data, Map<String, String> props) {
            this.folder = folder;
            this.rev = rev;
            this.file = file;
            this.data = data;
            this.props = props;
        }
    }

    /**
     * One change of a revision. type: 'F' folder created, 'A' file created, 'M' content modified,
     * 'D' deleted, 'C' copied from key to other (value: source revision, may be null), 'V' moved
     * from key to other, 'f'/'a' folder/file placed by the copy or move before it, 'P' property
     * other set to value (null removes it).
     */
    private static final class Change {
        final char type;
        final String key;
        final String other;
        final String value;
        final File file;
        final byte[] data;

        Change(char type, String key, String other, String value, File file, byte[] data) {
            this.type = type;
            this.key = key;
            this.other = other;
            this.value = value;
            this.file = file;
            this.data = data;
        }
    }

    private static final class Revision {
        final String name;
        final String author;
        final Date date;
        final String message;
        final List<Change> changes = new ArrayList<Change>();

        Revision(String name, String author, Date date, String message) {
            this.name = name;
            this.author = author;
            this.date = date;
            this.message = message;
        }
    }

    /**
     * The changes of a transaction (or of one write) and the tree they give.
     */
    private final class Pending {
        final TreeMap<String, Entry> tree = new TreeMap<String, Entry>(head);
        final List<Change> changes = new ArrayList<Change>();
        final String author;
        final String message;

        Pending(String author, String message) {
            this.author = author;
            this.message = message;
        }
    }

    private static final class Registration {
        final IFileChangesListener listener;
        final Collection locations;

        Registration(IFileChangesListener listener, Collection locations) {
            this.listener = listener;
            this.locations = locations;
        }
    }

    private static final class RevisionComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 1L;

        public int compare(Object o1, Object o2) {
            return Long.compare(Long.parseLong((String) o1), Long.parseLong((String) o2));
        }
    }
}
