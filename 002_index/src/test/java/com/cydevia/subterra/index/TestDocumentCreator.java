/*
 * Supplies the index with a document creator that puts each object into one index named after the
 * prototype of its local id, which it resolves from the URI with the given resolver. The config
 * and accessor go to the base class together with a DefaultStringValuesConvertor, and no custom
 * field is given a type.
 */
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.ext.AbstractDocumentCreator;
import com.cydevia.subterra.index.ext.DefaultStringValuesConvertor;

/**
 * The document creator a caller hands in: an object goes to the index named after its prototype.
 */
public class TestDocumentCreator extends AbstractDocumentCreator {
    private final IObjectResolver resolver;

    public TestDocumentCreator(IIndexLogicalConfig config, IObjectAccessor accessor, IObjectResolver resolver) {
        super(config, new DefaultStringValuesConvertor(), accessor);
        this.resolver = resolver;
    }

    @Override
    public String[] getIndicesForObject(SubterraURI uri) {
        // The array always has one entry: a WorkItem URI in any context gives the index
        // "WorkItem".
        return new String[] { resolver.getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName() };
    }

    @Override
    protected IType getCustomFieldType(String customName, String index, IDataObject dao) {
        return null;
    }
}
