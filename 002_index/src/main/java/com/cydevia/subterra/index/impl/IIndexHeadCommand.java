package com.cydevia.subterra.index.impl;

import com.cydevia.platform.jobs.IProgressMonitor;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Serializable. execute applies the command to the given index and may throw any exception.
 */
public interface IIndexHeadCommand extends Serializable {

    /**
     * @param objectIndex {@link ObjectIndex}
     * @param progress progress monitor
     * @throws Exception
     */
    public void execute(@NotNull ObjectIndex objectIndex, @NotNull IProgressMonitor progress) throws Exception;

}
