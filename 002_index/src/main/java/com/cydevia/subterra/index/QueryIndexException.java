/*
 * Checked exception that searchIndex declares alongside IndexException; it implements
 * IUserFriendlyException without adding methods and passes message and cause unchanged to
 * Exception.
 */
package com.cydevia.subterra.index;

import com.cydevia.core.util.exceptions.IUserFriendlyException;

public class QueryIndexException extends Exception
        implements IUserFriendlyException {

    private static final long serialVersionUID = -6815601513321541834L;

    public QueryIndexException(String message) {
        super(message);
    }

    public QueryIndexException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryIndexException(Throwable cause) {
        super(cause);
    }
}
