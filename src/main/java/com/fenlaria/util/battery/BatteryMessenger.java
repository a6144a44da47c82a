/*
 * Turns a shared BatteryInfo into low and critical callbacks. start creates a named Timer whose
 * task calls update on the timer thread, and stop cancels it; each throws if called twice in a
 * row. mThreshold carries over between updates and decides when the next callback fires.
 */
package com.fenlaria.util.battery;

import android.os.BatteryManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the shared BatteryInfo once a minute and warns only while not charging; each warning
 * lowers the threshold, so a warning repeats only after a further drop or a charge.
 */
public class BatteryMessenger {

    /**
     * The first check runs as soon as start schedules the task, then every 60,000 ms.
     */
    private static final int DELAY = 0;
    private static final int PERIOD = 60 * 1000;

    private static final String TIMER_NAME = "BatteryMessengerTimer";

    private static final int THRESHOLD_FIRST = 20;
    private static final int THRESHOLD_LOW = 20;
    private static final int THRESHOLD_CRITICAL = 5;
    private static final int THRESHOLD_DIVISOR = 5;

    private final BatteryInfo mBatteryInfo;

    private final OnMessage mOnMessage;

    private Timer mTimer;

    /**
     * The level at or below which the next callback fires; start and any charging or full status
     * set it back to 20.
     */
    private int mThreshold;


    public BatteryMessenger(BatteryInfo batteryInfo, OnMessage onMessage) {
        mBatteryInfo = batteryInfo;
        mOnMessage = onMessage;
    }


    public synchronized void start() {
        if (mTimer != null)
            throw new IllegalStateException("Battery messenger is not stopped.");

        mThreshold = THRESHOLD_FIRST;

        mTimer = new Timer(TIMER_NAME);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, DELAY, PERIOD);
    }


    public synchronized void stop() {
        if (mTimer == null)
            throw new IllegalStateException("Battery messenger is not started.");

        mTimer.cancel();
        mTimer = null;
    }


    /**
     * While discharging from 20: level 20 calls onLow and sets 16, 16 gives 12, 12 gives 8, and 8
     * gives 4, which is raised to 5; then 5 calls onCritical and sets 4, and 4 sets 3. An unknown
     * status leaves the threshold unchanged.
     */
    protected void update() {
        int status = mBatteryInfo.getStatus();
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            int level = mBatteryInfo.getLevel();
            if (level <= mThreshold) {
                if (level <= THRESHOLD_CRITICAL) {
                    mOnMessage.onCritical();
                    mThreshold = level - 1;
                }
                else if (level <= THRESHOLD_LOW) {
                    mOnMessage.onLow();
                    mThreshold = level - 4;
                    if (mThreshold < THRESHOLD_CRITICAL)
                        mThreshold = THRESHOLD_CRITICAL;
                }
            }
        }
        else if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            // Charging re-arms the first threshold for the next discharge.
            mThreshold = THRESHOLD_FIRST;
        }
    }


    public interface OnMessage {
        void onCritical();
        void onLow();
    }
}
