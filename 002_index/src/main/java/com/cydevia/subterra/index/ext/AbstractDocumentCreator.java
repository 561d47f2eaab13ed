package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.functions.IBooleanIndexingFunction;
import com.cydevia.subterra.index.impl.LuceneWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds one index document per data object. Each configured field and each custom field of the
 * object becomes its own document field, and every value is also appended to FULL__TEXT.
 * SUBTERRA_URI identifies the document.
 */
public abstract class AbstractDocumentCreator implements IDocumentCreator {

	private static Logger log = Logger.getLogger(AbstractDocumentCreator.class);
	/**
	 * This is static, so each constructor call overwrites it and the most recently built creator's
	 * accessor is what it holds.
	 */
	public static IObjectAccessor actuallyUsedObjectAccessor = null;

	/** Features that should be treated as null during indexing. */
	public static final ThreadLocal<Set<String>> NOT_INDEXED_FEATURES = new ThreadLocal<Set<String>>() {
		@Override
		protected Set<String> initialValue() {
			// Each thread gets its own empty set, so features hidden on one thread still index
			// normally on other threads.
			return new HashSet<String>();
		}
	};

	/**
	 * Names with this suffix count as keywords in isKeyword only when no field attributes are
	 * configured for them.
	 */
	private static final String CUSTOM_KEY_SUFFIX = ".KEY";

	/**
	 * Fields that are always keywords. See also {@link #isKeyword(String,
	 *      String)}
	 */
	private static Collection<String> EXTRA_KEYWORDS = Arrays.asList("SUBTERRA_URI", "HAS_VALUE", "CUSTOM_FIELDS",
			"ALL");

	protected final IIndexLogicalConfig config;
	protected final IIndexStringConvertor stringConvertor;
	protected final IObjectAccessor accessor;

	public AbstractDocumentCreator(IIndexLogicalConfig config, IIndexStringConvertor stringConvertor, IObjectAccessor accessor) {
		this.config = config;
		this.stringConvertor = stringConvertor;
		this.accessor = accessor;
		actuallyUsedObjectAccessor = accessor;
	}

	/**
	 * @see com.cydevia.subterra.index.IDocumentCreator#createDocuments(java.lang.String, com.cydevia.subterra.base.data.object.IDataObject, boolean, boolean)
	 */
	@Override
	@SneakyThrows
	public IIndexDocument[] createDocuments(String index, IDataObject dao, boolean reindexPhase, boolean includeAsync) {
		// Collects every indexed value, each followed by a space. It is written once at the end as
		// the not-stored FULL__TEXT field.
		StringBuffer fullText = new StringBuffer();
		IIndexDocument doc = LuceneWrapper.createDocument();

		if (log.isDebugEnabled()) {
			log.debug("Creating index document for: " + dao.getId());
		}
		// getFieldAttribs returns a new list, so appending the custom field attributes below never
		// changes the config. Custom fields are processed after the configured ones.
		Collection<IFieldAttributes> fieldsAttribs = getFieldAttribs(index);
		for (String customName : dao.getCustomKeySet()) {
			IFieldAttributes[] fieldsAttrs = this.config.getCustomFeatureFieldsAttributes(index, customName, getCustomFieldType(customName,
					index, dao));
			fieldsAttribs.addAll(Arrays.asList(fieldsAttrs));
		}
		for (IFieldAttributes fieldAttribs : fieldsAttribs) {
			// This phase (i.e. stuff that needs to be sent ASAP) includes
			// elements of any non-async field. This is needed to see them
			// as soon as possible in the GUI. On the other hand, fields
			// that are generally slower are not included to get a result
			// as soon as possible (w/o the slower fields).
			// When reindexing, we always need to compute all fields - we
			// want to get all the information in the index.
			
			boolean[] containsBooleanValuesRef = new boolean[1];

			// An async field is fake only when async fields are excluded. For such a field, the
			// default lookup in DataObjectIndexUtils yields no values, so the field is indexed as
			// empty.
			boolean fakeAsyncField = !includeAsync && fieldAttribs.isAsync();
			String[] strValues;
			// The context ends with this block, so its flags cover only value collection and not
			// processValues.
			try (DataObjectIndexContext ignored = new DataObjectIndexContext(reindexPhase, fakeAsyncField)) {
				strValues = getFieldValues(dao, fieldAttribs, containsBooleanValuesRef);
			}
			processValues(doc, fullText, strValues, index, dao.getId(), fieldAttribs, containsBooleanValuesRef[0]);
		}

		// Added after all other fields. createDeletionTerms matches this field using the same
		// toString form of the URI.
		doc.addField("SUBTERRA_URI", dao.getId().toString(), true, false);
		doc.addField("FULL__TEXT", fullText.toString(), false, true);

		return new IIndexDocument[] { doc };
	}

	/**
	 * Indicates which field type (e.g. String, Integer,...) the specified custom field has.
	 *
	 * @param customName
	 *            name of the custom field
	 * @param index
	 *            index name
	 * @param dao
	 *            the object
	 * @return field type, may be null
	 */
	@Nullable
	protected abstract IType getCustomFieldType(@NotNull String customName, @NotNull String index,
			@NotNull IDataObject dao);

