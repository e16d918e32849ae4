// Stand-in for the services platform's ServiceException.
package com.ralnoro.services;

/**
 * A failure of a platform service.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
