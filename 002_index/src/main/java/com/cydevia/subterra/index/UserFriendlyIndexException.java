/*
 * An IndexException that also implements IUserFriendlyException, so it can be thrown wherever
 * IndexException is declared, such as the IObjectIndex methods. Its constructors mirror those of
 * the superclass.
 */
package com.cydevia.subterra.index;

import com.cydevia.core.util.exceptions.IUserFriendlyException;

public class UserFriendlyIndexException extends IndexException implements IUserFriendlyException {
	private static final long serialVersionUID = -375904506129438946L;

    public UserFriendlyIndexException() {
		super();
	}

	public UserFriendlyIndexException(String message) {
		super(message);
	}

	public UserFriendlyIndexException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public UserFriendlyIndexException(Throwable cause) {
		super(cause);
	}

}
