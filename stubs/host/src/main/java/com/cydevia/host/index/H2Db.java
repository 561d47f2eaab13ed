// Stand-in for the host's index database: the IDb that the host hands to ObjectIndex (setDb),
// kept here in an embedded H2 database.
package com.cydevia.host.index;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.impl.DBHelper;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectHistoryProvider;

import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Head and history of the indexed objects in an embedded H2 database.
 * <p>
 * Schema HEAD holds OBJECTS(URI, PROTOTYPE) and FIELDS(URI, NAME, VAL, CUSTOM), one FIELDS row per
 * value (a collection gives one row per item, custom fields have CUSTOM set). Schema HISTORY holds
 * OBJECTS(URI, REV, DELETED, PROTOTYPE) and FIELDS(URI, REV, NAME, VAL, CUSTOM); a row with DELETED
 * set records the revision in which the object was deleted. URI is always stored without revision.
 * <p>
 * A baseline at revision R is the schema BASELINE_R (BASELINE_R_DELETED when deleted objects are
 * included) with the views OBJECTS(URI, PROTOTYPE, REV) and FIELDS(URI, NAME, VAL, CUSTOM) that give
 * the last state of each object at or before R. So a query names OBJECTS and FIELDS unqualified
 * and runs unchanged on the head or on a baseline, and its first column is the
 * URI, e.g. <code>SELECT URI FROM OBJECTS WHERE PROTOTYPE = 'WorkItem' AND URI IN (SELECT URI FROM
 * FIELDS WHERE NAME = 'status' AND VAL = 'open')</code>.
 */
public class H2Db implements IDb {

	private static final Logger log = Logger.getLogger(H2Db.class);

	private static final String HEAD = "HEAD";
	private static final String BASELINE_PREFIX = "BASELINE_";

	private final Connection connection;
	private final IObjectResolver resolver;
	private final IObjectHistoryProvider historyProvider;
	/** Baseline schemas whose views exist. */
	private final Set<String> baselineViews = new HashSet<String>();

	/**
	 * @param jdbcUrl H2 URL, e.g. <code>jdbc:h2:mem:index</code> or <code>jdbc:h2:./work/index</code>
	 * @param resolver splits URIs into object and revision
	 * @param historyProvider tells the revision in which a removed object was deleted (the engine)
	 */
	public H2Db(String jdbcUrl, IObjectResolver resolver, IObjectHistoryProvider historyProvider) throws SQLException {
		this.connection = DriverManager.getConnection(jdbcUrl);
		this.connection.setAutoCommit(false);
		this.resolver = resolver;
		this.historyProvider = historyProvider;
	}

	@Override
	public synchronized void create() {
		write(() -> {
			try (Statement st = connection.createStatement()) {
				st.execute("CREATE SCHEMA IF NOT EXISTS HEAD");
				st.execute("CREATE TABLE IF NOT EXISTS HEAD.OBJECTS (URI VARCHAR PRIMARY KEY, PROTOTYPE VARCHAR)");
				st.execute("CREATE TABLE IF NOT EXISTS HEAD.FIELDS (URI VARCHAR NOT NULL, NAME VARCHAR NOT NULL, VAL VARCHAR, CUSTOM BOOLEAN NOT NULL)");
				st.execute("CREATE INDEX IF NOT EXISTS HEAD.FIELDS_URI ON HEAD.FIELDS (URI)");
				st.execute("CREATE INDEX IF NOT EXISTS HEAD.FIELDS_NAME_VAL ON HEAD.FIELDS (NAME, VAL)");
				st.execute("CREATE SCHEMA IF NOT EXISTS HISTORY");
				st.execute("CREATE TABLE IF NOT EXISTS HISTORY.OBJECTS (URI VARCHAR NOT NULL, REV BIGINT NOT NULL, DELETED BOOLEAN NOT NULL, PROTOTYPE VARCHAR, PRIMARY KEY (URI, REV))");
				st.execute("CREATE TABLE IF NOT EXISTS HISTORY.FIELDS (URI VARCHAR NOT NULL, REV BIGINT NOT NULL, NAME VARCHAR NOT NULL, VAL VARCHAR, CUSTOM BOOLEAN NOT NULL)");
				st.execute("CREATE INDEX IF NOT EXISTS HISTORY.FIELDS_URI_REV ON HISTORY.FIELDS (URI, REV)");
				st.execute("CREATE INDEX IF NOT EXISTS HISTORY.FIELDS_NAME_VAL ON HISTORY.FIELDS (NAME, VAL)");
			}
		});
	}