	/**
	 * Get field "attributes" for specified index.
	 * 
	 * @param index
	 * @return attributes for each field of specified index
	 */
	private Collection<IFieldAttributes> getFieldAttribs(String index) {
		Collection<IFieldAttributes> fieldsAttribs = new ArrayList<IFieldAttributes>();
		for (String fieldName : this.config.getIndexFields(index)) {
			fieldsAttribs.add(this.config.getFieldAttributes(index, fieldName));
		}
		return fieldsAttribs;
	}

	/**
	 * Get field value(s) for specified field attributes. In the case of
	 * indexing function the indexing function is invoked otherwise a default
	 * implementation fetches the value different ways depending on the field
	 * name (built-in feature, custom feature, etc).
	 *
	 * @param dao
	 * @param fieldAttribs
	 * @param containsBooleanValuesRef
	 *            an array of 1 value where the function stores information if dao contains boolean values
	 *            (<code>true</code>) or not (<code>false</code>)
	 * @return
	 */
	@NotNull
	private String[] getFieldValues(@NotNull IDataObject dao, @NotNull IFieldAttributes fieldAttribs,
			/* out */ @NotNull boolean[] containsBooleanValuesRef) {

		String fieldName = fieldAttribs.getName();
		String[] strValues;

		IIndexingFunction function = fieldAttribs.getIndexingFunction();
		if (function != null) {
			// For function fields, boolean handling depends only on the function type, never on
			// the strings it returns.
			containsBooleanValuesRef[0] = function instanceof IBooleanIndexingFunction;
			strValues = executeIndexingFunction(function, dao, fieldAttribs);
		} else {
			// default: collect all values of the feature described by fieldAttribs
			String feature = fieldAttribs.getFeatureName();
			if (feature == null) {
				feature = fieldName;
			}
			// Features listed for the current thread are treated like a feature with no value.
			Collection collection = NOT_INDEXED_FEATURES.get().contains(feature) 
					? Collections.EMPTY_LIST
					: DataObjectIndexUtils.getFeatureValueAsObject(dao, feature, fieldAttribs.isCustomFeature(), accessor);
			containsBooleanValuesRef[0] = containsBooleanValues(collection);

			// No values are converted as null, so the convertor decides how an empty field is
			// represented.
			if (collection.size() == 0) {
				strValues = this.stringConvertor.convertToString(null);
			} else {
				// string forms of each non-null value, flattened below into one array
				Collection strings = new ArrayList(collection.size());
				int length = 0;
				for (Object item : collection) {
					// Null items are dropped. One item may convert to several strings, so the
					// total length is summed first to size the flat array. Example: items a, null,
					// b with a giving 2 strings and b giving 1 produce an array of 3.
					if (item != null) {
						String[] str = null;
						str = this.stringConvertor.convertToString(item);
						strings.add(str);
						length += str.length;
					}
				}
				strValues = new String[length];
				int i = 0;
				for (Iterator iterator = strings.iterator(); iterator.hasNext();) {
					String[] element = (String[]) iterator.next();
					for (String string : element) {
						strValues[i++] = string;
					}
				}
			}
		}
		return strValues;
	}

	private String[] executeIndexingFunction(@NotNull IIndexingFunction function, @NotNull IDataObject dao,
			@NotNull IFieldAttributes fieldAttribs) {
		// A failing function never aborts the document. The failure is logged, and the field gets
		// no values.
		try {
			return function.getIndexingData(dao, fieldAttribs.getName(), fieldAttribs);
		} catch (Exception e) {
			boolean warn = false;
			// The error code is read by reflection, so nothing here depends on the cause's class
			// at compile time. Any failed lookup leaves the log level at ERROR.
			try {
				// log as warning only when the cause carries error code 160006
				Throwable cause = e.getCause();
				if (cause != null) {
					// reads cause.getErrorMessage().getErrorCode().getCode() via reflection
					Object svnErrorMessage = cause.getClass().getMethod("getErrorMessage", new Class[0]).invoke(cause, new Object[0]);
					Object svnErrorCode = svnErrorMessage.getClass().getMethod("getErrorCode", new Class[0]).invoke(svnErrorMessage,
							new Object[0]);
					Object code = svnErrorCode.getClass().getMethod("getCode", new Class[0]).invoke(svnErrorCode, new Object[0]);
					warn = code instanceof Integer && (Integer) code == 160006;
				}
			} catch (Exception ignored) { /* we don't need any more information than already have, just continue */
			}
			log.log(warn ? Priority.WARN : Priority.ERROR, "Problem during indexing field object: object="
					+ dao.getId() + ", index field=" + fieldAttribs.getName(), e);
			// An empty array adds no field and no HAS_VALUE entry.
			return StringUtils.EMPTY_STRING_ARRAY;
		}
	}

