/*
 * Describes a stored document: the storage it belongs to, its location, format and raw content,
 * flags for modified, promoted and fixed state, storing into a file storage, cloning and a cache
 * weight. Content can be replaced either directly from a stream or from an IInputStreamSource,
 * which supplies a stream through createInputStream.
 */
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.IOException;
import java.io.InputStream;

public interface IDocument {
	
	/**
	 * Returns the document storage this document belongs to.
	 */
	public IDocumentStorage getDocumentStorage();

	/**
	 * Returns the location.
	 */
	public ILocation getLocation();
	
	/**
	 * Returns true if modified
	 */
	public boolean isModified();

	public String getDocumentFormat();

	public InputStream getContent();
	
	public void setContent(InputStream content) throws IOException;

	public void setContent(IInputStreamSource source) throws IOException;
	
	public boolean isPromoted();

	public void markAsMerged(String revisionOfMaster);
	
	public boolean isFixed();

	public void setFixed(boolean fixed);
	
	/**
	 * The two store overloads differ only by locExists, a Boolean object that can therefore also
	 * be passed as null.
	 */
	public void store(IFileStorage fileStorage, ILocation offAccount) throws PersistenceException;
    public void store(IFileStorage fileStorage, ILocation offAccount, Boolean locExists) throws PersistenceException;
	
	public boolean isEmpty();
	
	public void setPromoted(boolean promoted);
	
	/**
	 * clone the document.
	 */
	public IDocument cloneDocument();
	
	public int getCacheWeight();

	/**
	 * for setContent(IInputStreamSource)
	 */
	public static interface IInputStreamSource {
		public InputStream createInputStream() throws IOException;
	}
}
