package com.cydevia.subterra.persistence.file;

/**
 * Adds revision events. BufferingFileChangesListener forwards them only to listeners of this type.
 */
public interface IExtendedFileChangesListener extends IFileChangesListener {
    /** Called when a revision was added to the storage. */
    public void revisionAdded(String repoName, String revision);
    
    /** Returns if listener wants only change events or wants events on any resource change. */ 
    boolean ignoresResourceChanges();
}
