package com.cydevia.subterra.persistence.document;

/**
 * factory to create documents
 */
public interface IDocumentFactory extends IDocumentProcessor {
	
}
