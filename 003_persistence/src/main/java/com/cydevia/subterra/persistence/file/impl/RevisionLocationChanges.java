package com.cydevia.subterra.persistence.file.impl;

import com.cydevia.subterra.persistence.file.ILocationChangeMetaData;
import com.cydevia.subterra.persistence.file.IRevisionLocationChanges;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes of the locations of a revision. Not every location of the
 * repository is located, thus within a revision only created, moved and removed
 * resources are of interest.
 * 
 */
public class RevisionLocationChanges implements IRevisionLocationChanges, Serializable {
    /**
     * Keep this value while the serialized field layout stays compatible, or previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 3287529511987299674L;

    /**
     * Constructor.
     * 
     * @param aRevision
     *            The revision.
     */
    public RevisionLocationChanges(String aRevision) {
        // The revision is mandatory and final, so getRevision never returns null.
        if (aRevision == null) {
            throw new IllegalArgumentException("revision is null");
        }
        this.revision = aRevision;
    }

    /** Revision. */
    private final String revision;

    /** List of ILocationChangeMetaData. */
    private final List changes = new ArrayList();

    /**
     * see {@link IRevisionLocationChanges#getRevision()}
     * 
     * @return String - The revision as string.
     */
    public String getRevision() {
        return this.revision;
    }

    /**
     * see {@link IRevisionLocationChanges#getLocationChanges()}
     * 
     * @return List - Ordered list (creation/request ascending order) of
     *         ILocationChangeMetaData.
     */
    public List getLocationChanges() {
        // A read-only view over the live list. Later addLocationChange calls show through it, and
        // attempts to modify it throw UnsupportedOperationException.
        return Collections.unmodifiableList(this.changes);
    }

    /**
     * Add a location change to the end of the list.
     * 
     * @param aChange
     *            The location change.
     */
    public void addLocationChange(ILocationChangeMetaData aChange) {
        // Rejecting null keeps every element a non-null ILocationChangeMetaData for readers of the
        // list.
        if (aChange == null) {
            throw new IllegalArgumentException("change is null");
        }
        // Duplicates are kept, and order is exactly insertion order. Any ordering by significance
        // must come from the caller's order of adding.
        this.changes.add(aChange);
    }

    /**
     * debug
     * 
     * @return String
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("revision ");
        buf.append(this.revision);
        buf.append(", changes ");
        buf.append(this.changes);
        return buf.toString();
    }
}
