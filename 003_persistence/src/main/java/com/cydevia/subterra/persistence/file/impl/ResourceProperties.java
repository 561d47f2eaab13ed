package com.cydevia.subterra.persistence.file.impl;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.file.IResourceProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * The resource properties of a location.
 * 
 */
public class ResourceProperties implements IResourceProperties, Serializable {

    /**
     * Keep this value while the serialized field layout stays compatible, or previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -2162487868005494119L;

    /**
     * Constructor.
     * 
     * @param location
     *            The resource location.
     */
    public ResourceProperties(ILocation location) {
        // The location is mandatory and final, so getLocation never returns null.
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        this.location = location;
    }

    /** Location. */
    private final ILocation location;

    /** Resource kind. */
    private String resourceKind = null;

    /** File size. */
    private long fileSize = 0;

    /** Last changed date. */
    private Date lastChangedDate = null;

    /** Last changed revision as string. */
    private String lastChangedRevision = null;

    /** Last changed author. */
    private String lastChangedAuthor = null;

    /** true if the file has custom/user defined properties */
    private boolean customProperties = false;

    /** Accessible URI */
    private String accessibleURI = null;

    /** Permanent accessible URI */
    private String permanentAccessibleURI = null;

    /**
     * see {@link IResourceProperties#getLocation()}
     * 
     * @return ILocation - The resource location.
     */
    public ILocation getLocation() {
        return this.location;
    }

    /**
     * see {@link IResourceProperties#getResourceKind()}
     * 
     * @return String - file or folder.
     */
    public String getResourceKind() {
        // Null until setResourceKind is called. That setter rejects null, so once set the kind
        // never returns to null.
        return this.resourceKind;
    }

    /**
     * see {@link IResourceProperties#getFileSize()}
     * 
     * @return long - The file size in bytes.
     */
    public long getFileSize() {
        // Defaults to 0. setFileSize checks neither the sign nor the resource kind, so 0 for
        // folders depends on the caller.
        return this.fileSize;
    }

    /**
     * see {@link IResourceProperties#getLastChangedDate()}
     * 
     * @return Date - The last modified date.
     */
    public Date getLastChangedDate() {
        // Null until set. The Date is stored and returned as the same object, with no copy made.
        return this.lastChangedDate;
    }

    /**
     * see {@link IResourceProperties#getLastChangedRevision()}
     * 
     * @return String - The last modified revision.
     */
    public String getLastChangedRevision() {
        return this.lastChangedRevision;
    }

    /**
     * see {@link IResourceProperties#getLastChangedAuthor()}
     * 
     * @return String - The name of the last modifying user, can be null.
     */
    public String getLastChangedAuthor() {
        return this.lastChangedAuthor;
    }

    /**
     * see {@link IResourceProperties#hasCustomProperties()}
     * 
     * @return boolean - Has custom properties
     */
    public boolean hasCustomProperties() {
        return this.customProperties;
    }

    /**
     * Set the resource kind.
     * 
     * @param aResourceKind
     *            The resource kind.
     */
    public void setResourceKind(String aResourceKind) {
        // Rejected so a set kind is always a real value. The string is not checked against
        // KIND_FILE or KIND_FOLDER.
        if (aResourceKind == null) {
            throw new IllegalArgumentException("resourceKind is null");
        }
        this.resourceKind = aResourceKind;
    }

    /**
     * Set the file size.
     * 
     * @param aFileSize
     *            The file size in bytes.
     */
    public void setFileSize(long aFileSize) {
        // No range check. Negative values are stored as given.
        this.fileSize = aFileSize;
    }

    /**
     * Set the last changed date.
     * 
     * @param aDate
     *            The last changed date.
     */
    public void setLastChangedDate(Date aDate) {
        this.lastChangedDate = aDate;
    }

    /**
     * Set the last changed revision.
     * 
     * @param aLastChangedRevision
     *            The last changed revision.
     */
    public void setLastChangedRevision(String aLastChangedRevision) {
        this.lastChangedRevision = aLastChangedRevision;
    }

    /**
     * Set the last changed author.
     * 
     * @param aAuthor
     *            The last changed author.
     */
    public void setLastChangedAuthor(String aAuthor) {
        this.lastChangedAuthor = aAuthor;
    }

    /**
     * Set the info if the file has custom properties.
     * 
     * @param aHas
     *            The has custom properties flag.
     */
    public void setCustomProperties(boolean aHas) {
        this.customProperties = aHas;
    }

    /**
     * Set accessible URI
     * 
     * @param accessible
     *            The URI
     */
    public void setAccessibleURI(String accessible) {
        this.accessibleURI = accessible;
    }

    /**
     * Get a text description of these resource properties.
     * 
     * @return String
     */
    public String toString() {
        // Fields that were never set print as "null". For example, a new instance shows ", kind
        // null, size 0".
        StringBuilder buf = new StringBuilder();
        buf.append("resource location ");
        buf.append(this.location);
        buf.append(", kind ");
        buf.append(this.resourceKind);
        buf.append(", size ");
        buf.append(this.fileSize);
        buf.append(", last changed date ");
        buf.append(this.lastChangedDate);
        buf.append(", last changed revision ");
        buf.append(this.lastChangedRevision);
        buf.append(", last changed author ");
        buf.append(this.lastChangedAuthor);
        buf.append(", custom properties ");
        buf.append(this.customProperties);
        buf.append(", accessible URI ");
        buf.append(this.accessibleURI);
        buf.append(", permanent accessible URI ");
        buf.append(this.permanentAccessibleURI);
        return buf.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cydevia.subterra.persistence.file.IResourceProperties#getAccessibleURI
     * ()
     */
    public String getAccessibleURI() {
        // Null until setAccessibleURI is called.
        return this.accessibleURI;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cydevia.subterra.persistence.file.IResourceProperties#
     * getPermanentAccessibleURI()
     */
    public String getPermanentAccessibleURI() {
        // Null until setPermanentAccessibleURI is called, which matches the interface rule of null
        // when unsupported.
        return this.permanentAccessibleURI;
    }

    /**
     * Set permanent accessible URI
     * 
     * @param aURI
     *            The URI
     */
    public void setPermanentAccessibleURI(String aURI) {
        this.permanentAccessibleURI = aURI;
    }
}
