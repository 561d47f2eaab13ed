package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import org.jetbrains.annotations.NotNull;

/**
 * Generates new object IDs for contained objects inside a document.
 */
public interface IIdGenerator {
    
    /**
     * Generates a new unique full objectId for a given document and a temporary local ID.
     * @param document
     * @param tmpId masked local identifier
     * @return the generated uniquely-generated id.
     * @throws UnknownObjectException
     */
    @NotNull ILocalId generateObjectId(@NotNull IStructuredDocument document, @NotNull ILocalId tmpId)
    throws UnknownObjectException;

}
