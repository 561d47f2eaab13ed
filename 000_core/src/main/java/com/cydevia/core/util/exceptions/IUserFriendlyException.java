package com.cydevia.core.util.exceptions;

/**
 * Marks an exception whose message can be shown to the user as it is.
 */
public interface IUserFriendlyException {
}
