// Stand-in for the off-heap map engine's WeakIdentityHashMap: keys compared by identity and held weakly.
package com.terracottatech.offheapstore.util;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

public class WeakIdentityHashMap<K, V> {

    private final ConcurrentMap<K, V> map = new MapMaker().weakKeys().makeMap();

    public V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }
}
