package com.cydevia.subterra.index.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class to create, cache and tracking of index searchers.
 * <p>
 * Supports updates with {@link DirectoryReader#openIfChanged(DirectoryReader)} of cached
 * searchers.
 * <p>
 * If used searchers are invalidated, a new searcher is created on the next acquire and old
 * searchers are closed after use.
 */
public class IndexSearchers {

      @NotNull
      private static Logger log = Logger.getLogger(IndexSearchers.class);

      @NotNull
      private final LuceneWrapper luceneWrapper;

      /**
       * Pairs a cached searcher with its index name, an invalidation mark and a count of current
       * holders.
       */
      public static class IndexSearcherWrapper {

            @NotNull
            private final String index;

            @NotNull
            private final IndexSearcher searcher;

            private boolean invalidated;

            /**
             * Direct incremented/decremented, but used in conditional if this should be closed.
             * Can cause no wrong IndexSearcher because it is accessed only in synchronized and just
             * closing can be done in parallel.
             */
            private volatile int used;

            public IndexSearcherWrapper(@NotNull String index, @NotNull IndexSearcher searcher) {
                  this.index = index;
                  this.searcher = searcher;
            }

            @NotNull
            private String getIndex() {
                  return index;
            }

            @NotNull
            public IndexSearcher getSearcher() {
                  return searcher;
            }

            /**
             * True while at least one caller holds this searcher without having released it.
             */
            private boolean used() {
                  if (used > 0) {
                        return true;
                  }
                  return false;
            }

      }

      /**
       * The {@link DirectoryReader} in the {@link IndexSearcher} is thread safe, so one cached
       * reader/searcher per index is shared by all threads.
       * <p>
       * For update the internal reader use
       * {@link DirectoryReader#openIfChanged(DirectoryReader)}, if not null a new reader is created.
       * All new searcher use the new reader than.
       * <p>
       * Can be invalidated, commonly if a writer has change it. The searcher instance is just
       * marked as invalidated.
       */
      @NotNull
      private final Map<String, IndexSearcherWrapper> searchers = new HashMap<String, IndexSearcherWrapper>();

      /**
       * Old searchers must be closed after use.
       */
      @NotNull
      private final Set<IndexSearcherWrapper> searchersToClose = Collections
            .synchronizedSet(new HashSet<IndexSearcherWrapper>());

      public IndexSearchers(@NotNull LuceneWrapper luceneWrapper) {
            this.luceneWrapper = luceneWrapper;
      }

      /**
       * Acquire a reader for given index. If no reader exists a new is created. If reader is marked
       * as invalidated and the index changed, it returns a updated instance and marks old instance
       * as closeable. Old instances are closed once they are no longer used.
       * 
       * @throws IOException
       */
      @NotNull
      public IndexSearcherWrapper acquireSearcher(@NotNull String index) throws IOException {
            IndexSearcherWrapper searcher;
            synchronized (searchers) {
                  searcher = searchers.get(index);
                  if (searcher == null) {
                        // The first acquire for an index opens its reader. If opening fails, the
                        // IOException propagates and nothing is cached.
                        DirectoryReader reader = DirectoryReader.open(luceneWrapper.getDirectory(index));
                        searcher = new IndexSearcherWrapper(index, new IndexSearcher(reader));
                        searchers.put(index, searcher);

                  } else if (searcher.invalidated) {
                        DirectoryReader oldReader = (DirectoryReader) searcher.getSearcher().getIndexReader();
                        // Returns null when the index is unchanged. The cached searcher then stays
                        // in use and stays marked, so every later acquire checks for changes
                        // again.
                        DirectoryReader newReader = DirectoryReader.openIfChanged(oldReader);
                        if (newReader != null) {
                              // The old reader is not closed here because other threads may still
                              // hold it. It is closed once its holder count drops to zero.
                              searchersToClose.add(searcher);
                              searcher = new IndexSearcherWrapper(index, new IndexSearcher(newReader));
                              searchers.put(index, searcher);
                        }
                  }

                  // The count goes up under the same lock as the map lookup. A searcher is queued
                  // for closing only under that lock, after it has left the map, so nobody can
                  // raise its count once it is queued.
                  searcher.used++;
            }

            // Runs outside the map lock, on every acquire. Retired readers are closed by a later
            // acquire, never by a release.
            closeSearchers();

            return searcher;
      }

      /**
       * Release a acquired searcher
       */
      public void releaseSearcher(IndexSearcherWrapper searcher) {
            synchronized (searchers) {
                  // Each acquire must be matched by exactly one release, or a retired reader is
                  // never closed.
                  searcher.used--;
            }
      }

      /***
       * Invalidate index.
       */
      public void invalidate(@NotNull String index) {
            synchronized (searchers) {
                  IndexSearcherWrapper searcher = searchers.get(index);
                  if (searcher != null) {
                        // Unknown indexes are ignored. The reader is reopened lazily on the next
                        // acquire, not here.
                        searcher.invalidated = true;
                  }
            }
      }

      /**
       * Checks all old searchers if not used and close them
       */
      private void closeSearchers() {
            Collection<IndexSearcherWrapper> unused = new ArrayList<IndexSearcherWrapper>();
            synchronized (searchersToClose) {
                  for (IndexSearcherWrapper searcher : searchersToClose) {
                        if (!searcher.used()) {
                              unused.add(searcher);
                        }
                  }
                  // Removing the entries under the lock means two concurrent calls never close the
                  // same reader twice.
                  searchersToClose.removeAll(unused);
            }
            closeSearchers(unused);
      }

      /**
       * Close all searchers from given collection.
       */
      private static void closeSearchers(Collection<IndexSearcherWrapper> collection) {
            for (IndexSearcherWrapper searcher : collection) {
                  try {
                        searcher.getSearcher().getIndexReader().close();
                  } catch (Exception e) {
                        log
                              .error("Failed to close reader for index " + searcher.getIndex(), e);
                  }
            }
      }

      /**
       * Close all searchers, also the retired ones still queued for closing.
       */
      public void close() {
            closeSearchers(searchers.values());
            closeSearchers(searchersToClose);
            searchers.clear();
            searchersToClose.clear();
      }

}
