package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for reading dot-separated feature paths, following references from one data object to
 * the next.
 */
public class DataObjectIndexUtils {

	private static final Logger log = Logger.getLogger(DataObjectIndexUtils.class);

	public static final String DOT = ".";

	/**
	 * A trailing ".1" is stripped before resolving, so "assignee.id.1" is read as "assignee.id".
	 */
	private static final String DOT_ONE = DOT + "1";

	@NotNull
	public static final String PROTO_WI = "WorkItem";

	@NotNull
	private static final String WI_URI_PATTERN = "subterra:data-service:objects.*?" + PROTO_WI + ".*?-\\d+"; //$NON-NLS-1$

	@NotNull
	public static final String KEY_TITLE = "title";

	@NotNull
	private static final String REVISION_SEPARATOR = "%";

	/**
	 * Get a collection of objects that are referenced from specified dao while
	 * preserving multiplicity of such references.
	 * 
	 * @param dao
	 * @param featName
	 *            name of feature optionally with chain of feature names
	 *            separated by dot (.)
	 * @param customFeature
	 *            feature is a custom feature
	 * @return Collection of referenced objects from specified dao for
	 *         specified feature name, or empty collection if object does not
	 *         have the specified feature.
	 */
    @NotNull
    public static Collection getFeatureValueAsObject(@NotNull IDataObject dao, @NotNull String featName,
                                                     boolean customFeature, @NotNull IObjectAccessor accessor) {
        // The fake-async flag comes from the thread's DataObjectIndexContext, set by
        // AbstractDocumentCreator.
        return getFeatureValueAsObject(dao, featName, customFeature, accessor, DataObjectIndexContext.isFakeAsyncField());
    }

	@NotNull
	private static Collection getFeatureValueAsObject(@NotNull IDataObject dao, @NotNull String featName,
													  boolean customFeature, @NotNull IObjectAccessor accessor, boolean fakeAsyncField) {
		// Stripping happens again at each recursion level, on the remaining path.
		featName = removeDotOneSuffix(featName);

		if (!isOfReferredInstance(featName)) {
			// feature name is terminal (it denotes one concrete feature from
			// the current object)
			Object val = fakeAsyncField ? null : (customFeature ? dao.getCustomValue(featName) : dao.getValue(featName));
			if (val == null) {
				return Collections.EMPTY_LIST;
			}
			if (val instanceof Collection) {
				// The value is copied, so callers can change the result without touching the
				// object's collection.
				return new ArrayList((Collection)val);
			}
			return Collections.singleton(val);
		}

		// the procedure consists of three phases:
		//  1. extract referred instance(s) from the first feature name,
		//  2. for each referred instance process the rest of the feature name
		//     recurrently (in fact this is a recursion)
		//  3. in each invocation, collect the results of recursive invocation to a collection (with duplicates)

		// 3. collection of values for features starting at current instance
		List ret = new ArrayList();

		// For a fake async field, reference chains return nothing and no referenced objects are
		// loaded.
		if (!fakeAsyncField) {
			// 1. process first part of featName
			for (IDataObject refDao : getReferredInstances(dao, featName, accessor)) {
				if (refDao == null) {
					continue;
				}
				// 2. process rest of featName recurrently
				ret.addAll(getFeatureValueAsObject(refDao, ObjectUtils.notNull(removeFirstRef(featName)),
						customFeature, accessor, fakeAsyncField));
			}
		}

		return ret;
	}

	@NotNull
	private static String removeDotOneSuffix(@NotNull String featName) {
		if (featName.endsWith(DOT_ONE)) {
			// strip the "dot one" suffix (.1)
			featName = featName.substring(0, featName.length() - DOT_ONE.length());
		}
		return featName;
	}

