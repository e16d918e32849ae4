// Stand-in for the commons library's EventingMapListenerAdapter.
package com.ralnoro.svcs.commons.util;

/**
 * An EventingMapListener that does nothing on each event.
 */
public class EventingMapListenerAdapter<K, V> implements EventingMapListener<K, V> {

    public void entryRemoved(EventingMapEvent<K, V> event) {
    }
}
