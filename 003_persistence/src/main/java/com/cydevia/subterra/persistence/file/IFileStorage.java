package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Storage of files and folders addressed by ILocation, with revision history, custom string
 * properties per location, and change listeners. Revisions are strings whose form depends on the
 * implementation, either a revision number or an MD5 of the content. Order them only through
 * compareRevisions or getRevisionComparator, never by String comparison: as text "10" sorts before
 * "9". Methods that take a location report a missing resource with FileNotExistsException and an
 * occupied target with FileExistsException. Several results are raw Collection, List or Map types
 * whose element type is given only in the method comment, so callers cast. Per
 * IFileChangesListener, a copy or move reaches listeners as one resourceCopied or resourceMoved
 * event, plus resourceCreated for each sub-resource. Listeners are not checked for duplicates, so
 * adding the same one twice keeps two registrations.
 */
public interface IFileStorage {
    /**
     * Reports whether the storage is connected. Nothing in this interface states that the other
     * methods check this first.
     */
    boolean isConnected();

    // ////////// basic operations /////////

    /**
     * @return true if resource exists, false otherwise
     * @throws PersistenceException
     */
    boolean exists(ILocation loc) throws PersistenceException;

    /**
     * @return true if resource exists and is a folder, false if it is a file
     *         that exists or does not exists
     */
    boolean isFolder(ILocation loc) throws PersistenceException;

    /**
     * @return true if resource exists and is a file, false if it is a folder
     *         that exists or does not exists
     */
    boolean isFile(ILocation loc) throws PersistenceException;

    /**
     * Create the folder location including parent folders.
     */
    void makeFolders(ILocation loc) throws PersistenceException;

    /**
     * Create a new file or folder at the given location.
     * 
     * @param aLoc
     *            The location to create.
     * 
     * @throws FileExistsException
     *             If there already is a resource at the location.
     */
    void create(ILocation aLoc) throws PersistenceException;

    /**
     * Remove the resource at the given location. If resource is a folder, all
     * sub resources will be removed recursively.
     * 
     * @param aLoc
     *            The location to delete.
     * 
     * @throws FileNotExistsException
     *             If there is no resource at the location.
     */
    void delete(ILocation aLoc) throws PersistenceException;

    /**
     * Move a resource/folder to a new location. if location is a folder, all
     * sub-resources are moved recursively.
     * 
     * @param aOldLoc
     *            The source location.
     * @param aNewLoc
     *            The target location.
     * 
     * @throws FileNotExistsException
     *             If there is no resource at the start location.
     * 
     * @throws FileExistsException
     *             If there is a resource at the end location.
     */
    void move(final ILocation aOldLoc, final ILocation aNewLoc) throws PersistenceException;

    /**
     * Copy a resource/folder to a new location. If location is a folder, all
     * sub-resources are copied recursively. If start location does not exist, a
     * resource exception is thrown.
     * 
     * @param aOldLoc
     *            The start location.
     * @param aNewLoc
     *            The target location.
     * 
     * @throws FileNotExistsException
     *             If there is no resource at the start location.
     */
    void copy(final ILocation aOldLoc, final ILocation aNewLoc) throws PersistenceException;

    /**
     * Get all sub locations of a resource. If resource is a file, the
     * collection is empty. If the resource does not exist, a exception is
     * thrown. Depending on the implementation, the resource itself may be
     * contained in the returned collection.
     * 
     * @param aLoc
     *            The start location.
     * @param aRecursive
     *            Set to false. Set to true is marked as deprecated.
     * 
     * @return Collection - Set of IResourceProperties
     * 
     * @throws FileNotExistsException
     *             If the start location does not exist.
     */
    Collection getSubLocations(ILocation aLoc, boolean aRecursive) throws PersistenceException;

    /**
     * @param includeFiles
     *            if false files from result will be filtered out
     * @see #getSubLocations(ILocation, boolean)
     */
    Collection getSubLocations(ILocation aLoc, boolean aRecursive, boolean includeFiles) throws PersistenceException;

