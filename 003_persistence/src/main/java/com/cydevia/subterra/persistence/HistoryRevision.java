/*
 * Holds one entry of an object's history as returned by IObjectHistoryProvider: a revision
 * identifier and whether the object was deleted in it.
 */
package com.cydevia.subterra.persistence;

import org.jetbrains.annotations.NotNull;

public class HistoryRevision {
	private String revision;
	private boolean deleted;

	public HistoryRevision(@NotNull final String revision, final boolean deleted) {
		this.revision = revision;
		this.deleted = deleted;
	}

	public @NotNull String getRevision() {
		return revision;
	}

	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		// Renders as revision(deleted), for example 42(false).
		return this.revision + "(" + deleted + ")";
	}

}
