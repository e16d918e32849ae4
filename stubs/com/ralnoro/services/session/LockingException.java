// Stand-in for the services platform's LockingException.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;

/**
 * Thrown when a session cannot be destroyed because it is still locked.
 */
public class LockingException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public LockingException(String message) {
        super(message);
    }
}
