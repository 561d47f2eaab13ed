// Stands in for the host platform's API: the failure of a job operation.
package com.cydevia.platform.jobs;

/**
 * A job operation failed.
 */
public class GenericJobException extends Exception {

    public GenericJobException(String message) {
        super(message);
    }
}
