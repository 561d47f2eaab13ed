/*
 * Turns an index-config XML element into an IndexConfig that holds one storage configuration and a
 * logical configuration of named indexes and aliases. parseConfig checks the root tag and reads
 * the required storage element. It then parses every index element, with that index's field
 * elements, and only after that every alias element, so an alias can refer to an index wherever it
 * appears in the document. Field and alias rules are checked while parsing, and each violation is
 * raised as an IndexException. Both maps are LinkedHashMaps, so index and alias order follows
 * document order.
 */
package com.cydevia.subterra.index.config;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.ext.AliasAttributes;
import com.cydevia.subterra.index.ext.FieldAttributes;
import com.cydevia.subterra.index.ext.IndexInfo;
import com.cydevia.subterra.index.ext.IndexLogicalConfig;
import com.cydevia.subterra.index.ext.IndexStorageConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses index configuration XML into {@link IndexConfig} objects.
 */
public class ConfigParser {
	/**
	 * Used only for the two warnings: a missing root path and an indexing function that cannot be
	 * resolved.
	 */
	private static Logger log = Logger.getLogger(ConfigParser.class);

	/**
	 * Tag and attribute names of the configuration XML. ELM_INDEX and ATTR_INDEX share the text
	 * "index": the first is the index element, the second is the alias attribute naming the target
	 * index.
	 */
	public static final String ELM_INDEX_CONFIG = "index-config";
	public static final String ELM_STORAGE = "storage";
	public static final String ELM_INDEX = "index";
	public static final String ELM_ALIAS = "alias";
	public static final String ELM_FIELD = "field";
	public static final String ATTR_ROOT_PATH = "rootPath";
	public static final String ATTR_STOP_WORDS = "stopWords";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_UNIQUE = "unique";
	public static final String ATTR_AUTO_FILL = "autoFill";
	public static final String ATTR_FEATURE_NAME = "featureName";
	public static final String ATTR_SORTABLE = "sortable";
	public static final String ATTR_KEYWORD = "keyword";
	public static final String ATTR_COLLECTION = "collection";
	public static final String ATTR_STORED = "stored";
	public static final String ATTR_FUNCTION = "function";
	public static final String ATTR_ASYNC = "async";
	public static final String ATTR_INDEX = "index";
	public static final String ATTR_INDEX_KEY = "indexKey";

	/**
	 * Resolves function names to their implementations.
	 */
	public interface FunctionResolver {
		/**
		 * @param functionName Function name as referenced in the configuration.
		 * @return Resolved function.
		 */
		IIndexingFunction getFunction(String functionName);
	}
	
	/**
	 * Starts from the document's root element; the tag-name check happens in the element overload.
	 */
	public static IndexConfig parseConfig(Document doc, String rootPath, FunctionResolver resolver) throws IndexException {
		return parseConfig(doc.getDocumentElement(), rootPath, resolver);
	}
	
