// Stand-in for the host's document creator: the AbstractDocumentCreator subclass that the host
// hands to the index (IndexConfig.setDocumentCreator).
package com.cydevia.host.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.ext.AbstractDocumentCreator;
import com.cydevia.subterra.index.ext.DefaultStringValuesConvertor;

import java.util.Arrays;
import java.util.Collection;

/**
 * Puts each object into the index named after its prototype, when the configuration has one.
 */
public class PrototypeDocumentCreator extends AbstractDocumentCreator {

	private final IObjectResolver resolver;

	public PrototypeDocumentCreator(IIndexLogicalConfig config, IObjectAccessor accessor, IObjectResolver resolver) {
		super(config, new DefaultStringValuesConvertor(), accessor);
		this.resolver = resolver;
	}

	@Override
	public String[] getIndicesForObject(SubterraURI id) {
		String prototype = resolver.getObjectIdForSubterraURI(id).getLocalId().getPrototypeName();
		return Arrays.asList(config.getIndexNames()).contains(prototype) ? new String[] { prototype } : new String[0];
	}

	/**
	 * The type of the custom value (of its first item for a collection), null when there is none.
	 */
	@Override
	protected IType getCustomFieldType(String customName, String index, IDataObject dao) {
		Object value = dao.getCustomValue(customName);
		if (value instanceof Collection) {
			Collection items = (Collection) value;
			value = items.isEmpty() ? null : items.iterator().next();
		}
		return (value != null) ? TypeFactory.getInstance().getPrimitiveType(value.getClass()) : null;
	}
}
