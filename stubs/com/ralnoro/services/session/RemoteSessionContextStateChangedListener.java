// Stand-in for the services platform's session state listener.
package com.ralnoro.services.session;

import java.rmi.RemoteException;

/**
 * Told of the state changes of a session whose attribute it is.
 */
public interface RemoteSessionContextStateChangedListener {

    void contextStateChanged(SessionContextStateChangedEvent event) throws RemoteException;
}
