package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * command to reindex revision history (existence or absence of a revision) is used with indeces providing indexHistory
 */
public class ReindexHistoryCommand extends ReindexCommand implements IIndexHistoryCommand
{
   private static final long serialVersionUID = 8327538969031935811L;

   public ReindexHistoryCommand(@NotNull String index, @NotNull List<SubterraURI> uris)
   {
      super(index, uris);
   }

   /**
    * Returns whatever reindexHistory reports. Both contexts close in reverse order, caching first,
    * even when an exception is thrown.
    */
   @Override
   public boolean execute(@NotNull final ObjectIndex objectIndex, @NotNull final IProgressMonitor progress) throws Exception
   {
      // reindex within a disposable context with object map caching enabled
      try (DisposableContext disposableContext = new DisposableContext();
           ObjectMapsCachingContext cachingContext = new ObjectMapsCachingContext())
      {
         return objectIndex.reindexHistory(index, uris, progress);
      }
   }

   @Override
   public boolean needsTransaction()
   {
      return false;
   }
}
