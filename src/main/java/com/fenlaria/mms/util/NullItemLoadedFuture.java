package com.fenlaria.mms.util;

import android.net.Uri;

/**
 * A future that is already finished.  This class is used when no
 * ItemLoadedFuture needs to be returned by an API that loads an item
 * asynchronically and returns an ItemLoadedFuture.
 */
public class NullItemLoadedFuture implements ItemLoadedFuture {
    /**
     * Always done, so callers that wait for completion proceed at once.
     */
    public boolean isDone() {
        return true;
    }

    public void cancel(Uri uri) {
    }

    /**
     * Ignored, because this future never leaves the done state.
     */
    public void setIsDone(boolean done) {
    }
}
