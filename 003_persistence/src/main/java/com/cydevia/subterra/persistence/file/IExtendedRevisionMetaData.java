package com.cydevia.subterra.persistence.file;

/**
 * The meta data of a revision.
 * 
 */
public interface IExtendedRevisionMetaData extends IRevisionMetaData, ILocationChangeMetaData {
    
}
