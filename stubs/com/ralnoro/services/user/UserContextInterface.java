// Stand-in for the services platform's user context.
package com.ralnoro.services.user;

import java.rmi.RemoteException;

/**
 * A logged in user.
 */
public interface UserContextInterface {

    String getIdentityByDomain(String domain) throws RemoteException;
}
