package com.cydevia.subterra.persistence.file.impl;

import com.cydevia.subterra.persistence.file.IRevisionMetaData;

import java.io.Serializable;
import java.util.Date;

/**
 * The meta data of a revision.
 * 
 */
public class RevisionMetaData implements IRevisionMetaData, Serializable {

    private static final long serialVersionUID = -4026187733410948290L;

    /** The revision. */
    private final String name;

    /** The revision author. */
    private String author = null;

    /** The revision description (log message). */
    private String description = null;

    /** The revision date. */
    private Date date = null;

    /**
     * Constructor.
     * 
     * 
     * @param name
     *            The revision.
     */
    public RevisionMetaData(String name) {
        this.name = name;
    }

    /**
     * see {@link IRevisionMetaData#getName()}
     * 
     * @return String - The revision.
     */
    public String getName() {
        return this.name;
    }

    /**
     * see {@link IRevisionMetaData#getAuthor()}
     * 
     * @return String - The revision author.
     */
    public String getAuthor() {
        return this.author;
    }

    /**
     * see {@link IRevisionMetaData#getDescription()}
     * 
     * @return String - The revision description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * see {@link IRevisionMetaData#getDate()}
     * 
     * @return Date - The revision date.
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * Set the author.
     * 
     * @param aAuthor
     *            The revision author.
     */
    public void setAuthor(String aAuthor) {
        this.author = aAuthor;
    }

    /**
     * Set the description.
     * 
     * @param aDescription
     *            The revision description.
     */
    public void setDescription(String aDescription) {
        this.description = aDescription;
    }

    /**
     * Set the date.
     * 
     * @param aDate
     *            The revision date.
     */
    public void setDate(Date aDate) {
        this.date = aDate;
    }

    /**
     * Get a text description of this meta data.
     * 
     * @return String - The description.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("revision ").append(this.name);
        buf.append(", author ").append(this.author);
        buf.append(", date ").append(this.date);
        buf.append(", description ").append(this.description);
        return buf.toString();
    }
}
