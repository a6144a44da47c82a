/*
 * Holds a battery level percentage and a BatteryManager status code, both starting at their
 * unknown values. Every accessor synchronizes on the instance, so a value written on one thread is
 * visible to readers on another.
 */
package com.fenlaria.util.battery;

import android.os.BatteryManager;

public class BatteryInfo {

    public static final int BATTERY_LEVEL_UNKNOWN = -1;

    private int mLevel;

    private int mStatus;



    public BatteryInfo() {
        reset();
    }

    public synchronized void reset() {
        mLevel = BATTERY_LEVEL_UNKNOWN;
        mStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    }


    public synchronized void setLevel(int level) {
        mLevel = level;
    }

    public synchronized void setStatus(int status) {
        mStatus = status;
    }


    public synchronized int getLevel() {
        return mLevel;
    }

    public synchronized int getStatus() {
        return mStatus;
    }


    /**
     * Reads the source through its own synchronized getters while holding this instance's lock;
     * level and status are fetched in two separate calls.
     */
    public synchronized void copy(BatteryInfo batteryInfo) {
        mLevel = batteryInfo.getLevel();
        mStatus = batteryInfo.getStatus();
    }
}