	/**
	 * Parses configuration XML element into {@link IndexConfig} object.
	 * @param cfgElm Configuration element.
	 * @param rootPath Root location of the index. If null then it is retrieved from configuration.
	 * @param resolver Function resolver. If null, referenced functions are not resolved and a warning is logged.
	 * @return Parsed configuration object.
	 * @throws IndexException Invalid configuration.
	 */
	public static IndexConfig parseConfig(Element cfgElm, String rootPath, 
			FunctionResolver resolver) 
		throws IndexException {

		// The root tag must be exactly index-config, so a configuration wrapped inside another
		// element fails here.
		if (!ELM_INDEX_CONFIG.equals(cfgElm.getTagName())) {
			throw new IndexException(
				"Incorrect root element name " + cfgElm.getTagName() + 
				" (has to be " + ELM_INDEX_CONFIG + ")");
		}

		// Without a storage element, parsing stops before any index is read.
		final Element storageElm = DOMHelper.getContainedElement(cfgElm, ELM_STORAGE);
		if (storageElm == null) {
			throw new IndexException("Missing storage configuration.");
		}
		
		// When the caller's rootPath is non-null, it takes precedence over the rootPath attribute;
		// see parseStorage.
		IIndexStorageConfig storage = parseStorage(storageElm, rootPath);
		
		// Keyed by index name. The alias checks below read this map, so it must be complete before
		// any alias is parsed.
		Map<String, IndexInfo> index2info = new LinkedHashMap<>();
		
		List<Element> indexElms = DOMHelper.getContainedElements(cfgElm, ELM_INDEX);
		for (final Iterator<Element> iter = indexElms.iterator(); iter.hasNext();) {
			final Element indexElm = iter.next();
			final IndexInfo indexInfo = parseIndex(indexElm, resolver);
			final String name = indexInfo.getName();
			// Two index elements with the same name fail on the second one.
			if (index2info.containsKey(name)) {
				throw new IndexException("DUplicate index name: " + name);
			}
			index2info.put(name, indexInfo);
		}

		Map<String, IAliasAttributes> alias2attribs = new LinkedHashMap<>();
		
		List<Element> aliasElms = DOMHelper.getContainedElements(cfgElm, ELM_ALIAS);
		for (final Iterator<Element> iter = aliasElms.iterator(); iter.hasNext();) {
			final Element aliasElm = iter.next();
			final IAliasAttributes attribs = parseAlias(aliasElm);
			
			final String aliasName = attribs.getName();
			// Aliases share one namespace with indexes and earlier aliases. An alias named like an
			// existing index, or a second alias with the same name, is rejected.
			if (index2info.containsKey(aliasName) || alias2attribs.containsKey(aliasName)) {
				throw new IndexException("Duplicate alias/index name: " + aliasName);
			}
			
			final IndexInfo info = index2info.get(attribs.getIndexName());
			if (info == null) {
				throw new IndexException("Unknown index " + attribs.getIndexName() +
					" referenced by alias " + aliasName);
			}

			// The alias key must name a field defined inside the target index, not just in any
			// index.
			final IFieldAttributes keyFldAttribs = info.getFieldAttributes(attribs.getIndexKeyField());
			if (keyFldAttribs == null) {
				throw new IndexException("Unknown field " + attribs.getIndexKeyField() + 
					" referenced by alias " + aliasName);
			}
			// Both flags are required. For stored=true and keyword=false the test is !true ||
			// !false, which is true, so it throws.
			if (!keyFldAttribs.isStored() || !keyFldAttribs.isKeyword()) {
				throw new IndexException("Alias key field " + attribs.getIndexKeyField() +
					" must be keyword and stored" + 
					"(referenced by alias " + aliasName + ")");
			}
			
			alias2attribs.put(aliasName, attribs);
		}

		// Built only after every alias has passed the checks above.
		final IIndexLogicalConfig logical = new IndexLogicalConfig(index2info, alias2attribs);
		
		// Uses the single-storage constructor, so the result has no historical storage. Its
		// accessor, resolver and document creator stay null until their setters are called.
		return new IndexConfig(storage, logical);
	}
	
	// ----------------------------------------------------------------------
	// Storage
	
	private static IIndexStorageConfig parseStorage(Element storageElm, String rootPath) {
		// The attribute is read only when no root path was passed in; an empty path is the last
		// fallback.
		if (rootPath == null) {
			rootPath = DOMHelper.getAttributeValue(storageElm, ATTR_ROOT_PATH);
			if (rootPath == null) {
				rootPath = "";
				log.warn("Index root path not specified, using empty path.");
			}
		}

		// Optional attribute. It is handed to the config as read, which may be null.
		final String stopStr = DOMHelper.getAttributeValue(storageElm, ATTR_STOP_WORDS);

		final IndexStorageConfig config = new IndexStorageConfig();
		config.setWorkDir(rootPath);
		config.setStopWords(stopStr);
		return config;
	}

	// ----------------------------------------------------------------------
	// Index
	
