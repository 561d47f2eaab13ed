/*
 * Maps type labels such as "integer", "text/html", "enum:<id>", "ref:<prototype>" and
 * "struct:<id>" to IType objects and back again, through one shared instance built when the class
 * loads. The constructor fills three maps in a single init pass: maping (label to type), back
 * (type to label) and backPrimitiveByName (primitive type name to first label). getType reads
 * labels, falling back to prefix parsing and to splitting off a subtype after '/'. getTypeLabel
 * does the reverse, appending a subtype that no registered label carries.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TypeMaper {
	
	/**
	 * Created eagerly, so init runs exactly once and every caller of getInstance shares the same
	 * maps.
	 */
	private static TypeMaper instance = new TypeMaper();
	
	public static TypeMaper getInstance() {
		return instance;
	}
	
	/**
	 * Its iteration order is the order of the put calls in init, which init relies on when it
	 * fills the two reverse maps.
	 */
	private Map<String, IType> maping = new LinkedHashMap<String, IType>();
	
	/**
	 * Keyed by IType equality, so when two labels map to equal types only the label registered
	 * later survives here.
	 */
	private Map<IType, String> back = new LinkedHashMap<IType, String>();
	
	/**
	 * Fallback for getTypeLabel when a primitive type is not equal to a registered one. If several
	 * labels share a type name, the first one registered (the one without subtype) wins.
	 */
	private Map<String, String> backPrimitiveByName = new LinkedHashMap<String, String>();
	
	private static final char SUBTYPE_DELIM = '/';
	
	private TypeMaper() {
		init();
	}

	/**
	 * Registration must finish before the loop below runs, because the loop builds both reverse
	 * maps from maping alone; labels added to maping later would never be found by getTypeLabel.
	 */
	private void init() {
		TypeFactory tf = TypeFactory.getInstance();
		maping.put("string", tf.getPrimitiveType(String.class));
		maping.put("text", tf.getPrimitiveType(Text.class));
		maping.put("text/plain", tf.getPrimitiveType(Text.class, "plain"));
		maping.put("text/html", tf.getPrimitiveType(Text.class, "html"));
		maping.put("integer", tf.getPrimitiveType(Integer.class));
		maping.put("boolean", tf.getPrimitiveType(Boolean.class));
		maping.put("float", tf.getPrimitiveType(Float.class));
		maping.put("date-time", tf.getPrimitiveType(Date.class));
		maping.put("date", tf.getPrimitiveType(DateOnly.class));
		maping.put("duration", tf.getPrimitiveType(DurationTime.class));
		maping.put("time", tf.getPrimitiveType(TimeOnly.class));
		maping.put("currency", tf.getPrimitiveType(Currency.class));
		// Insertion order matters: a later label overwrites an earlier one in back when they share a
		// type, while backPrimitiveByName keeps the first label of a type name.
		Iterator<Map.Entry<String, IType>> entries = maping.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, IType> entry = entries.next();
			back.put(entry.getValue(), entry.getKey());
			if (entry.getValue() instanceof IPrimitiveType) {
				backPrimitiveByName.putIfAbsent(((IPrimitiveType) entry.getValue()).getTypeName(), entry.getKey());
			}
		}
	}
	
	/**
	 * Resolution order is: exact registered label first (so "text/html" never reaches the subtype
	 * split), then the enum, reference and struct prefixes, then base label plus subtype; anything
	 * else returns null.
	 */
	public IType getType(String typeName) {
		if (maping.containsKey(typeName)) {
			return maping.get(typeName);
		}
		if (typeName.startsWith(ENUM_PREFIX)) {
			return getEnumType(typeName);
		}
		if (typeName.startsWith(REFERENCE_PREFIX)) {
			return getRefType(typeName);
		}
		if (typeName.startsWith(STRUCT_PREFIX)) {
			return getStructType(typeName);
		}
		// For example, "integer/percent" gives base "integer" and subtype "percent", and a new
		// primitive type is built from the Integer type name with that subtype; an unregistered or
		// non-primitive base label falls through to null.
		int delimIndex = typeName.indexOf(SUBTYPE_DELIM);
		if (delimIndex >= 0) {
			String subtype = typeName.substring(delimIndex + 1);
			typeName = typeName.substring(0, delimIndex);
			IType type = maping.get(typeName);
			if (type instanceof IPrimitiveType) {
				return TypeFactory.getInstance().getPrimitiveType(((IPrimitiveType)type).getTypeName(), subtype);
			}
		}
		return null;
	}

	private IEnumType getEnumType(String enumString) {
		String enumId = enumString.substring(ENUM_PREFIX.length());
		return TypeFactory.getInstance().getEnumType(enumId);
	}

	private IReferenceType getRefType(String ref) {
		String protoName = ref.substring(REFERENCE_PREFIX.length());
		return TypeFactory.getInstance().getReferenceType(protoName);
	}

	private IStructType getStructType(String structString) {
		String structId = structString.substring(STRUCT_PREFIX.length());
		return TypeFactory.getInstance().getStructType(structId);
	}
	
	public static final String REFERENCE_PREFIX = "ref:";
	public static final String ENUM_PREFIX = "enum:";
	public static final String STRUCT_PREFIX = "struct:";

	/**
	 * Returns null when no rule matches, including for a null type, since every instanceof check
	 * fails and the map lookups find nothing.
	 */
	public String getTypeLabel(IType type) {
		// Only one level of list is unwrapped, so a list is labelled the same as its item type.
		if (type instanceof IListType) {
			IListType listType = (IListType) type;
			type = listType.getItemType();
		}
		if (type instanceof IEnumType) {
			IEnumType enumType = (IEnumType) type;
			return getEnumTypeLabel(enumType);
		}
		if (type instanceof IReferenceType) {
			IReferenceType refType = (IReferenceType) type;
			return getReferenceTypeLabel(refType);
		}
		if (type instanceof IStructType) {
			return getStructTypeLabel((IStructType) type);
		}
		// Code types are labelled by their bare id, with no prefix, so getType cannot turn that
		// label back into a type.
		if (type instanceof ICodeType) {
			return ((ICodeType)type).getCodeTypeId();
		}
		String typeLabel = back.get(type);
		// An unregistered primitive, for example Text with subtype "markdown", is not equal to any
		// registered type, so the label of its type name ("text") is used instead.
		if (typeLabel == null && type instanceof IPrimitiveType) {
			typeLabel = backPrimitiveByName.get(((IPrimitiveType)type).getTypeName());
		}
		if (typeLabel != null) {
			String subtype = null;
			// The subtype is appended only when the label has no '/' of its own: Text/"markdown"
			// becomes "text/markdown", while a registered "text/html" type comes back unchanged.
			if (type instanceof IPrimitiveType && typeLabel.indexOf(SUBTYPE_DELIM) < 0) {
				subtype = ((IPrimitiveType)type).getSubtype();
			}
			return subtype == null ? typeLabel : new StringBuilder(typeLabel).append(SUBTYPE_DELIM).append(subtype).toString();
		}
		return null;
	}
	
	private String getEnumTypeLabel(IEnumType type) {
		return new StringBuilder(ENUM_PREFIX).append(type.getEnumerationId()).toString();
	}

	private String getReferenceTypeLabel(IReferenceType type) {
		return new StringBuilder(REFERENCE_PREFIX).append(type.getPrototype()).toString();
	}

	private String getStructTypeLabel(IStructType type) {
		return new StringBuilder(STRUCT_PREFIX).append(type.getStructTypeId()).toString();
	}

}
