package com.fenlaria.util.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.fenlaria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {

    @Test
    public void enableWaitsForTheAdapterToReportOn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertFalse(BluetoothState.enable(app, null));

        final AtomicReference<Boolean> enabled = new AtomicReference<>();
        Thread caller = new Thread(() -> enabled.set(BluetoothState.enable(app, adapter)));
        caller.start();
        // The system's part: once the adapter is on, it broadcasts the new state.
        assertTrue(Host.runUntil(adapter::isEnabled, 5000));
        Host.pump(50);
        assertEquals(null, enabled.get());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Host.runUntil(() -> enabled.get() != null, 5000));
        assertTrue(enabled.get());
        caller.join(5000);

        // Already on: no wait.
        assertTrue(BluetoothState.enable(app, adapter));
    }
}
