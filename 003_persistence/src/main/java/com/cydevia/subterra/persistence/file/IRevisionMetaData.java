package com.cydevia.subterra.persistence.file;

import java.util.Date;

/**
 * The meta data of a revision.
 * 
 */
public interface IRevisionMetaData {
    /**
     * Get the revision of the file.
     * 
     * @return String - The revision as string.
     */
    String getName();

    /**
     * Get the author of the file.
     * 
     * @return String - The revision author.
     */
    String getAuthor();

    /**
     * Get the description (log message) of the file.
     * 
     * @return String - The revision description.
     */
    String getDescription();

    /**
     * Get the modification date of the file.
     * 
     * @return Date - The revision date.
     */
    Date getDate();
}
