// Stand-in for the commons library's EventingMapEvent.
package com.ralnoro.svcs.commons.util;

/**
 * The entry of an EventingMap that an event is about.
 */
public class EventingMapEvent<K, V> {

    private final K key;

    public EventingMapEvent(K key) {
        this.key = key;
    }

    public K getKey() {
        return key;
    }
}
