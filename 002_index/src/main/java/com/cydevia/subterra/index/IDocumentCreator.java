/*
 * Builds index documents and deletion terms for data objects per named index, and reports which
 * indices an object belongs to and which fields are keywords. The constants name reserved fields
 * such as the URI field and the full-text field.
 */
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public interface IDocumentCreator {
    public final static String FLD_HAS_VALUE = "HAS_VALUE"; //$NON-NLS-1$
    public final static String FLD_ID = "SUBTERRA_URI"; //$NON-NLS-1$
    public final static String FLD_FULL_TEXT = "FULL__TEXT"; //$NON-NLS-1$

    String[] getIndicesForObject(SubterraURI id);

    IIndexDocument[] createDocuments(String indexName, IDataObject dataObject, boolean reindexPhase, boolean includeAsync);

    IIndexTerm[] createDeletionTerms(String indexName, SubterraURI uri);

    boolean isKeyword(String indexName, String fieldName);
}
