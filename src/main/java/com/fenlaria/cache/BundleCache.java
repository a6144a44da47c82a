/*
 * Passes arbitrary objects through a Bundle by storing them in a ReferenceCache and putting only
 * the int reference under the key; get hands the object back once and forgets it.
 */
package com.fenlaria.cache;

import android.os.Bundle;

public class BundleCache {
    private final ReferenceCache mReferenceCache;

    public BundleCache() {
        mReferenceCache = new ReferenceCache();
    }
    public void add(Bundle bundle, String key, Object data) {
        int reference = mReferenceCache.add(data);

        bundle.putInt(key, reference);
    }

    public Object get(Bundle bundle, String key) {
        if (!bundle.containsKey(key))
            return null;
        int reference = bundle.getInt(key, 0);
        return mReferenceCache.remove(reference);
    }
}