	/**
	 * Get referred instances stored as property of specified dao.
	 * 
	 * @param dao
	 * @param featName
	 *            an encoded property which consists of chain of feature names
	 *            (or one feature name), each potentially referring to object
	 *            instance(s) (even to IDataObject instances), except last
	 *            feature. These features are separated by dot (.) in featName.
	 * @return referred instance(s) in this dao for the first feature in
	 *         featName evaluated against this dao.
	 */
	@NotNull
	private static Collection<IDataObject> getReferredInstances(@NotNull IDataObject dao, @NotNull String featName,
			@NotNull IObjectAccessor accessor) {
		String firstRefName = getFirstRefName(featName);
		if (firstRefName == null) {
			if (log.isWarnEnabled()) {
				log.warn("Invalid feature name '" + featName + "' for " + dao.getId() + " found. Feature will be ignored.");
			}
			return Collections.EMPTY_LIST;
		}

		// get referred instances
		Object val = dao.getValue(firstRefName);
		if (val == null) {
			return Collections.EMPTY_LIST;
		}

		// objects of all referred dao instances
		List<IDataObject> ret = new ArrayList<IDataObject>();
		// uris of all referred dao instances
		List<SubterraURI> uris = new ArrayList<SubterraURI>();
		if (val instanceof Collection) {
			uris.addAll((Collection) val);
		} else {
			uris.add((SubterraURI) val);
		}

		if (!uris.isEmpty()) {
			try {
				// ret is read below by the same index as uris, so results are taken to be in URI
				// order, with null for unresolved entries.
				ret.addAll(accessor.getObjects(uris));
			} catch (Exception ignored) {
				// none of them could be loaded, so all are unresolved
				ret.addAll(Collections.nCopies(uris.size(), (IDataObject) null));
			}
		}

		for (int i = 0; i < uris.size(); i++) {
			if (ret.get(i) == null) {
				if (featName.equals("assignee.id") || featName.equals("assignee.name")
						|| featName.equals("author.id") || featName.equals("author.name")
						|| featName.equals("executedBy.id")|| featName.equals("executedBy.name")
						|| featName.equals("lead.name")
						|| featName.equals("attachments.fileName")
						|| featName.equals("attachments.author.id")
						|| featName.equals("attachments.content")
						|| (featName.equals("projectSpan.id") && !uris.isEmpty())) {
					// unresolved reference: build an object whose id and name are taken from the URI
					DataObject dataObject = new DataObject(null, null);
					SubterraURI subterraURI = uris.get(i);
					String id = subterraURI.getServiceSpecificPart().toString();
					id = id.substring(id.indexOf("}") + 1);
					dataObject.setValue("id", id);
					dataObject.setValue("name", id);
					ret.set(i, dataObject);
				} else if (log.isWarnEnabled()) {
					log.warn("Unknown object reference in " + dao.getId() + ", " + featName + ": " + uris.get(i));
				}
			}
		}

		return ret;
	}

	/**
	 * Indicates if feature name is terminal or refers to another dao object.
	 * 
	 * @param featName
	 * @return true if there is another dao object (or object chain) reference
	 *         in feature name, false if feature name is terminal (is not
	 *         referring).
	 */
	private static boolean isOfReferredInstance(@NotNull String featName) {
		return featName.contains(DOT);
	}

	/**
	 * For passed featName, it finds and returns the name of the first referred
	 * feature or null if featName contains no dot or starts with one.
	 * For example featName="a.b.c" results in "a" and "xyz.123.a" in "xyz".
	 * 
	 * @param featName
	 * @return
	 */
	@Nullable
	private static String getFirstRefName(@NotNull String featName) {
		int dotIdx = featName.indexOf(DOT);
		// we need also catch "bad" featName, e.g. ".", ".xyz" by dotIdx > 0
		if (dotIdx > 0) {
			return featName.substring(0, dotIdx);
		}
		return null;
	}

	/**
	 * Remove first (leftmost) feature name from featName. For example featName
	 * "a.b.c" result in "b.c".
	 * 
	 * @param featName
	 * @return rest of featName (the first feature removed) or null if featName
	 *         has no first referred feature.
	 */
	@Nullable
	private static String removeFirstRef(@NotNull String featName) {
		String firstRef = getFirstRefName(featName);
		if (firstRef != null) {
			// "a.b.c" gives "b.c", and "a." gives "".
			return featName.substring(firstRef.length() + 1, featName.length());
		}
		return null;

	}

	/**
	 * Returns approximate size of the object.
	 * 
	 * @param dao
	 * @return
	 */
	public static int sizeOf(@NotNull IDataObject dao) {
		int size = 0;

		for (String key : dao.getKeySet()) {
			size += sizeOfValue(dao.getValue(key));
		}
		for (String key : dao.getCustomKeySet()) {
			size += sizeOfValue(dao.getCustomValue(key));
		}

		return size;
	}

	private static int sizeOfValue(@Nullable Object value) {
		// Each value counts 1 plus its elements; maps count their values, and URIs add 100. A list
		// of two URIs gives 1 + 2 * (1 + 100) = 203, and null counts 1.
		int size = 1;
		if (value instanceof Map) {
			value = ((Map) value).values();
		}
		if (value instanceof Collection) {
			for (Object o : ((Collection) value)) {
				size += sizeOfValue(o);
			}
		}
		if (value instanceof SubterraURI) {
			size += 100;
		}
		return size;
	}

	/**
	 * Generates a lowercased String form of specified value.
	 * 
	 * @param value
	 * @return
	 */
	@NotNull
	public static String transformToLowerCaseValue(@NotNull final Object value) {
		// Lower-casing uses the default locale.
		return value.toString().toLowerCase();
	}

