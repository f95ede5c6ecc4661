package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/** A map whose keys hold several values: put appends, get returns all values of a key (or null). */
public class MyMultiMap<K, V> {
    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    public synchronized void put(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    public synchronized List<V> get(Object key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized List<V> remove(Object key) {
        return map.remove(key);
    }

    public synchronized Set<K> keySet() {
        return map.keySet();
    }
}
