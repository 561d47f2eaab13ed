/*
 * Extends the persistence listener with variants of the created, modified, removed and
 * not-accessible callbacks that also carry the revision of the change; the id collections are
 * marked non-null and the revision nullable.
 */
package com.cydevia.subterra.persistence;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementers provide both the inherited revision-less callbacks and these revision-aware forms.
 */
public interface IObjectPersistenceListenerEx extends IObjectPersistenceListener {
	/**
	 * @param createdObjectIds
	 *            List<IObjectId>
	 **/
	public void objectsCreated(@NotNull Collection createdObjectIds, @Nullable String revision);

	/**
	 * @param modifiedObjectIds
	 *            List<IObjectId>
	 **/
	public void objectsModified(@NotNull Collection modifiedObjectIds, @Nullable String revision);

	/**
	 * @param removedObjectIds
	 *            List<IObjectId>
	 **/
	public void objectsRemoved(@NotNull Collection removedObjectIds, @Nullable String revision);

	/**
	 * @param id
	 *            List<IObjectId>
	 **/
	public void objectsNotAccessible(@NotNull Collection id, @Nullable String revision);
}
