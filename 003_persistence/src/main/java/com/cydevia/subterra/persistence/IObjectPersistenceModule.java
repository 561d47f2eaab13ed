package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;

/**
 * Combines the module lifecycle with listener registration. All collections are raw: ids go to
 * getObjects and removeObjects, and data objects go to createObjects and updateObjects. Only
 * createObjects returns a result; updateObjects can additionally fail with
 * ObjectConflictException.
 */
public interface IObjectPersistenceModule extends IPersistenceModule,
        IObjectPersistenceNotifier {

    /**
     * Takes a collection of ids despite the singular parameter name. The signature matches
     * IDataObjectProvider.getObjects, but this interface does not extend it.
     */
    public Collection getObjects(Collection objectId) throws UnknownObjectException, PersistenceException;

    /**
     * @param dataObjects
     *            List<IDataObject>
     * 
     * @exception UnknownObjectException
     * @exception PersistenceException
     * 
     */
    public Collection createObjects(Collection dataObjects) throws UnknownObjectException, PersistenceException;

    /**
     * @param objectIds
     *            List<IObjectId>
     * 
     * @exception UnknownObjectException
     * @exception PersistenceException
     * 
     */
    public void removeObjects(Collection objectIds) throws UnknownObjectException, PersistenceException;

    /**
     * @param dataObjects
     *            List<IDataObject>
     * 
     * @exception ObjectConflictException
     * @exception UnknownObjectException
     * @exception PersistenceException
     * 
     */
    public void updateObjects(Collection dataObjects) throws ObjectConflictException, UnknownObjectException, PersistenceException;
    
    /**
     *
     * 
     * @param subterraURI
     * @return true if the persistence engine manages the object id, false otherwise
     * 
     */
    public boolean isManagingObject(SubterraURI subterraURI);

    /**
     *
     * 
     * @param dataObject
     * @return true if the persistence engine manages the object id, false otherwise
     * 
     */
    public boolean isManagingObject(IDataObject dataObject);

    /**
     * Gets the meta objects in each revision of the given object. 
     * @param subterraURI 
     * 
     * 
     * @return List of the meta data objects
     */
    public Collection getRevisionMetaObjects(SubterraURI subterraURI) throws UnknownObjectException, PersistenceException;

}
