// Stand-in for the services platform's UserInitializationException.
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

/**
 * Thrown when a user cannot be made; carries the public user context.
 */
public class UserInitializationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    private final transient UserContextInterface userContext;

    public UserInitializationException(String message, UserContextInterface userContext) {
        super(message);
        this.userContext = userContext;
    }

    public UserContextInterface getUserContext() {
        return userContext;
    }
}
