package com.ralnoro.svcs.authentication.helper;

import java.util.Map;

/**
 * Keeps the values of one key, such as a session id, in a shared cache: each
 * name is stored under the key joined with the name.
 */
public class FixedKeyCredentialCacheManager implements CredentialCacheManager {
    // The shared cache
    private final Map<String, String> cache;
    // The key that all names are stored under
    private final String key;

    /**
     * @param cache
     *            the shared cache
     * @param key
     *            the fixed key
     */
    public FixedKeyCredentialCacheManager(Map<String, String> cache, String key) {
        this.cache = cache;
        this.key = key;
    }

    /**
     * @see com.ralnoro.svcs.authentication.helper.CredentialCacheManager#get(java.lang.String)
     */
    public String get(String name) {
        return cache.get(key + ":" + name);
    }

    /**
     * @see com.ralnoro.svcs.authentication.helper.CredentialCacheManager#put(java.lang.String, java.lang.String)
     */
    public void put(String name, String value) {
        cache.put(key + ":" + name, value);
    }
}
