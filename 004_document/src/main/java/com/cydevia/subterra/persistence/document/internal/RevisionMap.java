/*
 * Stores values per revision in a TreeMap ordered by the supplied comparator, and answers exact,
 * floor and predecessor lookups. It can also trim history before or after a revision, remove
 * values by equality and copy itself. The comparator is serialized together with the TreeMap.
 */
package com.cydevia.subterra.persistence.document.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionMap implements Serializable {

    private static final long serialVersionUID = -745956354494132750L;

    @NotNull
    private final SortedMap map;

    public RevisionMap(@NotNull Comparator revisionComparator) {
        this.map = new TreeMap<>(revisionComparator);
    }

    public RevisionMap(@NotNull Comparator revisionComparator, @NotNull Map map) {
        this.map = new TreeMap<>(revisionComparator);
        this.map.putAll(map);
    }

    public static class Entry {

        @Nullable
        private final String revision;
        @Nullable
        private final Object value;

        public Entry(@Nullable String revision, @Nullable Object value) {
            this.revision = revision;
            this.value = value;
        }

        @Nullable
        public String getRevision() {
            return this.revision;
        }

        @Nullable
        public Object getValue() {
            return this.value;
        }
    }

    /**
     * A null revision gives the newest key, and an unknown revision falls back to the nearest
     * older key. Example: with keys r1 < r3, get(r2) gives Entry(r1, value of r1), get(r0) gives
     * Entry(null, null), and an empty map also gives Entry(null, null).
     */
    @NotNull
    public Entry get(@Nullable String revision) {
        if (revision == null) {
            if (!this.map.isEmpty()) {
                revision = (String) this.map.lastKey();
            }
        } else if (!this.map.containsKey(revision)) {
            SortedMap headMap = this.map.headMap(revision);
            if (!headMap.isEmpty()) {
                revision = (String) headMap.lastKey();
            } else {
                revision = null;
            }
        }
        Object value = revision != null ? this.map.get(revision) : null;
        return new Entry(revision, value);
    }

    /**
     * No fallback here: an absent key and a key stored with null both return null.
     */
    @Nullable
    public Object getExact(@NotNull String revision) {
        if (!this.map.containsKey(revision)) {
            return null;
        }
        return this.map.get(revision);
    }

    /**
     * Returns null if the key is absent; otherwise it returns the nearest strictly older key, or
     * the key itself if it is the oldest. Example: with keys r1 < r3, getOlder(r3) gives r1,
     * getOlder(r1) gives r1, and getOlder(r2) gives null.
     */
    @Nullable
    public Entry getOlder(@NotNull String revision) {
        if (!this.map.containsKey(revision)) {
            return null;
        }
        Object value;
        SortedMap headMap = this.map.headMap(revision);
        if (!headMap.isEmpty()) {
            revision = (String) headMap.lastKey();
        }
        value = this.map.get(revision);
        return new Entry(revision, value);
    }

    /**
     * A null obj is kept as a real key, so get returns that null value instead of falling back to
     * an older one.
     */
    public void put(@NotNull String revision, @Nullable Object obj) {
        this.map.put(revision, obj);
    }

    @NotNull
    public Map cloneAsMap() {
        return new HashMap<>(this.map);
    }

    @NotNull
    public SortedMap getBackingSortedMap() {
        return Collections.unmodifiableSortedMap(this.map);
    }

    /**
     * Removes only the exact key and reports whether it existed.
     */
    public boolean removeRevisions(@Nullable String revision) {
        boolean changed;
        changed = this.map.containsKey(revision);
        this.map.remove(revision);
        return changed;
    }

    public void removeOlderRevisions(@Nullable String revision) {
        this.map.headMap(revision).clear();
    }

    /**
     * tailMap includes the revision itself, so its value is saved first and put back. Example:
     * keys r1, r2, r3 with revision r2 leave r1 and r2.
     */
    public void removeNewerRevisions(@Nullable String revision) {
        boolean revisionExists = this.map.containsKey(revision);
        Object revisionValue = this.map.get(revision);
        this.map.tailMap(revision).clear();
        if (revisionExists) {
            this.map.put(revision, revisionValue);
        }
    }

    public void putAll(@NotNull RevisionMap otherMap) {
        this.map.putAll(otherMap.map);
    }

    /**
     * Remove values equals with passed argument.
     *
     * @param obj the given object
     * @return true if changed
     */
    public boolean removeValue(@NotNull Object obj) {
        boolean changed = false;
        Iterator iter = this.map.values().iterator();
        while (iter.hasNext()) {
            Object value = iter.next();
            if (obj.equals(value)) {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    @NotNull
    public List<String> getRevisions() {
        return Collections.unmodifiableList(new ArrayList<>(this.map.keySet()));
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    @NotNull
    public RevisionMap clone() {
        // A new TreeMap with the same comparator, but the stored values are shared, not copied.
        return new RevisionMap(this.map.comparator(), this.cloneAsMap());
    }
}