	/**
	 * Adds the values to the document and to the full text. If the values
	 * are not empty, the field name is also indexed in the special field
	 * HAS_VALUE. Values are considered empty if each of them is
	 * <ul>
	 * 	<li>
	 * 	null
	 * 	</li>
	 * 	<li>
	 * 	empty string
	 * 	</li>
	 * 	<li>
	 * 	equal to string "false" if values were true|false (boolean)
	 * 	</li>
	 * </ul>
	 *
	 * @param doc
	 * @param fullText
	 * @param strValues
	 * @param index indexname
	 * @param daoId data object id
	 * @param fieldAttribs
	 * @param containsBooleanValues
	 */
	private void processValues(IIndexDocument doc, StringBuffer fullText, String[] strValues, String index, SubterraURI daoId,
			IFieldAttributes fieldAttribs, boolean containsBooleanValues) {
		String fieldName = fieldAttribs.getName();
		
		// A null result skips the field entirely, including HAS_VALUE.
		if (strValues == null) {
			log.warn("The value to index is null. This is suspicious, check indexing function or string convertor implementation (dao: "
					+ daoId + ", field: " + fieldName + ")");
			return;
		}

		// Several values on a non-collection field drop the whole field; they are not truncated to
		// one.
		if (strValues.length > 1 && !fieldAttribs.isCollection()) {
			log.error("The document field contains more values, but is not marked as collection.\n" //
					+ "Index name: " + index
					+ ", field: " + fieldName + ", uri: " + daoId + ", values: " + Arrays.asList(strValues));

			return;
		}

		if (log.isDebugEnabled() && "WorkItem".equals(index)) {
			log.debug(" - adding field: name=" + fieldName + ", stored=" + fieldAttribs.isStored() + ", keyword="
					+ fieldAttribs.isKeyword() + ", values=" + Arrays.asList(strValues));
		}

		
		// explained in javadoc of this method
		if (!areValuesToIndexEmpty(strValues, containsBooleanValues)) {
			// Empty fields get no HAS_VALUE entry, so HAS_VALUE lists only fields that carry a
			// real value.
			addToHasValueField(doc, fieldName);
		}
		
		for (String strValue : strValues) {
			// Null values are indexed as empty strings.
			strValue = (strValue != null) ? strValue : "";
			// skip empty values of fields with an empty name
			if (fieldName.length() == 0 && strValue.length() == 0) {
				continue;
			}

			// The fourth argument is true for non-keyword fields. Empty values still add a space
			// to the full text, so "a", "", "b" give "a  b ".
			doc.addField(fieldName, strValue, fieldAttribs.isStored(), !fieldAttribs.isKeyword());
			fullText.append(strValue);
			fullText.append(' ');
		}
	}


	/**
	 * Values are empty when the array of them is null or empty or does not contain 
	 * any other value than null, emptyString and "false" for boolean data types.
	 * 
	 * @param strValues
	 * @param booleanValues
	 * @return
	 */
	private boolean areValuesToIndexEmpty(String [] strValues, boolean booleanValues) {
		if (strValues == null || strValues.length == 0) {
			return true;
		}

		// For boolean fields "false" also counts as empty, so a false value does not mark the
		// field in HAS_VALUE.
		if (booleanValues) {
			for (String strValue :strValues) {
				if (!ObjectUtils.emptyString(strValue) && !Boolean.FALSE.toString().equals(strValue)) {
					return false;
				}
			}
			
			return true;
		} else {
			for (String strValue :strValues) {
				if (!ObjectUtils.emptyString(strValue)) {
					return false;
				}
			}
			
			return true;
		}
	}


	private void addToHasValueField(IIndexDocument doc, String fieldId) {
		doc.addField("HAS_VALUE", fieldId, false, false);
	}

	/**
	 * Verifies that each value of the specified collection is Boolean.
	 * If the specified collection is empty, it returns false.
	 * @param collection
	 * @return
	 */
	private boolean containsBooleanValues(Collection collection) {
		// An empty collection reports false. Any null element also makes it false, because null is
		// not a Boolean.
		if (collection.isEmpty()) {
			return false;
		}

		for (Object item : collection) {
			if (!(item instanceof Boolean)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @see com.cydevia.subterra.index.IDocumentCreator#createDeletionTerms(java.lang.String,
	 *      com.cydevia.subterra.base.SubterraURI)
	 */
	@Override
	public IIndexTerm[] createDeletionTerms(String index, SubterraURI uri) {
		// This must match the SUBTERRA_URI value written in createDocuments, or the old document
		// is not removed.
		return new IIndexTerm[] { LuceneWrapper.createTerm("SUBTERRA_URI", uri.toString()) };
	}

	/**
	 * @see com.cydevia.subterra.index.IDocumentCreator#isKeyword(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isKeyword(String index, String fieldName) {
		// Order matters. Extra keywords win, then configured attributes (which may say false even
		// for a ".KEY" name), then the suffix.
		if (EXTRA_KEYWORDS.contains(fieldName)) {
			return true;
		}
		IFieldAttributes fieldAttribs = this.config.getFieldAttributes(index, fieldName);
		if (fieldAttribs != null) {
			return fieldAttribs.isKeyword();
		}
		if (fieldName.endsWith(CUSTOM_KEY_SUFFIX)) {
			return true;
		}
		return false;
	}
}
