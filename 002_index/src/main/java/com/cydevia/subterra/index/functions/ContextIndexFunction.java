/*
 * Indexes the name of the context a data object belongs to. The object's id is resolved into an
 * object id, and that id's context id supplies the name; the result holds one term, or none when
 * the name is null.
 */
package com.cydevia.subterra.index.functions;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ContextIndexFunction implements IIndexingFunction
{
    private final IObjectResolver resolver;

    public ContextIndexFunction (IObjectResolver resolver)
    {
        this.resolver = resolver;
    }

    @NotNull
    @Override
    public String[] getIndexingData (@NotNull IDataObject dataObject, @NotNull String indexField, @NotNull IFieldAttributes fieldAttribs)
    {
        IObjectId objectId = resolver.getObjectIdForSubterraURI (dataObject.getId ());
        String contextName = objectId.getContextId ().getContextName ();
        
        if (contextName == null)
        {
            return new String [0];
        }

        return new String [] {contextName};
    }
}
