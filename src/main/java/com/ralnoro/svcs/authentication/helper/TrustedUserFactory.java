package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * Creates the user context of a user who has already been authenticated.
 */
public interface TrustedUserFactory {

    /**
     * @param userid
     *            the login of the user
     * @return the user context
     * @throws TrustedAuthenticationException
     *             if the user cannot be trusted
     * @throws ServiceException
     * @throws RemoteException
     */
    UserContextInterface create(String userid) throws ServiceException, RemoteException;
}
