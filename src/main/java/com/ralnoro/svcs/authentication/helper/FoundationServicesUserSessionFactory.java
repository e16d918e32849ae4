package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.session.SessionContextInterface;

import org.springframework.security.core.context.SecurityContext;

/**
 * Gives the locked local session of the authenticated user, one for each sub key.
 */
public interface FoundationServicesUserSessionFactory extends LocalUserFactoryInterface {

    /**
     * @return the default local session of the user in the SecurityContextHolder
     */
    SessionContextInterface getLocalSession();

    /**
     * @param key
     *            sub key of the local session
     * @return the local session of the user in the SecurityContextHolder
     */
    SessionContextInterface getLocalSession(String key);

    /**
     * @param securityContext
     *            the security context of the user
     * @return the default local session of the user
     * @deprecated use {@link #getLocalSession(SecurityContext, String)}
     */
    @Deprecated
    SessionContextInterface getLocalSession(SecurityContext securityContext);

    /**
     * @param securityContext
     *            the security context of the user
     * @param key
     *            sub key of the local session
     * @return the local session of the user
     */
    SessionContextInterface getLocalSession(SecurityContext securityContext, String key);
}
