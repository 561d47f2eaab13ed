package com.cydevia.subterra.index.impl;

import com.cydevia.platform.jobs.IProgressMonitor;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Serializable, so implementations and every field they hold must be serializable as well.
 */
public interface IIndexHistoryCommand extends Serializable {

      /**
       * Applies this command to the given index; any exception is passed on to the caller.
       */
      boolean execute(@NotNull ObjectIndex objectIndex, @NotNull IProgressMonitor monitor) throws Exception;

      /**
       * The model has to start an own transaction for this command.
       */
      boolean needsTransaction();

}
