/*
 * Mutable holder for the ten services the core persistence engine works with: object resolver,
 * context manager, file storage, custom fields provider, prototype provider, reference resolver,
 * primitive value serializer, configuration, data object provider and transaction provider. Each
 * setter stores the reference as given and each getter returns it unchanged, with no validation or
 * copying. DerivedFieldsProvider.setConfig reads the custom fields provider from this object, so
 * that provider has to be set beforehand.
 */
package com.cydevia.subterra.persistence.internal;

import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.persistence.IDataObjectProvider;
import com.cydevia.subterra.persistence.ITransactionProvider;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

/**
 * Collection of modules used in the context of the core persistence engine.
 */
public class EngineConfig {

    /**
     * No field has a default, so every getter returns null until its setter has been called.
     */
    private IObjectResolver objectResolver;
    private IContextManager contextManager;
    private IFileStorage fileStorage;
    private ICustomFieldsProvider customFieldsProvider;
    private IDataPrototypeProvider dataPrototypeProvider;
    private IReferenceResolver referenceResolver;
    private IPrimitiveValueSerializer primitiveValueSerializer;
    private IConfiguration configuration;
    private IDataObjectProvider dataObjectProvider;
    private ITransactionProvider transactionProvider;

    public IFileStorage getFileStorage() {
        return fileStorage;
    }

    /**
     * No null check; passing null clears the stored module.
     */
    public void setFileStorage(IFileStorage fileStorage) {
        this.fileStorage = fileStorage;
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    public IContextManager getContextManager() {
        return contextManager;
    }

    public void setContextManager(IContextManager contextManager) {
        this.contextManager = contextManager;
    }

    public ICustomFieldsProvider getCustomFieldsProvider() {
        return this.customFieldsProvider;
    }

    /**
     * DerivedFieldsProvider.setConfig copies this reference once, so replacing it afterwards does
     * not reach a provider that is already configured.
     */
    public void setCustomFieldsProvider(ICustomFieldsProvider customFieldsProvider) {
        this.customFieldsProvider = customFieldsProvider;
    }

    public IDataObjectProvider getDataObjectProvider() {
        return dataObjectProvider;
    }

    public void setDataObjectProvider(IDataObjectProvider dataObjectProvider) {
        this.dataObjectProvider = dataObjectProvider;
    }

    public IDataPrototypeProvider getDataPrototypeProvider() {
        return dataPrototypeProvider;
    }

    public void setDataPrototypeProvider(IDataPrototypeProvider dataPrototypeProvider) {
        this.dataPrototypeProvider = dataPrototypeProvider;
    }

    public IObjectResolver getObjectResolver() {
        return objectResolver;
    }

    public void setObjectResolver(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }

    public IReferenceResolver getReferenceResolver() {
        return referenceResolver;
    }

    public void setReferenceResolver(IReferenceResolver referenceResolver) {
        this.referenceResolver = referenceResolver;
    }

    public IPrimitiveValueSerializer getPrimitiveValueSerializer() {
        return primitiveValueSerializer;
    }

    public void setPrimitiveValueSerializer(IPrimitiveValueSerializer primitiveValueSerializer) {
        this.primitiveValueSerializer = primitiveValueSerializer;
    }

    public ITransactionProvider getTransactionProvider() {
        return transactionProvider;
    }

    public void setTransactionProvider(ITransactionProvider transactionProvider) {
        this.transactionProvider = transactionProvider;
    }
}