	/**
	 * ObjectIndex passes true for objects it adds or reindexes and false when it refreshes them, so
	 * the flag tells a new object from a changed one, not a deletion. Either way the head row is
	 * written with the object's current values, replacing what was there.
	 */
	@Override
	public synchronized void persistHead(Collection<IDataObject> objects, boolean create) {
		write(() -> {
			for (IDataObject dao : objects) {
				SubterraURI uri = withoutRevision(dao.getId());
				String key = (String) uriToValue(uri);
				update("DELETE FROM HEAD.FIELDS WHERE URI = ?", key);
				update("MERGE INTO HEAD.OBJECTS (URI, PROTOTYPE) KEY (URI) VALUES (?, ?)", key, prototypeOf(uri));
				insertFields("INSERT INTO HEAD.FIELDS (URI, NAME, VAL, CUSTOM) VALUES (?, ?, ?, ?)", dao, key);
			}
		});
	}

	/**
	 * Each object's id carries the revision of the state it holds. forDeletion marks objects that
	 * were removed: they are also recorded as deleted in the revision the history provider gives.
	 */
	@Override
	public synchronized void persistHistory(Collection<IDataObject> objects, boolean forDeletion) {
		write(() -> {
			for (IDataObject dao : objects) {
				SubterraURI uri = withoutRevision(dao.getId());
				String key = (String) uriToValue(uri);
				long rev = DBHelper.getRev(resolver, dao.getId());
				update("DELETE FROM HISTORY.FIELDS WHERE URI = ? AND REV = ?", key, rev);
				update("MERGE INTO HISTORY.OBJECTS (URI, REV, DELETED, PROTOTYPE) KEY (URI, REV) VALUES (?, ?, FALSE, ?)", key, rev,
						prototypeOf(uri));
				insertFields("INSERT INTO HISTORY.FIELDS (URI, REV, NAME, VAL, CUSTOM) VALUES (?, ?, ?, ?, ?)", dao, key, rev);
				if (forDeletion) {
					long deleted = deletingRevision(uri);
					if (deleted > rev) {
						markDeleted(uri, deleted);
					}
				}
			}
		});
	}

	@Override
	public List<SubterraURI> searchForURIs(String query) {
		return executeQuery(query, uriWorker(), null, false);
	}

