/*
 * Checked exception thrown by IValueConvertor's parse methods when parsing fails. The constructors
 * mirror Exception's message and cause variants.
 */
package com.cydevia.subterra.base.data.object;

public class ParseException extends Exception {

    /** serial version UID */
    private static final long serialVersionUID = -4612801681005760002L;

    public ParseException() {
        super();
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(Throwable e) {
        super(e);
    }

}
