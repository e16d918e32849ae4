// Stand-in for the configuration service client.
package com.ralnoro.svcs.config.client;

import java.rmi.RemoteException;

/**
 * Reads configuration properties.
 */
public interface ConfigurationServiceInterface {

    String getProperty(String name) throws RemoteException;
}
