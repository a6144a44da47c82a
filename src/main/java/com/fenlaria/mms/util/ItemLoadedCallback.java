/*
 * Receives a loaded item together with any exception thrown while loading it.
 */
package com.fenlaria.mms.util;

public interface ItemLoadedCallback<T> {
    void onItemLoaded(T item, Throwable exception);
}
