/*
 * Defines the database contract behind the index. It persists objects into head and history
 * stores, searches them by query string for URIs, runs queries through a caller-supplied ResultSet
 * worker, and converts between URIs and stored key values. Head, history and baseline searches are
 * told apart by revision, and history has an availability flag set by setHistoryAvailable.
 * DbWorker maps a ResultSet to a non-null result, and DbWorkerEx also receives the
 * PreparedStatement to bind parameters.
 */
package com.cydevia.subterra.index;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDb {

    void create();

    void persistHead(@NotNull Collection<IDataObject> objects, boolean create);

    void persistHistory(@NotNull Collection<IDataObject> objects, boolean forDeletion);

    @NotNull
    List<SubterraURI> searchForURIs(@NotNull String query);

    @Nullable
    <T> T executeQuery(@NotNull String query, @NotNull DbWorker<T> worker, @Nullable Long revision,
                       boolean withDeleted);

    @Nullable
    <T> T executeQueryInFullHistory(@NotNull String query, @NotNull DbWorker<T> worker);

    @NotNull
    List<SubterraURI> searchForURIsInBaseline(@NotNull String query, long revision, boolean includeDeleted);

    void delete(@NotNull Collection<SubterraURI> uris);

    public void deleteFromHead(@NotNull Collection<SubterraURI> uris);

    public void markAsDeletedInHistory(@NotNull Collection<SubterraURI> uris);

    void setHistoryAvailable();

    boolean isHistoryAvailable();

    void preloadBaselineViewsCache(@NotNull IProgressMonitor monitor, @Nullable ILogger logger);

    void refreshEnumerations(@Nullable IContextId baselineId);

    void shutdown();

    boolean useStringPKs();

    @Nullable
    SubterraURI valueToUri(@Nullable Object value);

    @Nullable
    Object uriToValue(@Nullable SubterraURI uri);

    @Nullable
    Object uriToValue(@Nullable SubterraURI uri, boolean onlyWhenUsingStringPks);

    @NotNull
    List<SubterraURI> _testSearchForURIsInHistoricalDB(@NotNull String query);

    String _testCompareSearchOnAllAvailableDBs(@NotNull String query, long revision, boolean includeDeleted, int limit);

    long getHistoryRevision();

    long getHeadRevision();

    /**
     * Revisions arrive here as strings while the getters return long; the history revision may be
     * null.
     */
    public void setStartupRevision(@NotNull String headRevision, @Nullable String historyRevision);

    /**
     * The ResultSet is passed in, and any checked exception thrown while reading it propagates
     * from run.
     */
    public static interface DbWorker<T> {
        @NotNull
        T run(@NotNull ResultSet resultSet) throws Exception;
    }

    public static interface DbWorkerEx<T> extends DbWorker<T> {
        void setParams(@NotNull PreparedStatement statement) throws Exception;
    }
}
