/*
 * Central persistence facade that combines object persistence, per-object history lookup and
 * disposal in one type. It exposes its collaborators, such as the object resolver, context
 * manager, file storage, serializer and transaction provider, through paired getters and setters,
 * so these parts can be swapped one by one. It also keeps persistence modules, which can be added,
 * removed, listed, or chosen for a given location.
 */
package com.cydevia.subterra.persistence;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.util.Collection;

public interface IPersistenceEngine extends IDisposable,
        IObjectPersistenceModule, IObjectHistoryProvider {

    public IObjectResolver getObjectResolver();

    public IContextManager getContextManager();

    public IFileStorage getFileStorage();

    public ICustomFieldsProvider getCustomFieldsProvider();

    public IDataPrototypeProvider getDataPrototypeProvider();

    public IReferenceResolver getReferenceResolver();

    public IPrimitiveValueSerializer getPrimitiveValueSerializer();

    public IConfiguration getConfiguration();

    public IDataObjectProvider getDataObjectProvider();

    /**
     * Source of the javax.transaction Transaction, reached through ITransactionProvider rather
     * than returned directly.
     */
    public ITransactionProvider getTransactionProvider();

    /**
     * Counterpart of IPersistenceModule.isManagingLocation, which lets each module report whether
     * it handles a location.
     */
    public IPersistenceModule getPersistenceModuleForLocation(
            ILocation location);

    public void addPersistenceModule(IPersistenceModule persistenceModule);

    public void removePersistenceModule(IPersistenceModule persistenceModule);

    /**
     * A raw Collection is returned, so callers cast its elements themselves.
     */
    public Collection getPersistenceModules();

    public void setObjectResolver(IObjectResolver objectResolver);

    public void setContextManager(IContextManager contextManager);

    public void setFileStorage(IFileStorage fileStorage);

    public void setCustomFieldsProvider(
            ICustomFieldsProvider customFieldsProvider);

    public void setDataPrototypeProvider(
            IDataPrototypeProvider dataPrototypeProvider);

    public void setReferenceResolver(IReferenceResolver referenceResolver);

    public void setPrimitiveValueSerializer(
            IPrimitiveValueSerializer primitiveValueSerializer);

    public void setConfiguration(IConfiguration configuration);

    public void setDataObjectProvider(IDataObjectProvider objectProvider);

    public void setTransactionProvider(ITransactionProvider transactionProvider);

	/**
	 * Provider used for optimistic derived fields: it finds objects whose derived fields must be
	 * invalidated and sets or removes those fields.
	 */
	public IDerivedFieldsProvider getDerivedFieldsProvider();
	
	public void setDerivedFieldsProvider(IDerivedFieldsProvider derivedFieldsProvider);

}
