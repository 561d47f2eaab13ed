package com.cydevia.subterra.persistence.file;

import java.util.List;

/**
 * The location changes of one revision. RevisionLocationChanges returns them as a read-only list
 * in the order they were added.
 */
public interface IRevisionLocationChanges {
    /**
     * Get the revision of this revision location changes.
     * 
     * @return String - The revision as string.
     */
    String getRevision();

    /**
     * Get the location changes. Ordered, most significant change first.
     * 
     * @return List - Ordered list (most significant change first) of
     *         ILocationChangeMetaData.
     */
    List getLocationChanges();
}
