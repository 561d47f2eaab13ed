package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.PersistenceException;

/**
 * This exception is thrown by the persistence engine whenever an operation is requested on an unknown context identifier.
 *
 */
public class UnknownContextException extends PersistenceException {

    /**
     * Fixed serial version; changing it stops previously serialized instances from being
     * deserialized.
     */
    private static final long serialVersionUID = 7783234929732372774L;

    private final IContextId contextId;

    /**
     * Creates the exception for the given context identifier.
     *
     * @param contextId The requested context identifier.
     */
    public UnknownContextException(IContextId contextId) {
        // Every constructor calls toNormalizedString(), so a null contextId throws
        // NullPointerException.
        super(contextId.toNormalizedString());
        this.contextId = contextId;
    }

    /**
     * Creates the exception for the given context identifier and detail message.
     *
     * @param contextId The requested context identifier.
     * @param message The detail message.
     */
    public UnknownContextException(IContextId contextId, String message) {
        // A null message yields a "null: " prefix; the message is never checked.
        super(message + ": " + contextId.toNormalizedString());
        this.contextId = contextId;
    }

    /**
     * Creates the exception for the given context identifier and cause.
     *
     * @param contextId The requested context identifier.
     * @param cause The cause of this exception.
     */
    public UnknownContextException(IContextId contextId, Throwable cause) {
        super(contextId.toNormalizedString(), cause);
        this.contextId = contextId;
    }

    /**
     * Creates the exception for the given context identifier, detail message and cause.
     *
     * @param contextId The requested context identifier.
     * @param message The detail message.
     * @param cause The cause of this exception.
     */
    public UnknownContextException(IContextId contextId, String message, Throwable cause) {
        super(message + ": " + contextId.toNormalizedString(), cause);
        this.contextId = contextId;
    }

    /**
     * @return The unknown context identifier.
     */
    public IContextId getContextId() {
        return contextId;
    }
}
