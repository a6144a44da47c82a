/*
 * Stores obj.getClone() rather than the object itself, and answers get with another getClone() of
 * the stored value, or null when the id is absent.
 */
package com.fenlaria.cache;

import com.fenlaria.lang.IClone;

public abstract class CloneCache<K,V extends IClone> extends Cache<K,V> {
    @Override
    public void add(V obj) {
        super.add((V) obj.getClone());
    }

    @Override
    public V get(K id) {
        V obj = super.get(id);

        return obj == null ? null : (V) obj.getClone();
    }
}