	/**
	 * revision null runs the query on the head, otherwise on the baseline at that revision.
	 */
	@Override
	public synchronized <T> T executeQuery(String query, DbWorker<T> worker, Long revision, boolean withDeleted) {
		try {
			return run(query, worker, revision == null ? HEAD : baselineSchema(revision, withDeleted));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T> T executeQueryInFullHistory(String query, DbWorker<T> worker) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<SubterraURI> searchForURIsInBaseline(String query, long revision, boolean includeDeleted) {
		return executeQuery(query, uriWorker(), revision, includeDeleted);
	}

	/**
	 * Removes the objects from the head and records in the history the revision in which they were
	 * deleted, when the history provider knows it.
	 */
	@Override
	public synchronized void delete(Collection<SubterraURI> uris) {
		deleteFromHead(uris);
		write(() -> {
			for (SubterraURI uri : uris) {
				SubterraURI object = withoutRevision(uri);
				long deleted = deletingRevision(object);
				if (deleted >= 0) {
					markDeleted(object, deleted);
				}
			}
		});
	}

	@Override
	public synchronized void deleteFromHead(Collection<SubterraURI> uris) {
		write(() -> {
			for (SubterraURI uri : uris) {
				String key = (String) uriToValue(withoutRevision(uri));
				update("DELETE FROM HEAD.FIELDS WHERE URI = ?", key);
				update("DELETE FROM HEAD.OBJECTS WHERE URI = ?", key);
			}
		});
	}

	/**
	 * Each URI carries the revision in which the object was deleted; for a URI without one, the
	 * history provider is asked, and an object it does not know as deleted is left as it is.
	 */
	@Override
	public synchronized void markAsDeletedInHistory(Collection<SubterraURI> uris) {
		write(() -> {
			for (SubterraURI uri : uris) {
				SubterraURI object = withoutRevision(uri);
				boolean hasRevision = resolver.getObjectIdForSubterraURI(uri).getLocalId().getRevision() != null;
				long deleted = hasRevision ? DBHelper.getRev(resolver, uri) : deletingRevision(object);
				if (deleted >= 0) {
					markDeleted(object, deleted);
				}
			}
		});
	}

	/**
	 * The history tables are always there; nothing asks whether the history is complete.
	 */
	@Override
	public void setHistoryAvailable() {
	}

	@Override
	public boolean isHistoryAvailable() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The views of a baseline read the history tables, so they are never stale; the cache only
	 * tells which baseline schemas exist. This loads it with the ones already in the database, e.g.
	 * after a restart on a file database.
	 */
	@Override
	public synchronized void preloadBaselineViewsCache(IProgressMonitor monitor, ILogger logger) {
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE ?")) {
			ps.setString(1, BASELINE_PREFIX + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					baselineViews.add(rs.getString(1));
				}
			}
			connection.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		if (logger != null) {
			logger.info("Baseline views: " + baselineViews.size());
		}
	}

	/**
	 * This database keeps no enumeration tables: enumeration values are stored as plain strings in
	 * FIELDS, so there is nothing to refresh.
	 */
	@Override
	public void refreshEnumerations(IContextId baselineId) {
	}

	@Override
	public synchronized void shutdown() {
		try {
			connection.close();
		} catch (SQLException e) {
			log.error("Unable to close the index database", e);
		}
	}

	@Override
	public boolean useStringPKs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubterraURI valueToUri(Object value) {
		if (value == null) {
			return null;
		}
		try {
			return SubterraURI.getSubterraURI(value.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not a URI: " + value, e);
		}
	}

	@Override
	public Object uriToValue(SubterraURI uri) {
		return (uri != null) ? uri.toString() : null;
	}

	@Override
	public Object uriToValue(SubterraURI uri, boolean onlyWhenUsingStringPks) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<SubterraURI> _testSearchForURIsInHistoricalDB(String query) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String _testCompareSearchOnAllAvailableDBs(String query, long revision, boolean includeDeleted, int limit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getHistoryRevision() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getHeadRevision() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStartupRevision(String headRevision, String historyRevision) {
		throw new UnsupportedOperationException();
	}

	// ----------------------------------------------------------------------

	private interface SqlWork {
		void run() throws Exception;
	}

	/** Runs the work in one transaction. */
	private void write(SqlWork work) {
		try {
			work.run();
			connection.commit();
		} catch (Exception e) {
			try {
				connection.rollback();
			} catch (SQLException re) {
				log.error("Rollback failed", re);
			}
			throw new RuntimeException(e);
		}
	}

	private <T> T run(String query, DbWorker<T> worker, String schema) {
		try {
			connection.setSchema(schema);
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				if (worker instanceof DbWorkerEx) {
					((DbWorkerEx<T>) worker).setParams(ps);
				}
				try (ResultSet rs = ps.executeQuery()) {
					return worker.run(rs);
				}
			} finally {
				connection.commit();
			}
		} catch (Exception e) {
			throw new RuntimeException("Query failed: " + query, e);
		}
	}

	/** Reads the URIs of the first column. */
	private DbWorker<List<SubterraURI>> uriWorker() {
		return rs -> {
			List<SubterraURI> uris = new ArrayList<SubterraURI>();
			while (rs.next()) {
				uris.add(valueToUri(rs.getObject(1)));
			}
			return uris;
		};
	}

	/**
	 * The schema of the views of the baseline at the revision, created on first use. An object is
	 * in the baseline in its last living state at or before the revision, unless it was deleted
	 * after that state and at or before the revision (then it is there only with deleted objects).
	 */
	private String baselineSchema(long revision, boolean withDeleted) throws SQLException {
		String schema = BASELINE_PREFIX + revision + (withDeleted ? "_DELETED" : "");
		if (!baselineViews.contains(schema)) {
			try (Statement st = connection.createStatement()) {
				st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
				st.execute("CREATE VIEW IF NOT EXISTS " + schema + ".OBJECTS AS SELECT o.URI, o.PROTOTYPE, o.REV FROM HISTORY.OBJECTS o"
						+ " WHERE NOT o.DELETED AND o.REV = (SELECT MAX(x.REV) FROM HISTORY.OBJECTS x WHERE x.URI = o.URI AND NOT x.DELETED AND x.REV <= "
						+ revision + ")"
						+ (withDeleted ? "" : " AND NOT EXISTS (SELECT 1 FROM HISTORY.OBJECTS d WHERE d.URI = o.URI AND d.DELETED AND d.REV > o.REV AND d.REV <= "
								+ revision + ")"));
				st.execute("CREATE VIEW IF NOT EXISTS " + schema + ".FIELDS AS SELECT f.URI, f.NAME, f.VAL, f.CUSTOM FROM HISTORY.FIELDS f JOIN "
						+ schema + ".OBJECTS o ON f.URI = o.URI AND f.REV = o.REV");
			}
			connection.commit();
			baselineViews.add(schema);
		}
		return schema;
	}

	private void markDeleted(SubterraURI object, long revision) throws SQLException {
		String key = (String) uriToValue(object);
		update("DELETE FROM HISTORY.FIELDS WHERE URI = ? AND REV = ?", key, revision);
		update("MERGE INTO HISTORY.OBJECTS (URI, REV, DELETED, PROTOTYPE) KEY (URI, REV) VALUES (?, ?, TRUE, ?)", key, revision,
				prototypeOf(object));
	}

	/** The revision in which the object was last deleted, or -1 when it is not deleted. */
	private long deletingRevision(SubterraURI object) {
		List<HistoryRevision> revisions = historyProvider.getHistoryRevisions(object);
		if (revisions == null || revisions.isEmpty()) {
			return -1;
		}
		HistoryRevision last = revisions.get(revisions.size() - 1);
		return last.isDeleted() ? Long.parseLong(last.getRevision()) : -1;
	}

	private void update(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * One row per value of each field and custom field: keyParams, then name, value and the custom
	 * flag.
	 */
	private void insertFields(String sql, IDataObject dao, Object... keyParams) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int c = 0; c < 2; c++) {
				boolean custom = c == 1;
				for (Object key : custom ? dao.getCustomKeySet() : dao.getKeySet()) {
					String name = (String) key;
					Object value = custom ? dao.getCustomValue(name) : dao.getValue(name);
					for (String s : toStrings(value)) {
						int i = 0;
						for (Object p : keyParams) {
							ps.setObject(++i, p);
						}
						ps.setString(++i, name);
						ps.setString(++i, s);
						ps.setBoolean(++i, custom);
						ps.addBatch();
					}
				}
			}
			ps.executeBatch();
		}
	}

	private List<String> toStrings(Object value) {
		List<String> result = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				if (item != null) {
					result.add(toString(item));
				}
			}
		} else if (value != null) {
			result.add(toString(value));
		}
		return result;
	}

	/** Dates as JDBC timestamps, so they sort and cast in SQL; texts as their content. */
	private String toString(Object value) {
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime()).toString();
		}
		if (value instanceof Text) {
			return ((Text) value).getContent();
		}
		return value.toString();
	}

	private SubterraURI withoutRevision(SubterraURI uri) {
		return DBHelper.setRevision(resolver, uri, (String) null);
	}

	private String prototypeOf(SubterraURI uri) {
		return resolver.getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName();
	}
}
