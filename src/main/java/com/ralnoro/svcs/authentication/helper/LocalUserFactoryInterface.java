package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.UserContextInterface;

import org.springframework.security.core.context.SecurityContext;

/**
 * Gives the user context of the local session of the authenticated user.
 */
public interface LocalUserFactoryInterface {

    /**
     * @return the user context of the default local session of the user in the
     *         SecurityContextHolder
     */
    UserContextInterface getLocalUser();

    /**
     * @param key
     *            sub key of the local session
     * @return the user context of the local session of the user in the
     *         SecurityContextHolder
     */
    UserContextInterface getLocalUser(String key);

    /**
     * @param securityContext
     *            the security context of the user
     * @return the user context of the default local session of the user
     * @deprecated use {@link #getLocalUser(SecurityContext, String)}
     */
    @Deprecated
    UserContextInterface getLocalUser(SecurityContext securityContext);

    /**
     * @param securityContext
     *            the security context of the user
     * @param key
     *            sub key of the local session
     * @return the user context of the local session of the user
     */
    UserContextInterface getLocalUser(SecurityContext securityContext, String key);
}
