// Stand-in for the commons library's EventingMap.
package com.ralnoro.svcs.commons.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A concurrent map that tells its listeners of each entry removed with remove(key).
 */
public class EventingMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final transient List<EventingMapListener<K, V>> listeners =
            new CopyOnWriteArrayList<EventingMapListener<K, V>>();

    public void addListener(EventingMapListener<K, V> listener) {
        listeners.add(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        V value = super.remove(key);
        if (null != value) {
            for (EventingMapListener<K, V> listener : listeners) {
                listener.entryRemoved(new EventingMapEvent<K, V>((K) key));
            }
        }
        return value;
    }
}
