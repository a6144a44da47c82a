/*
 * Tracks whether an item load has finished and cancels loads by URI.
 */
package com.fenlaria.mms.util;

import android.net.Uri;

public interface ItemLoadedFuture {
    boolean isDone();
    void cancel(Uri uri);
    void setIsDone(boolean done);
}
