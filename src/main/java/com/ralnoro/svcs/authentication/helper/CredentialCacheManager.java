package com.ralnoro.svcs.authentication.helper;

/**
 * A cache of credential values, read and written by name.
 */
public interface CredentialCacheManager {

    /**
     * @param name
     *            the name of the value
     * @return the value, or null when none is cached
     */
    String get(String name);

    /**
     * @param name
     *            the name of the value
     * @param value
     *            the value to cache
     */
    void put(String name, String value);
}
