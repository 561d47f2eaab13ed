/*
 * Static helpers that read object history from the persistence layer and rewrite the revision part
 * of SubterraURIs. Each setRevision variant turns a URI into an object ID through the
 * IObjectResolver, sets or removes the revision on the local ID, and rebuilds the URI.
 * transformDao uses this to pin references inside a data object to revisions no newer than the
 * object's own, with getMaxRev choosing each one. Revisions are read as longs, and a missing or
 * non-numeric revision counts as 0.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.collection.buffered.AlreadyDisposedException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DBHelper {
	private static final Logger log = Logger.getLogger(DBHelper.class);

	/**
	 * Appends one revision URI per revision meta object, or only the final one when justLast is
	 * set. Returns true if the meta objects could be read, even when there are none.
	 * Unsupported-operation, illegal-argument, unknown-object and disposed failures make it return
	 * false, and only the disposed case is logged. If one is raised partway through the loop,
	 * history keeps the entries already added.
	 */
	public static boolean collectHistory(SubterraURI subterraURI, List<SubterraURI> history, IObjectPersistenceModule pe, IObjectResolver objectResolver, boolean justLast)	throws UnknownObjectException, PersistenceException {
		try {
			Collection<SubterraURI> revisionMetaObjects = pe.getRevisionMetaObjects(subterraURI);
			for(Iterator<SubterraURI> i = revisionMetaObjects.iterator(); i.hasNext(); ) {
				SubterraURI rmo = i.next();
				// With justLast, every element but the last is skipped, so revisions 3, 7, 12 add
				// only 12.
				if(justLast && i.hasNext()) {
					continue;
				}
				history.add(setRevision(objectResolver, subterraURI, rmo));
			}
			return true;
		} catch(com.cydevia.subterra.persistence.UnsupportedOperationException uoe) {
			/* fall through */
		} catch(IllegalArgumentException iae) {
			/* fall through */
		} catch(UnknownObjectException uoe) {
			/* fall through */
		} catch(AlreadyDisposedException ade) {
			log.debug(ade.getMessage(), ade);
		}
		return false;
	}
	
	/**
	 * Returns null when the engine reports no history or is disposed. Otherwise it returns one
	 * HistoryURI per revision, in the engine's order, each carrying its deleted flag.
	 */
	public static List<HistoryURI> collectCompleteHistory(SubterraURI subterraURI, IPersistenceEngine persistenceEngine, IObjectResolver objectResolver) {
		try {
			List<HistoryRevision> revisions = persistenceEngine.getHistoryRevisions(subterraURI);
			if(revisions == null) {
				return null;
			}
			List<HistoryURI> history = new LinkedList<HistoryURI>();
			for(HistoryRevision revision : revisions) {
				SubterraURI revisionURI = setRevision(objectResolver, subterraURI, revision.getRevision());
				history.add(new HistoryURI(revisionURI, revision.isDeleted()));
			}
			return history;
		} catch (AlreadyDisposedException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	public static Collection<SubterraURI> setRevision(IObjectResolver objectResolver, Collection<SubterraURI> uris, String revision) {
		// A LinkedHashSet keeps input order and collapses URIs that become equal once the revision
		// is set.
		Collection<SubterraURI> newuris = new LinkedHashSet<SubterraURI>(uris.size());
		for(SubterraURI uri : uris) {
			newuris.add(setRevision(objectResolver, uri, revision));
		}
		return newuris;
	}
	
	/**
	 * Copies the revision of source onto target; for example, a revision meta object at revision 7
	 * turns the object URI into its revision-7 URI.
	 */
	private static SubterraURI setRevision(IObjectResolver objectResolver, SubterraURI target, SubterraURI source) {
		IObjectId objectId = objectResolver.getObjectIdForSubterraURI(source);
		String revision = objectId.getLocalId().getRevision();
		return setRevision(objectResolver, target, revision);
	}

	public static SubterraURI setRevision(IObjectResolver objectResolver, SubterraURI target, String revision) {
		IObjectId origObjectId = objectResolver.getObjectIdForSubterraURI(target);
		IContextId origContextId = origObjectId.getContextId();
		ILocalId origLocalId = origObjectId.getLocalId();
		// A null revision strips the revision instead of setting one.
		ILocalId localId = revision != null ? origLocalId.setRevision(revision) : origLocalId.removeRevision();
		return objectResolver.getSubterraURIForObjectId(origContextId, localId);
	}

	public static IDataObject transformDao(IPersistenceEngine pe, IObjectResolver objectResolver, IDataObject dao) throws Exception {
		SubterraURI id = dao.getId();
		// Only an object with a positive numeric revision is rewritten; an object without one
		// parses to 0 and is returned unchanged.
		long max = getRev(objectResolver, id);
		if(max > 0) {
			// The clone receives the rewritten top-level URI values, while lists and maps found in
			// it are modified in place.
			dao =  DataObjectUtils.cloneDataObject(dao);
			for(String key : dao.getKeySet()) {
				Object v = dao.getValue(key);
				if(v instanceof SubterraURI) {
					dao.setValue(key, getTransformedURI((SubterraURI)v, pe, objectResolver, max));
				} else if(v instanceof List) {
					transformList((List<?>)v, pe, objectResolver, max);
				} else if(v instanceof Map) {
					transformMap((Map<?,?>)v, pe, objectResolver, max);
				}
			}
			return dao;
		} else {
			return dao;
		}
	}

	private static SubterraURI getTransformedURI(SubterraURI uri, IPersistenceEngine pe, IObjectResolver objectResolver, long max) {
		long r = getMaxRev(pe, objectResolver, uri, max);
		return setRevision(objectResolver, uri, String.valueOf(r));
	}

	/**
	 * Replaces URI elements by index and recurses into nested maps; lists nested inside lists are
	 * not visited.
	 */
	private static void transformList(List<?> list, IPersistenceEngine pe, IObjectResolver objectResolver, long max) {
		for(int i = 0, size = list.size(); i < size; i++) {
			Object o = list.get(i);
			if(o instanceof SubterraURI) {
				((List<Object>)list).set(i, getTransformedURI((SubterraURI)o, pe, objectResolver, max));
			}
			if(o instanceof Map) {
				transformMap((Map<?,?>)o, pe, objectResolver, max);
			}
		}
	}

	/**
	 * Only direct URI values are replaced, through Entry.setValue; lists or maps held as values
	 * are left as they are.
	 */
	private static void transformMap(Map<?, ?> map, IPersistenceEngine pe, IObjectResolver objectResolver, long max) {
		for(Map.Entry<?, ?> entry : map.entrySet()) {
			if(entry.getValue() instanceof SubterraURI) {
				SubterraURI uri = (SubterraURI)entry.getValue();
				((Map.Entry<Object, Object>)entry).setValue(getTransformedURI(uri, pe, objectResolver, max));
			}
		}
	}

	public static long getRev(IObjectResolver objectResolver, SubterraURI uri) {
		return getRev(objectResolver.getObjectIdForSubterraURI(uri));
	}
	
	/**
	 * Example: revision "12" gives 12, while a null or non-numeric revision gives 0.
	 */
	private static long getRev(@NotNull IObjectId objectId) {
		long rev = 0;
		String s = objectId.getLocalId().getRevision();
		if(s != null) {
			try {
				rev = Long.parseLong(s);
			} catch(NumberFormatException nfe) {
				/* fall through */
			}
		}
		return rev;
	}
	
	/**
	 * Lists the revision meta objects of the revision-less URI and scans them from the end,
	 * returning the first revision not above max. Example: revisions 3, 7, 12 with max 10 give 7.
	 * If none qualifies, or any exception occurs, max itself is returned.
	 */
	public static long getMaxRev(IPersistenceEngine pe, IObjectResolver objectResolver, SubterraURI uri, long max) {
		try {
			List<SubterraURI> revisionMetaObjects = new ArrayList<SubterraURI>(pe.getRevisionMetaObjects(setRevision(objectResolver, uri, (String)null)));
			for(int i = revisionMetaObjects.size() - 1; i >= 0; i--) {
				SubterraURI rmo = revisionMetaObjects.get(i);
				long r = getRev(objectResolver, rmo);
				if(r <= max) {
					return r;
				}
			}
			return max;
		} catch(Exception e) {
			return max;
		}
	}
	
	/**
	 * Sorts from the oldest to latest revision.
	 */
	public static int compare(@NotNull SubterraURI u1, @NotNull SubterraURI u2, @NotNull IObjectResolver objectResolver) {
		IObjectId o1 = objectResolver.getObjectIdForSubterraURI(u1);
		IObjectId o2 = objectResolver.getObjectIdForSubterraURI(u2);
		// Revisions compare numerically, so 9 sorts before 10, and URIs without a numeric revision
		// count as 0 and come first. Ties are broken by the normalized object ID string.
		int result = Long.compare(getRev(o1), getRev(o2));
		if(result == 0) {
			result = o1.toNormalizedString().compareTo(o2.toNormalizedString());
		}
		return result;
	}

	private DBHelper() {}
}
