/*
 * Passes arbitrary objects through an Intent by storing them in a ReferenceCache and putting only
 * the int reference in the extra; get hands the object back once and forgets it.
 */
package com.fenlaria.cache;

import android.content.Intent;

public class IntentCache {
    private final ReferenceCache mReferenceCache;

    public IntentCache() {
        mReferenceCache = new ReferenceCache();
    }
    public void add(Intent intent, String key, Object data) {
        int reference = mReferenceCache.add(data);

        intent.putExtra(key, reference);
    }

    public Object get(Intent intent, String key) {
        if (!intent.hasExtra(key))
            return null;
        int reference = intent.getIntExtra(key, 0);
        return mReferenceCache.remove(reference);
    }
}
