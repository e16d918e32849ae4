package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Lets a user who is unknown to the user service work as the public user, when
 * the configuration allows it.
 */
public final class PublicUserHelper {
    // Logger
    private static final Logger logger = Logger.getLogger(PublicUserHelper.class);

    // Property which allows public users when it is "true"
    public static final String ALLOW_PUBLIC_USERS_PROPERTY = "sas.svcs.allowPublicUsers";

    private PublicUserHelper() {
    }

    /**
     * @param e
     *            the exception raised when the user was made
     * @param configService
     *            the config service (may be null)
     * @param domain
     *            the domain of the user service (may be null)
     * @return the public user context carried by the exception
     * @throws UserInitializationException
     *             e, when public users are not allowed
     * @throws RemoteException
     */
    public static UserContextInterface handlePublicUser(UserInitializationException e,
            ConfigurationServiceInterface configService, String domain)
            throws UserInitializationException, RemoteException {
        if (null == configService
                || !"true".equals(configService.getProperty(ALLOW_PUBLIC_USERS_PROPERTY))) {
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Using the public user for domain " + domain);
        }
        return e.getUserContext();
    }
}