    /**
     * Get the resource properties of a resource location. If location is a
     * folder, file size is 0. If the resource does not exist, a exception is
     * thrown.
     * 
     * @param aLoc
     *            The location to get the properties for.
     * 
     * @return IResourceProperties - The resource properties of the file.
     * 
     * @throws FileNotExistsException
     *             If the location does not exist.
     */
    IResourceProperties getResourceProperties(ILocation aLoc) throws PersistenceException;

    // ////////// file operations //////////

    /**
     * Set the binary file content from the input stream at the given location.
     * If the location does not refer to a file, and exception is thrown.
     * 
     * @param aLoc
     *            The location to set the content for.
     * @param aInput
     *            The content as input stream.
     * 
     * @throws FileNotExistsException
     *             If there is no file at the location.
     * 
     * @throws ClassCastException
     *             If the location does not exist or is a folder.
     */
    void setContent(ILocation aLoc, InputStream aInput) throws PersistenceException;

    /**
     * Variant of setContent that also takes a compression flag. The flag is a Boolean rather than
     * a boolean, so callers may pass null, and implementations must handle that value as well as
     * true and false.
     */
    void setContent(ILocation aLoc, InputStream aInput, Boolean aCompressed) throws PersistenceException;

    /**
     * Get the binary file content as an input stream from the given location.
     * If the location does not refer to a file, and exception is thrown. If the
     * location does not exist, a exception is thrown.
     * 
     * @param aLoc
     *            The location to get the content from.
     * 
     * @return InputStream - The content as input stream. The client is
     *         responsible for closing the stream.
     * 
     * @throws FileNotExistsException
     *             If there is no file at the location.
     * 
     * @throws ClassCastException
     *             If the location does not exist or is a folder.
     */
    InputStream getContent(ILocation aLoc) throws PersistenceException;

    // ////////// versioning operations //////////

    /**
     * Get the current/head revision of a resource. Depending on the
     * implementation, this can either be the number of a revision or the MD5
     * number of the content. For a folder the current revision is the last
     * changed revision, which is the highest revision number of all sub
     * resources within the folder. If the resource does not exist, a exception
     * is thrown.
     * 
     * @param aLoc
     *            The location to get the current revision for.
     * 
     * @return String - The current revision as string.
     * 
     * @throws FileNotExistsException
     *             If the location does not exist.
     */
    String getCurrentRevision(ILocation aLoc) throws PersistenceException;

    /**
     * Get last changed revision of a resource. Depending on the implementation,
     * this can either be the number of a revision or the MD5 number of the
     * content. For a folder, this is the highest revision number of all sub
     * resources within the folder. If the resource does not exist, a exception
     * is thrown.
     * 
     * @param aLoc
     *            The location to get the last changed revision for.
     * 
     * @return String - The last changed revision as string.
     * 
     * @throws FileNotExistsException
     *             If the location does not exist.
     */
    String getLastChangedRevision(ILocation aLoc) throws PersistenceException;

    /**
     * Get all location changes of a resource within a version. This includes
     * all created/moved/removed locations. If the resource does not exists, a
     * exception is thrown. If the given number is not a version or the head
     * version for the resource, a exception is thrown.
     * 
     * @param aLoc
     *            The location to get the revisions for.
     * @param aRevision
     *            The revision of a version name as string.
     * 
     * @return List - Ordered list (creation ascending order) of
     *         ILocationChangeMetaData.
     * 
     * @throws FileNotExistsException
     *             If the location does not exist.
     * 
     * @throws ClassCastException
     *             If a file location is given instead of a folder.
     */
    List getRevisionLocationChanges(ILocation aLoc, String aRevision) throws PersistenceException;

    /**
     * Gets the meta data of the latest revision of the specified resource.
     * 
     * @param aLoc
     *            The location of the resource
     * @param includeLocationChanges
     *            Whether location changes are included
     * @return The meta data of the latest revision.
     * @throws FileNotExistsException
     * @throws PersistenceException
     */
    IRevisionMetaData getRevisionMetaData(ILocation aLoc, boolean includeLocationChanges) throws PersistenceException;

