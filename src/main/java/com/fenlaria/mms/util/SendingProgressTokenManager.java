/*
 * Maps arbitrary keys to long progress tokens in one process-wide table, and every access is
 * synchronized on the class so threads share it consistently.
 */
package com.fenlaria.mms.util;

import java.util.HashMap;

/**
 * Keeps sending progress tokens by key.
 */
public class SendingProgressTokenManager {
    private static final String TAG = "Mms";
    private static final boolean LOCAL_LOGV = false;
    private static final boolean DEBUG = false;
    public static final long NO_TOKEN    = -1;

    private static final HashMap<Object, Long> TOKEN_POOL = new HashMap<Object, Long>();

    public static synchronized long get(Object mapKey) {
        Long token = TOKEN_POOL.get(mapKey);
        // A missing key yields NO_TOKEN, so a stored -1 looks the same as no entry.
        return token != null ? token : NO_TOKEN;
    }

    public static synchronized void put(Object mapKey, long token) {
        TOKEN_POOL.put(mapKey, token);
    }
    
    public static synchronized void remove(Object mapKey) {
        TOKEN_POOL.remove(mapKey);
    }
}
