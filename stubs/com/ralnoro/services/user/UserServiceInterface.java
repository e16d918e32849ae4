// Stand-in for the services platform's user service.
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Logs users in.
 */
public interface UserServiceInterface {

    UserContextInterface newUser(String userName, String password, String domain)
            throws ServiceException, RemoteException;
}
