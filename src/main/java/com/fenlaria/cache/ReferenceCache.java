/*
 * Hands out sequential int references, starting at 0, for objects kept in a SparseArray; remove
 * returns the object and forgets it, while get leaves it in place.
 */
package com.fenlaria.cache;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

public class ReferenceCache {
    private final SparseArray<Object> mCache;
    private final AtomicInteger mReference;

    public ReferenceCache() {
        mCache = new SparseArray<>();
        mReference = new AtomicInteger();
    }

    public int add(Object obj) {
        int reference = mReference.getAndIncrement();

        mCache.put(reference, obj);
        return reference;
    }

    public Object get(int reference) {
        return mCache.get(reference);
    }

    public Object remove(int reference) {
        Object obj;

        obj = mCache.get(reference);
        mCache.remove(reference);
        return obj;
    }

    public void clear() {
        mCache.clear();
    }

    public void reset() {
        clear();
        // reset also rewinds the counter, so references given out earlier can be issued again for
        // new objects.
        mReference.set(0);
    }
}
