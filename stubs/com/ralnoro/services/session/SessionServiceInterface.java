// Stand-in for the services platform's session service.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * Makes and finds sessions.
 */
public interface SessionServiceInterface {

    SessionContextInterface newSessionContext(UserContextInterface user)
            throws ServiceException, RemoteException;

    SessionContextInterface getSessionContext(String entityKey) throws RemoteException;
}
