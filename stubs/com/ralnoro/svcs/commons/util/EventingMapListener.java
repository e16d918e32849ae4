// Stand-in for the commons library's EventingMapListener.
package com.ralnoro.svcs.commons.util;

/**
 * Told of the entries removed from an EventingMap.
 */
public interface EventingMapListener<K, V> {

    void entryRemoved(EventingMapEvent<K, V> event);
}
