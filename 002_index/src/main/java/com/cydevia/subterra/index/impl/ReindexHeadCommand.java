package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * command to reindex if content has changed (head revision) is used with indeces providing indexHead
 */
public class ReindexHeadCommand extends ReindexCommand implements IIndexHeadCommand
{
   private static final long serialVersionUID = 3852154612347073771L;

   public ReindexHeadCommand(@NotNull String index, @NotNull List<SubterraURI> uris)
   {
      super(index, uris);
   }

   @Override
   public void execute(@NotNull final ObjectIndex objectIndex, @NotNull final IProgressMonitor progress) throws Exception
   {
      // reindex within a disposable context with object map caching enabled
      try (DisposableContext disposableContext = new DisposableContext();
           ObjectMapsCachingContext cachingContext = new ObjectMapsCachingContext())
      {
         objectIndex.reindexHead(index, uris, progress);
      }
   }
}
