// Stand-in for the services platform's session context.
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * A session of a user, with attributes and locks.
 */
public interface SessionContextInterface {

    String getEntityKey() throws RemoteException;

    UserContextInterface getUserContext() throws RemoteException;

    Object getAttribute(String name) throws RemoteException;

    void setAttribute(String name, Object value) throws RemoteException;

    Object lock(String applicationName) throws LockingException, RemoteException;

    void unlock(Object lock) throws RemoteException;

    boolean isDestroyPending() throws RemoteException;

    void destroy() throws LockingException, RemoteException;
}
