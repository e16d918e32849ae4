package com.ralnoro.svcs.authentication.helper;

import org.springframework.security.core.Authentication;

/**
 * Finds the login of an authentication.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * @param authentication
     *            the authentication
     * @return the login name of the authentication
     */
    public static String getLoginForAuthentication(Authentication authentication) {
        return authentication.getName();
    }
}
