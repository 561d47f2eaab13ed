package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The engine extends this interface. Callers must handle a null result for an unknown resource,
 * and the list is ordered oldest revision first.
 */
public interface IObjectHistoryProvider {

	/**
	 * @return the changes history objects of the object (without the meta data object), the first objec in the list will hold the first version. 
     *			if the resource not found then null.
	 */
	@Nullable
	List<HistoryRevision> getHistoryRevisions(@NotNull SubterraURI subterraURI);
}