	private static IndexInfo parseIndex(Element indexElm, FunctionResolver resolver) 
		throws IndexException 
	{
		// name and unique are required. A missing unique attribute throws instead of meaning
		// false.
		String name = parseStringAttr(indexElm, ATTR_NAME);
		boolean unique = parseBooleanAttr(indexElm, ATTR_UNIQUE);
		// autoFill skips the required-attribute check; "true" is passed to DOMHelper as the
		// fallback value.
		boolean autoFill = Boolean.valueOf(DOMHelper.getAttributeValue(indexElm, ATTR_AUTO_FILL, String.valueOf(true)));
		
		Map<String, IFieldAttributes> field2attrs = new LinkedHashMap<>();

		List<Element> fieldElms = DOMHelper.getContainedElements(indexElm, ELM_FIELD);
		// Field names are not checked for duplicates: a later field with the same name replaces
		// the earlier one's attributes but keeps its position in the map.
		for (final Iterator<Element> iter = fieldElms.iterator(); iter.hasNext();) {
			final Element fieldElm = iter.next();
			final IFieldAttributes field = parseField(fieldElm, resolver); 
			field2attrs.put(field.getName(), field);
		}
		
		return new IndexInfo(name, unique, autoFill, field2attrs);
	}
	
	private static IFieldAttributes parseField(Element fieldElm, FunctionResolver resolver) 
		throws IndexException 
	{
		String name = parseStringAttr(fieldElm, ATTR_NAME);
		
		// Optional. When absent, the feature name falls back to the field name.
		String featureName = DOMHelper.getAttributeValue(fieldElm, ATTR_FEATURE_NAME);
		if (featureName == null) {
			featureName = name;
		}

		// All four flags are required. Boolean.valueOf gives true only for "true" in any letter
		// case, so "yes" reads as false.
		boolean sortable = parseBooleanAttr(fieldElm, ATTR_SORTABLE);
		boolean keyword = parseBooleanAttr(fieldElm, ATTR_KEYWORD);
		boolean collection = parseBooleanAttr(fieldElm, ATTR_COLLECTION);
		boolean stored = parseBooleanAttr(fieldElm, ATTR_STORED);
		
		// A sortable field must be a single keyword value. sortable=true, keyword=true,
		// collection=false passes; sortable=true with keyword=false or collection=true throws.
		if (sortable && (collection || !keyword)) {
			throw new IndexException("Sortable field must be keyword and must " +
					"NOT be collection! (" + name + ").");
		}
		
		String function = DOMHelper.getAttributeValue(fieldElm, ATTR_FUNCTION);
		IIndexingFunction fn = null;
		// The function stays null when the attribute is absent, or when no resolver is given
		// (which also logs a warning). Otherwise the resolver's result is used as returned.
		if (function != null) {
			if (resolver != null) {
				fn = resolver.getFunction(function);
			} else {
				log.warn("No function resolver provided, unable to resolve function: " + function);
			}
		}
		
		// Required like the other flags, even for fields without a function.
		boolean async = parseBooleanAttr(fieldElm, ATTR_ASYNC);

		return new FieldAttributes(name, featureName, sortable, keyword, collection, stored, fn, async);
	}

	// ----------------------------------------------------------------------
	// Aliases 
	
	private static IAliasAttributes parseAlias(Element aliasElm) throws IndexException {
		// All four attributes are required. The checks against existing indexes and fields are
		// done in parseConfig, not here.
		final String name = parseStringAttr(aliasElm, ATTR_NAME);
		final boolean unique = parseBooleanAttr(aliasElm, ATTR_UNIQUE);
		final String index = parseStringAttr(aliasElm, ATTR_INDEX);
		final String indexKey = parseStringAttr(aliasElm, ATTR_INDEX_KEY);

		return new AliasAttributes(name, index, indexKey, unique);
	}
	
	// ----------------------------------------------------------------------
	// Utilities
	
	private static String parseStringAttr(Element elm, String attrName) throws IndexException {
		// Only a null result from DOMHelper counts as missing; any returned text is accepted as
		// is.
		String attr = DOMHelper.getAttributeValue(elm, attrName);
		if (attr == null) {
			throw new IndexException("Missing required attribute " + attrName + " in element " +
					elm.getTagName());
		}
		return attr;
	}
	
	/**
	 * The attribute must be present, but any text other than "true" (case-insensitive) yields
	 * false rather than an error.
	 */
	private static boolean parseBooleanAttr(Element elm, String attrName) throws IndexException {
		String attr = DOMHelper.getAttributeValue(elm, attrName);
		if (attr == null) {
			throw new IndexException("Missing required attribute " + attrName + " in element " + elm.getTagName());
		}
		return Boolean.valueOf(attr);
	}
}
