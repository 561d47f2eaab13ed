package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;

/**
 * The resource properties of a location.
 * 
 */
public interface IResourceProperties {
    /**
     * Value getResourceKind returns for files. Compare with equals, since ResourceProperties
     * stores whatever non-null string it is given.
     */
    public static final String KIND_FILE = "file";

    /**
     * Value getResourceKind returns for folders. For these, getFileSize is documented as 0.
     */
    public static final String KIND_FOLDER = "folder";

    /**
     * Get the location of this resource.
     * 
     * @return ILocation - The resource location.
     */
    ILocation getLocation();

    /**
     * Get the resource kind.
     * 
     * @return String - file or folder.
     */
    String getResourceKind();

    /**
     * Get the file size. 0 for a folder.
     * 
     * @return long - The file size in bytes.
     */
    long getFileSize();

    /**
     * Get the last modified date.
     * 
     * @return Date - The last modified date.
     */
    Date getLastChangedDate();

    /**
     * Get the last changed revision.
     * 
     * @return String - The last modified revision.
     */
    String getLastChangedRevision();

    /**
     * Get the last changed author.
     * 
     * @return String - The name of the last modifying user, can be null.
     */
    String getLastChangedAuthor();

    /**
     * Returns true if the file has custom properties.
     * 
     * @return boolean - Has custom properties
     */
    boolean hasCustomProperties();

    /**
     * In ResourceProperties this is null until setAccessibleURI is called.
     */
    String getAccessibleURI();

    /**
     * return null if unsupported
     */
    String getPermanentAccessibleURI();
}
