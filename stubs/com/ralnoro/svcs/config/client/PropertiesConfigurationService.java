// Stand-in for the configuration service: answers from a java.util.Properties.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

/**
 * A configuration service over the given properties.
 */
public class PropertiesConfigurationService implements ConfigurationServiceInterface {

    private final Properties properties;

    public PropertiesConfigurationService(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
