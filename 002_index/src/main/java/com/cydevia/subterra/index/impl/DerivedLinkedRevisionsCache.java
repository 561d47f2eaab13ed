/*
 * Keeps an in-memory index from object ids and paths to revisions, per repository, that can answer
 * lookups while it is in use. startUsing turns it on, but outside tests only when configuration
 * enables it and no put came earlier; put and get do nothing useful while it is off. Each key's
 * revisions are stored compactly: a single Long or byte array, then a long array or an Object
 * array as more revisions arrive. get checks both the id and the path key in every repository and
 * turns each stored revision into a SubterraURI. stopUsing logs per-repository counts and empties
 * everything.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.collection.ByteArray;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.subterra.base.SubterraURI;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DerivedLinkedRevisionsCache {

    private static final Logger logger = Logger.getLogger(DerivedLinkedRevisionsCache.class);

    /**
     * Read once at class load, so later configuration changes have no effect.
     */
    private static final boolean enabled = Configuration.getInstance().platform().derivedLinkedRevisionsCacheEnabled();

    private static boolean isInUse = false;

    /**
     * Stack trace of the first put made while the cache was off; while it is set, a non-test
     * startUsing refuses to start.
     */
    private static Exception putCalledBeforeStartUsing = null;

    @NotNull
    private static final Map<String, Map<ByteArray, Object>> cache = new HashMap<>(); // repositoryId, id, byte[], Long, Object[] (byte[], Long), long[]

    public static synchronized void startUsing(boolean forTests) {
        // Test mode ignores the enabled flag and any earlier put.
        if (forTests) {
            isInUse = true;
            putCalledBeforeStartUsing = null;
            return;
        }
        if (!enabled) {
            logger.info("Cache not started, because it is disabled.");
            return;
        }
        if (putCalledBeforeStartUsing != null) {
            logger.warn("Cache not started, because the put method was called before startUsing method from: ", putCalledBeforeStartUsing);
            return;
        }
        isInUse = true;
        logger.info("Cache started.");
    }

    public static synchronized void stopUsing() {
        if (!isInUse)
            return;
        StringBuilder builder = new StringBuilder();
        builder.append("Cache stoped, counts per repository: ");
        for (Map.Entry<String, Map<ByteArray, Object>> entry : cache.entrySet()) {
            builder.append(entry.getKey()).append(": ").append(entry.getValue().size()).append(", ");
        }
        logger.info(builder);
        isInUse = false;
        // Resetting the recorded trace lets a later startUsing succeed again.
        putCalledBeforeStartUsing = null;
        cache.clear();
    }

    public static synchronized void put(@NotNull String repoName, @Nullable String revision, @NotNull Collection<String> ids) {
        if (!isInUse) {
            // Only the first early put is recorded, so the warning points at the earliest caller.
            if (putCalledBeforeStartUsing == null) {
                putCalledBeforeStartUsing = ThrowableUtils.getTrace();
            }
            return;
        }
        // A null revision or no ids stores nothing, and this check runs only after the in-use
        // check above.
        if (revision == null || ids.isEmpty())
            return;
        putImpl(repoName, revision, ids);
    }

    private static void putImpl(@NotNull String repoName, @NotNull String revision, @NotNull Collection<String> ids) {
        try {
            TxLogger.began("DerivedLinkedRevisionsCache", "put");
            // Numeric revisions are stored as Long; others, such as "abc", as UTF-8 bytes.
            Long revisionAsLong = parse(revision);
            Map<ByteArray, Object> repositoryCache = cache.computeIfAbsent(repoName, (key) -> new HashMap<>());
            synchronized (repositoryCache) { // even thuogh put method itself is synchronized
                for (String id : ids) {
                    ByteArray key = key(id);
                    Object revisions = repositoryCache.get(key);
                    // add does not look for a revision already stored, so repeated puts append
                    // duplicates.
                    revisions = add(revisions, revision, revisionAsLong);
                    repositoryCache.put(key, revisions);
                }
            }
        } finally {
            TxLogger.ended("DerivedLinkedRevisionsCache", "put");
        }
    }

    @Nullable
    public static synchronized Collection<SubterraURI> get(@NotNull String id, @NotNull String path) {
        // Null means "not in use", as opposed to an empty collection, which means nothing was
        // found.
        if (!isInUse)
            return null;
        return getImpl(id, path);
    }

    @Nullable
    private static Collection<SubterraURI> getImpl(@NotNull String id, @NotNull String path) {
        try {
            TxLogger.began("DerivedLinkedRevisionsCache", "get");
            Collection<SubterraURI> result = new LinkedHashSet<>();
            for (Map.Entry<String, Map<ByteArray, Object>> entry : cache.entrySet()) {
                String repoName = entry.getKey();
                Map<ByteArray, Object> repositoryCache = entry.getValue();
                // Both the id key and the path key are looked up in every repository, so one call
                // can return revisions from several repositories.
                getImpl(result, repoName, repositoryCache.get(key(id)));
                getImpl(result, repoName, repositoryCache.get(key(path)));
            }
            return result;
        } finally {
            TxLogger.ended("DerivedLinkedRevisionsCache", "get");
        }
    }

    @NotNull
    private static Object add(@Nullable Object revisions, @NotNull String revision, @Nullable Long revisionAsLong) {
        if (revisions == null) {
            return revisionAsLong != null ? revisionAsLong : bytes(revision);
        } else if (revisions instanceof Long) {
            if (revisionAsLong != null) {
                // Unboxes the stored Long so the pair fits a primitive array.
                return new long[] { (long) revisions, revisionAsLong };
            } else {
                return new Object[] { (long) revisions, bytes(revision) };
            }
        } else if (revisions instanceof byte[]) {
            return new Object[] { revisions, revisionAsLong != null ? revisionAsLong : bytes(revision) };
        } else if (revisions instanceof long[]) {
            long[] oldArray = (long[]) revisions;
            if (revisionAsLong != null) {
                long[] array = new long[oldArray.length + 1];
                System.arraycopy(oldArray, 0, array, 0, oldArray.length);
                array[array.length - 1] = revisionAsLong;
                return array;
            } else {
                Object[] array = new Object[oldArray.length + 1];
                // Copied element by element because a long[] cannot be copied into an Object[]
                // with System.arraycopy.
                for (int i = 0; i < oldArray.length; i++) {
                    array[i] = oldArray[i];
                }
                array[array.length - 1] = bytes(revision);
                return array;
            }
        } else {
            Object[] oldArray = (Object[]) revisions;
            Object[] array = new Object[oldArray.length + 1];
            System.arraycopy(oldArray, 0, array, 0, oldArray.length);
            array[array.length - 1] = revisionAsLong != null ? revisionAsLong : bytes(revision);
            return array;
        }
    }

    private static void getImpl(@NotNull Collection<SubterraURI> result, @NotNull String repoName, @Nullable Object revisions) {
        if (revisions == null) {
            return;
        } else if (revisions instanceof Long) {
            result.add(createUri(repoName, ((Long) revisions).toString()));
        } else if (revisions instanceof byte[]) {
            result.add(createUri(repoName, (byte[]) revisions));
        } else if (revisions instanceof long[]) {
            for (long revision : (long[]) revisions) {
                result.add(createUri(repoName, Long.toString(revision)));
            }
        } else {
            // Object[] entries are only Long or byte arrays, so anything other than Long is cast
            // to byte[].
            for (Object revision : (Object[]) revisions) {
                if (revision instanceof Long) {
                    result.add(createUri(repoName, ((Long) revision).toString()));
                } else {
                    result.add(createUri(repoName, (byte[]) revision));
                }
            }
        }
    }

    @NotNull
    private static SubterraURI createUri(@NotNull String repoName, @NotNull String revision) {
        // Example: repository "r" and revision "12" give
        // "subterra:data-service:objects:/r/${Revision}12".
        return SubterraURI.fromString("subterra:data-service:objects:/" + repoName + "/${Revision}" + revision);
    }

    @NotNull
    private static SubterraURI createUri(@NotNull String repoName, @NotNull byte[] revisionBytes) {
        try {
            return createUri(repoName, new String(revisionBytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private static byte[] bytes(@NotNull String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private static ByteArray key(@NotNull String id) {
        // get builds its keys the same way, from the UTF-8 bytes of the string.
        return new ByteArray(bytes(id));
    }

    /**
     * Returns null for any string Long.parseLong rejects, including values out of the long range.
     */
    @Nullable
    private static Long parse(String revision) {
        try {
            return Long.parseLong(revision);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
