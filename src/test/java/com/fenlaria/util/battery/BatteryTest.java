/*
 * Tests the battery classes under Robolectric. BatteryReceiver copies ACTION_BATTERY_CHANGED
 * extras into a BatteryInfo as a percentage. BatteryMessenger reads that BatteryInfo and raises
 * low and critical warnings. The messenger is started only to prove it calls update by itself,
 * then stopped, so the remaining checks call update directly and in a fixed order.
 */
package com.fenlaria.util.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    @Test
    public void receiverTracksTheBatteryInPercent() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryInfo info = new BatteryInfo();
        BatteryReceiver receiver = new BatteryReceiver(info);
        // The broadcast is sticky, so it is delivered when start registers the receiver; 45 on a
        // scale of 50 is stored as 90 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        receiver.start(app);
        // Idling the main looper delivers the queued broadcast to the receiver before the asserts
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, info.getLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, info.getStatus());

        // With the scale extra missing, the receiver stores BATTERY_LEVEL_UNKNOWN instead of a
        // percentage.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryInfo.BATTERY_LEVEL_UNKNOWN, info.getLevel());
        receiver.stop(app);
    }

    @Test
    public void messengerWarnsAgainOnlyAfterAFurtherDrop() throws Exception {
        final BatteryInfo info = new BatteryInfo();
        info.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        info.setLevel(18);
        final List<String> warnings = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch firstCheck = new CountDownLatch(1);
        BatteryMessenger messenger = new BatteryMessenger(info, new BatteryMessenger.OnMessage() {
            @Override
            public void onCritical() {
                warnings.add("critical " + info.getLevel());
            }

            @Override
            public void onLow() {
                warnings.add("low " + info.getLevel());
            }
        }) {
            // The latch opens once the messenger has called update by itself; its first check at
            // 18 percent produces the "low 18" warning.
            @Override
            protected void update() {
                super.update();
                firstCheck.countDown();
            }
        };
        messenger.start();
        assertTrue(firstCheck.await(5, TimeUnit.SECONDS));
        messenger.stop();

        // Traced against the expected list: 15 and 6 add nothing, 14 and 8 each warn low, the
        // first 5 warns critical, the repeated 5 is silent, and 4 warns critical again.
        for (int level : new int[] {15, 14, 8, 6, 5, 5, 4}) {
            info.setLevel(level);
            messenger.update();
        }
        info.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        info.setLevel(1);
        // While charging, even 1 percent raises no warning.
        messenger.update();
        // After a charge the next discharge warns at 20 again.
        info.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        info.setLevel(20);
        messenger.update();
        assertEquals("[low 18, low 14, low 8, critical 5, critical 4, low 20]", warnings.toString());
    }
}
