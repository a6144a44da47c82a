package com.fenlaria.app;

import static org.junit.Assert.assertTrue;

import com.fenlaria.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

/**
 * Runs a blocking service call on its own thread, as a caller on a phone would, while the test
 * thread plays the system through Host until the call returns.
 */
final class Services {

    interface Call {
        void run() throws Exception;
    }

    private static final long TIMEOUT_MS = 20000;

    private Services() {
    }


    @SuppressWarnings("unchecked")
    static <T> T call(Callable<T> call) throws Exception {
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        new Thread(() -> {
            try {
                outcome.set(new Object[] {call.call(), null});
            } catch (Exception e) {
                outcome.set(new Object[] {null, e});
            }
        }).start();
        assertTrue("service call timed out", Host.runUntil(() -> outcome.get() != null, TIMEOUT_MS));
        if (outcome.get()[1] != null) {
            throw (Exception) outcome.get()[1];
        }
        return (T) outcome.get()[0];
    }


    static void call(Call call) throws Exception {
        call(() -> {
            call.run();
            return null;
        });
    }


    /**
     * The error code of a call that has to fail.
     */
    static int errorCode(Call call) throws Exception {
        try {
            call(call);
        } catch (ServiceException e) {
            return e.errorCode;
        }
        throw new AssertionError("service call succeeded");
    }


    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }
}
