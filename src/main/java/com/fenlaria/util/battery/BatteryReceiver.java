/*
 * Keeps a shared BatteryInfo current from Android's battery-changed broadcasts. start registers
 * the receiver on the given context, each broadcast overwrites status and level, and stop
 * unregisters it and resets the info to unknown, so stop must follow a start.
 */
package com.fenlaria.util.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryReceiver {

    private final BatteryInfo mBatteryInfo;

    private final BroadcastReceiver mReceiver;

    public BatteryReceiver(BatteryInfo batteryInfo) {
        mBatteryInfo = batteryInfo;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Scales the raw reading to a percentage, e.g. level 45 on scale 50 gives 90. A
                // missing scale counts as 100, and an unknown status stores a level of -1 instead.
                int level = status == BatteryManager.BATTERY_STATUS_UNKNOWN ? BatteryInfo.BATTERY_LEVEL_UNKNOWN : (rawlevel * 100) / scale;
                mBatteryInfo.setStatus(status);
                mBatteryInfo.setLevel(level);
            }
        };
    }


    public void start(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(mReceiver, intentFilter);
    }

    public void stop(Context context) {
        context.unregisterReceiver(mReceiver);
        mBatteryInfo.reset();
    }
}