    /**
     * Gets the meta data of all revisions after the latest specified revision.
     * 
     * @param latestRevision
     *            The latest revision
     * @param aLoc
     *            The location of the resource
     * @param includeLocationChanges
     *            Whether location changes are included
     * @return The meta data of revisions
     * @throws FileNotExistsException
     * @throws PersistenceException
     */
    List getRevisionsMetaData(ILocation aLoc, String latestRevision, boolean includeLocationChanges)
            throws PersistenceException;

    // ////////// custom resource properties //////////

    /**
     * Sets a custom (repository specific) property for this location.
     */
    void setCustomProperty(final ILocation location, final String key, final String value) throws PersistenceException;

    /**
     * Get the value of a custom (repository specific) property for this
     * location, or <code>null</code> if this property has not been previously set.
     */
    String getCustomProperty(final ILocation location, final String key) throws PersistenceException;

    /**
     * Get an unmodifiable view of the custom (repository specific) properties of this
     * location (never <code>null</code>).
     */
    Map getCustomProperties(final ILocation aLoc) throws PersistenceException;

    /**
     * Counterpart of setCustomProperty for one key of one location. It is declared to throw
     * PersistenceException like the other property methods, so callers must handle failure of the
     * backing store here too.
     */
    void removeCustomProperty(ILocation aLoc, String key) throws PersistenceException;

    // ////////// listener handling //////////

    /**
     * Add a listener to the repository. The listener will not be checked for
     * existence in the list.
     * 
     * @param aListener
     *            The listener.
     */
    void addFileChangesListener(IFileChangesListener aListener);

    /**
     * Add a listener to the repository on locations. The listener will not be
     * checked for existence in the list.
     * 
     * @param aListener
     *            The listener.
     * @param aLocCol
     *            locations to watch for change
     */
    void addFileChangesListener(IFileChangesListener aListener, Collection aLocCol);

    /**
     * Remove a listener from the repository.
     * 
     * @param aListener
     *            The listener.
     */
    void removeFileChangesListener(IFileChangesListener aListener);

    /**
     * Replays existing resources to the given listener. The replay contains
     * resource created events for all sub-locations and their sub-locations.
     * Only used for listeners on locations, else only values of this location
     * is replayed. The replay is done with respect to the given last revision.
     * Thus all sub-resources added after the given revision are replayed.
     * Depending on the implementation, the revision can either be a number or a
     * md5 number now as string.
     * 
     * @param aListener
     *            The listener.
     * @param aLocCol
     *            The locations
     * @param aLastRevision
     *            Last revision this listener is aware of.
     * 
     * @throws FileNotExistsException
     *             If Location does not exist.
     */
    void stuffFileChangesListener(IFileChangesListener aListener, Collection aLocCol, String aLastRevision)
            throws PersistenceException;

    // ////////// other operations //////////

    /**
     * Compare two revision numbers. This is the opposite of
     * getRevisionComparator(). If <code>aRevision1</code> compares less to
     * <code>aRevision2</code>, then this returns number < 0. If equal, then number == 0. If
     * greater, then number > 0.
     * 
     * @return int - > 0, 0, <0 ...respectively
     * 
     */
    int compareRevisions(String aRevision1, String aRevision2);

    /**
     * Get the revision comparator. The comparator only orders for the
     * repository.
     * 
     * 
     */
    Comparator getRevisionComparator();

    /**
     * Get the oldest revision this storage is aware of. This is used when a
     * permission ID file location is saved, but it's location does not exist
     * anymore. An event is sent with this resource removed in the oldest
     * version, to determine that it was removed during versioning, but do not
     * delete the information from permission ID file.
     * 
     * @return String - The oldest revision this storage is aware of.
     */
    String getOldestRevisionName();

    /**
     * Retrieves the ILocation instance corresponding to given accessible URI
     * 
     * @param accessibleURI
     *            accessibleURI given in this format:
     *            host:port/context-path(optional)/storage
     *            -id/repository-id/path-to-resource
     * 
     * @return appropriate ILocation instance or null if no path available
     *         (accessibleURI is referring to a storage or a repository)
     * 
     */
    ILocation getLocationForAccessibleURI(String accessibleURI);
}
