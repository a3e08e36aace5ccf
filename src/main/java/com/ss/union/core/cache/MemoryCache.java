package com.ss.union.core.cache;

import java.util.HashMap;
import java.util.Map;

/** Values kept in memory by key. */
public class MemoryCache<K, V> {

    private final Map<K, V> map = new HashMap<>();

    public synchronized V get(K key) {
        return map.get(key);
    }
}