	/**
	 * Provides title of a dao. If title is null returns id of dao.
	 *
	 * @param feature
	 *            path to feature indicating dao having the title, e.g. subject.workPackageItem
	 * @param dao
	 *            dao which feature title to be obtained
	 * @param accessor
	 *            object accessor
	 * @return dao title or null if neither title nor id were obtained
	 */
	@Nullable
	public static Object getTitleOrId(@NotNull String feature, @NotNull IDataObject dao, @NotNull IObjectAccessor accessor) {
		return getFieldOrId(KEY_TITLE, feature, dao, accessor);
	}

    /**
     * Provides name of a dao. If name is null returns id of dao.
     *
     * @param feature
     *            path to feature indicating dao having the name, e.g. subject.workPackageItem
     * @param dao
     *            dao which feature name to be obtained
     * @param accessor
     *            object accessor
     * @return dao name or null if neither name nor id were obtained
     */
    @Nullable
    public static Object getNameOrId(@NotNull String feature, @NotNull IDataObject dao, @NotNull IObjectAccessor accessor) {
        return getFieldOrId("name", feature, dao, accessor);
    }

	/**
	 * @return property fieldName of given feature, if not found for fieldName getFirstFeatureValueAsObject(<feature>.id) or null
	 */
	@Nullable
	private static Object getFieldOrId(@NotNull String fieldName, @NotNull String feature, @NotNull IDataObject dao, @NotNull IObjectAccessor accessor) {
		// Only the first reference segment is kept. "subject.workPackageItem" reads
		// "subject.title", then "subject.id"; a plain "x" reads "title" on the object itself.
		String featureWithoutDotOne = removeDotOneSuffix(feature);
		String firstRefName = "";
		if (isOfReferredInstance(featureWithoutDotOne)) {
			firstRefName = getFirstRefName(featureWithoutDotOne) + DOT;
		}
		// The lookup reads features as non-custom.
		Object fieldValue = getFirstFeatureValueAsObject(firstRefName + fieldName, dao, accessor);
		if (fieldValue != null) {
			return fieldValue;
		}

		// fall back to the id
		Object id = getFirstFeatureValueAsObject(firstRefName + "id", dao, accessor);
		if (id != null) {
			return id;
		}

		return null;
	}

	/**
	 * Returns first value of a feature from specified dao.
	 *
	 * @param featureName
	 *            name of the feature which value to get
	 * @param dao
	 * @param accessor
	 * @return null if there is no value for the featureName
	 */
	@Nullable
	public static Object getFirstFeatureValueAsObject(@NotNull String featureName, @NotNull IDataObject dao,
			@NotNull IObjectAccessor accessor) {
		// Returns the first value in collection order. For a reference chain, that is the first
		// value of the first resolved object.
		Collection values = getFeatureValueAsObject(dao, featureName, false, accessor);
		if (!values.isEmpty()) {
			return values.iterator().next();
		}
		return null;
	}

	/**
	 * Replaces each work item URI in the content with the transformed id and title of the work item.
	 */
	@NotNull
	public static String transformPvsclFieldForEditor(@NotNull String content, @NotNull IObjectAccessor accessor,
			@Nullable String revision) {
		String proto = "{" + PROTO_WI + "}";
		List<String> regions = StringUtils.getRegions(content, WI_URI_PATTERN);
		for (String region : regions) {
			// With a revision, the URI gets "%" and the revision appended before lookup.
			SubterraURI uri = revision != null ? SubterraURI.fromString(region + REVISION_SEPARATOR + revision) : SubterraURI
					.fromString(region);
			IDataObject object = accessor.getObject(uri);
			// Objects that are not found are shown with this title.
			String title = "FeatureNotFound";
			if (object != null) {
				title = (String) object.getValue(KEY_TITLE);
			} else {
				log.warn("The feature with uri " + uri + " was not found");
			}

			String sUri = uri.toString();
			String id = null;
			// The id is the text between "{WorkItem}" and "%". "...{WorkItem}ABC-12%345" gives
			// "ABC-12".
			if (sUri.indexOf(REVISION_SEPARATOR) > -1) {
				id = sUri.substring(sUri.indexOf(proto) + proto.length(), sUri.indexOf(REVISION_SEPARATOR));
			} else {
				id = sUri.substring(sUri.indexOf(proto) + proto.length());
			}

			// replace substitutes every occurrence of the region in the content, not only the
			// first.
			content = content.replace(region, PvsclTransformerContext.getTransformer().transform(id, title));
		}

		return content;
	}
}
