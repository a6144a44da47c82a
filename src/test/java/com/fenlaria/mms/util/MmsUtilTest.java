/*
 * Plain JUnit without Robolectric, checking that SendingProgressTokenManager stores and removes a
 * token per key, and that NullItemLoadedFuture reports done after setIsDone(false) and
 * cancel(null).
 */
package com.fenlaria.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MmsUtilTest {

    @Test
    public void tokensAreKeptByKeyAndTheNullFutureStaysDone() {
        Object key = new Object();
        // An unknown key reads as NO_TOKEN, and so does a removed one.
        assertEquals(SendingProgressTokenManager.NO_TOKEN, SendingProgressTokenManager.get(key));
        SendingProgressTokenManager.put(key, 7L);
        assertEquals(7L, SendingProgressTokenManager.get(key));
        SendingProgressTokenManager.remove(key);
        assertEquals(SendingProgressTokenManager.NO_TOKEN, SendingProgressTokenManager.get(key));

        ItemLoadedFuture future = new NullItemLoadedFuture();
        future.setIsDone(false);
        future.cancel(null);
        assertTrue(future.isDone());
    }
}
