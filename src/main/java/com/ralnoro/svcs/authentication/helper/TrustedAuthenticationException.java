package com.ralnoro.svcs.authentication.helper;

import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when a trusted user context cannot be created for a login.
 */
public class TrustedAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    /**
     * @param msg
     *            the message
     */
    public TrustedAuthenticationException(String msg) {
        super(msg);
    }
}
