/*
 * Entry point for index maintenance and search over data objects. Objects are added, refreshed or
 * removed, and head and history are reindexed by URI with an AsyncIndexers instance. Queries run
 * either as index searches that return an ISparseList of URIs, or as SQL-style searches in head or
 * in a baseline. Maintenance methods throw IndexException; index searches may also throw
 * QueryIndexException.
 */
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.impl.AsyncIndexers;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IObjectIndex {
	/**
	 * The raw Collection parameters mean element types are not checked at compile time.
	 */
	public void addToIndex(Collection objects) throws IndexException;

	public void refreshIndex(Collection objects) throws IndexException;

    public void refreshIndex(Collection objects, boolean includeAsyncFields) throws IndexException;

	public void reindexHeadAndHistory(@NotNull Collection<SubterraURI> uris, @NotNull AsyncIndexers asyncIndexers) throws IndexException;

	public void reindexHistoryDeleted(@NotNull Collection<SubterraURI> uris, @NotNull AsyncIndexers asyncIndexers) throws IndexException;

	public void removeFromIndex(Collection objects) throws IndexException;

    public void removeFromIndex(Collection objects, AsyncIndexers asyncIndexers) throws IndexException;

    public void internalRefreshIndex(String indexName, Collection<IDataObject> objects, boolean historical) throws IndexException;

    /**
     * Here historical is a boolean flag, not an AsyncIndexers instance as in removeFromIndex.
     */
    public void internalDeleteFromIndex(String indexName, Collection<SubterraURI> uris, boolean historical)
            throws IndexException;

	/**
	 * The searchIndex overloads add, in turn, a maximum count, an offset and a history flag; the
	 * result is a sparse list whose getOffset and getDataLength describe the returned window.
	 */
	public ISparseList<SubterraURI> searchIndex(String indexName, String queryString, String sortString)
	throws IndexException, QueryIndexException;

	public ISparseList<SubterraURI> searchIndex(String indexName, String queryString, String sortString, int maxCount)
	throws IndexException, QueryIndexException;

	public ISparseList<SubterraURI> searchIndex(String indexName, String queryString, String sortString, int offset, int maxCount)
	throws IndexException, QueryIndexException;

	public ISparseList<SubterraURI> searchIndex(String indexName, String queryString, String sortString, int offset, int maxCount, boolean isHistory)
        throws IndexException, QueryIndexException;
    
    public List<SubterraURI> sqlSearch(String query);

    /**
     * The baseline revision is a String here but a long in IDb.searchForURIsInBaseline, so
     * implementations must convert it.
     */
    List<SubterraURI> sqlSearchInBaseline(String query, String revision, boolean includeDeleted);

    public AsyncIndexers getReindexAsyncIndexers();

    void refreshEnumerations(IContextId baselineId);

    boolean satisfiesQuery(@NotNull IDataObject dataObject, @NotNull IContextId contextId, @NotNull String query);
}
