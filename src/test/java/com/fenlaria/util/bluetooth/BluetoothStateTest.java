/*
 * Checks that BluetoothState.enable and disable block until the adapter reports the requested
 * state, then return true, and that they return false when there is no adapter. The calls wait for
 * broadcasts that only the main looper delivers, so they run on a second thread while the test
 * thread drives the looper through Host.
 */
package com.fenlaria.util.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.fenlaria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {

    @Test
    public void enableAndDisableWaitForTheAdapterToReportTheirState() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Host.step();
        // A null adapter makes enable return false straight away.
        assertFalse(BluetoothState.enable(app, null));

        // The host broadcasts each state change, as the system does.
        assertTrue(onOtherThread(() -> BluetoothState.enable(app, adapter)));
        // Already on: no wait.
        assertTrue(BluetoothState.enable(app, adapter));
        assertTrue(onOtherThread(() -> BluetoothState.disable(app, adapter)));
        assertFalse(adapter.isEnabled());
    }

    /** Calls off the main thread, which delivers the broadcasts the call waits for. */
    private static Boolean onOtherThread(Supplier<Boolean> call) throws InterruptedException {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        Thread caller = new Thread(() -> result.set(call.get()));
        caller.start();
        // If the caller has no result within 5000 ms, the assert fails the test instead of letting
        // it hang.
        assertTrue(Host.runUntil(() -> result.get() != null, 5000));
        // Joining ensures the caller thread has finished before its result is read.
        caller.join(5000);
        return result.get();
    }
}
