/*
 * Tests that UsbStateWatcher reports to its listener only when the USB plug changes. It sends
 * Robolectric sticky battery broadcasts and power broadcasts, then idles the main looper after
 * each one.
 */
package com.fenlaria.util.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbStateWatcherTest {

    @Test
    public void reportsOnlyChangesOfTheUsbPlug() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        UsbStateWatcher watcher = new UsbStateWatcher(app, (usb, changed) -> events.add(usb + "/" + changed));
        // The sticky battery intent is set to unplugged before start, so the watcher begins from a
        // known plug state of 0.
        plug(app, 0, null);
        watcher.start();

        plug(app, BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        plug(app, BatteryManager.BATTERY_PLUGGED_USB, Intent.ACTION_POWER_CONNECTED);
        plug(app, BatteryManager.BATTERY_PLUGGED_USB, Intent.ACTION_POWER_CONNECTED);
        watcher.update();
        plug(app, 0, Intent.ACTION_POWER_DISCONNECTED);
        watcher.stop();

        // Each event is the USB state, then the change flag. The first event is true/true, so the
        // AC plug added nothing. One report without a change comes between plugging USB in and
        // pulling it out, from either the repeated USB plug or the update call.
        assertEquals("[true/true, true/false, false/true]", events.toString());
    }

    /**
     * The sticky broadcast carries EXTRA_PLUGGED for later lookups. The optional action broadcast
     * wakes receivers. Idling the main looper delivers both before the test's next step.
     */
    private static void plug(Application app, int plugged, String action) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        if (action != null) {
            app.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
