package com.cydevia.subterra.index.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class to create and in parallel using a writer.
 */
public class IndexWriters {

      /**
       * System property to define the ram buffer size
       */
      private static final int RAM_BUFFER_SIZE_MB = Integer.getInteger("luceneRAMBufferSizeMB", 128);

      @NotNull
      private static Logger log = Logger.getLogger(IndexWriters.class);

      @NotNull
      private final LuceneWrapper luceneWrapper;

      /**
       * Helper class to mark a writer with age and used.
       * <p>
       * Old writer can be closed after some time period.
       */
      public static class IndexWriterWrapper {

            private final long created = System.currentTimeMillis();

            @NotNull
            private final String index;

            @NotNull
            private final IndexWriter writer;

            /**
             * Read and changed only inside this class's synchronized methods.
             */
            private int used;

            public IndexWriterWrapper(@NotNull String index, @NotNull IndexWriter writer) {
                  this.index = index;
                  this.writer = writer;
            }

            @NotNull
            public String getIndex() {
                  return index;
            }

            @NotNull
            public IndexWriter getWriter() {
                  return writer;
            }

            /**
             * Age since creation in millis.
             */
            public long age() {
                  // Based on wall-clock time, so a change of the system clock shifts the age.
                  return System.currentTimeMillis() - created;
            }

            private boolean used() {
                  if (used > 0) {
                        return true;
                  }
                  return false;
            }
      }

      /**
       * Map of opened index writer.
       * Access only in synchronized.
       */
      @NotNull
      private Map<String, IndexWriterWrapper> writers = new HashMap<String, IndexWriterWrapper>();

      /**
       * Period in millis after which an unused writer is closed.
       */
      private final long writerClosePeriod;

      /**
       * Close existing index writer (unused) in method releaseWriter
       */
      private final boolean alwaysCloseUnusedWriter;

      /**
       * Discards all written output.
       */
      @NotNull
      private OutputStream voidOut = new OutputStream() {

            // Drops single bytes; output other than println on the info stream goes nowhere.
            @Override
            public void write(int b) throws IOException {
            }
      };

      /**
       * Redirect lucenes logs to th cydevia log4j logger
       * <p>
       * Sometimes lucene writes messages that are not normal or has a special meaning, so we put
       * them into our logger.
       */
      private PrintStream infoStream = new PrintStream(voidOut) {

            /**
             * Truncated field messages are logged as errors, all others as debug.
             */
            @Override
            public void println(String message) {
                  message = "Lucene: " + message;
                  // Truncation is detected only by this substring in Lucene's message text.
                  if (message.indexOf("maxFieldLength") > -1) { //NOT_LOCALIZABLE
                        String format = "Index problem: some index fields were truncated because of more than %s tokens; " //NOT_LOCALIZABLE
                              + "you can adjust the limit using system property %s (negative value means no limit) [%s]"; //NOT_LOCALIZABLE
                        log.error(String.format(format, LuceneWrapper.MAX_TOKEN_COUNT, "luceneMaxFieldLength", message)); //NOT_LOCALIZABLE
                  } else if (log.isDebugEnabled()) {
                        log.debug(message);
                  }
            }
      };

      public IndexWriters(@NotNull LuceneWrapper luceneWrapper) {
            this(luceneWrapper, -1, false);
      }

      public IndexWriters(@NotNull LuceneWrapper luceneWrapper, long writerClosePeriod,
            boolean alwaysCloseUnusedWriter) {
            this.luceneWrapper = luceneWrapper;
            // A negative period selects the default of 10 * 60 * 1000 = 600000 ms, which is ten
            // minutes. Zero is kept, so any unused writer counts as old.
            this.writerClosePeriod = writerClosePeriod < 0 ? 10 * 60 * 1000 : writerClosePeriod;
            this.alwaysCloseUnusedWriter = alwaysCloseUnusedWriter;
      }

      /**
       * Acquire a writer for given index. If no writer exists a new is created. Must be released to
       * commit changes and close old writers.
       * 
       * @throws IOException
       */
      @NotNull
      public synchronized IndexWriterWrapper acquireWriter(@NotNull String index) throws IOException {
            IndexWriterWrapper writer = writers.get(index);
            if (writer == null) {
                  // APPEND mode only opens an existing index, so createIndex must have run for a
                  // new index first.
                  IndexWriter indexWriter = createIndexWriter(index, false);
                  writer = new IndexWriterWrapper(index, indexWriter);
                  writers.put(index, writer);
            }
            // Several callers may share one writer; the count decides whether release may close
            // it.
            writer.used++;
            return writer;
      }

      /**
       * Releases the writer. An unused writer is closed if configured so or if it is older than the
       * close period, otherwise it is committed (and closed if the commit fails).
       * 
       * @throws IOException
       */
      public synchronized void releaseWriter(@NotNull IndexWriterWrapper writer) throws IOException {

            writer.used--;
            // The writer leaves the map before closing, so the next acquire opens a fresh one
            // instead of getting a closed writer.
            if (!writer.used() && (alwaysCloseUnusedWriter || writer.age() > writerClosePeriod)) {
                  writers.remove(writer.getIndex());
                  writer.getWriter().close();
            } else {
                  // If commit throws, the writer is dropped and closed and the commit exception
                  // propagates. If close also throws, its exception replaces the commit exception.
                  boolean failed = true;
                  try {
                        writer.getWriter().commit();
                        failed = false;
                  } finally {
                        if (failed) {
                              writers.remove(writer.getIndex());
                              writer.getWriter().close();
                        }
                  }
            }
      }

      /**
       * Create a new Writer for given index.
       * 
       * @throws IOException
       */
      private IndexWriter createIndexWriter(String index, boolean create) throws IOException {
            IndexWriterConfig config = new IndexWriterConfig(LuceneWrapper.VERSION, luceneWrapper.getAnalyzer(index));
            // Taken from the system property luceneRAMBufferSizeMB, default 128.
            config.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
            config.setInfoStream(infoStream);
            // CREATE replaces whatever the directory holds; APPEND keeps the existing documents.
            config.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND);

            return new IndexWriter(luceneWrapper.getDirectory(index), config);
      }

      /**
       * Create a empty index and close it
       * 
       * @throws IOException
       */
      public void createIndex(String index) throws IOException {
            IndexWriter writer = null;
            try {
                  writer = createIndexWriter(index, true);
            } finally {
                  if (writer != null) {
                        // Closing right away leaves an empty index that later APPEND writers can
                        // open.
                        writer.close();
                  }
            }
      }

      /**
       * Close all writers and caches.
       */
      public synchronized void close() {
            for (IndexWriterWrapper writer : writers.values()) {
                  try {
                        writer.getWriter().close();
                  } catch (IOException e) {
                        log.error("Failed to close writer for index " + writer.getIndex(), e);
                  }
            }

            // Cleared even when some closes failed, so a later acquire opens new writers.
            writers.clear();
      }

}
