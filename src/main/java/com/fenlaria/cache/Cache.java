/*
 * Keeps objects indexed by an id that subclasses derive through getId, with a map for lookup by id
 * and a list that gives iteration in insertion order.
 */
package com.fenlaria.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Cache<K,V> implements Iterable<V> {
    private final Map<K,V> mCacheMap;
    private final List<V> mCacheList;

    protected Cache() {
        mCacheMap = new HashMap<>();
        mCacheList = new ArrayList<>();
    }

    public void add(V obj) {
        K id = getId(obj);

        remove(id);                         // drop any previous entry with this id
        mCacheMap.put(id, obj);
        mCacheList.add(obj);
    }

    public void remove(K id) {
        if (mCacheMap.containsKey(id)) {
            V obj = mCacheMap.remove(id);

            // Removes the first list element equal to the mapped value, keeping the map and the
            // list in step.
            mCacheList.remove(obj);
        }
    }

    public V get(K id) {
        return mCacheMap.get(id);
    }

    public boolean exists(K id) {
        return mCacheMap.containsKey(id);
    }

    @Override
    public Iterator<V> iterator() {
        return mCacheList.iterator();
    }

    protected abstract K getId(V obj);
}
