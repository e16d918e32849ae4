package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.connection.PasswordCredential;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Recovers the user name and password of the authenticated user, so that the
 * user can log in to the user service.
 */
public class PasswordRecoveryUtil {
    // Logger
    private static final Logger logger = Logger.getLogger(PasswordRecoveryUtil.class);

    /**
     * @param securityContext
     *            the security context of the user
     * @return the user name and password, or null when the principal holds no
     *         password
     */
    public PasswordCredential recoverUserNameAndPassword(SecurityContext securityContext) {
        Object principal = securityContext.getAuthentication().getPrincipal();
        if (principal instanceof UserDetails) {
            UserDetails userDetails = (UserDetails) principal;
            if (null != userDetails.getPassword()) {
                return new PasswordCredential(userDetails.getUsername(), userDetails.getPassword());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No password to recover from principal " + principal);
        }
        return null;
    }
}
