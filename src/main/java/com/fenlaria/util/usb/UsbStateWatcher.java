/*
 * Tracks whether the device is powered over USB, read from the sticky battery broadcast, and
 * reports it to one listener. start() records the current state silently, then listens for power
 * connect and disconnect broadcasts. Each broadcast re-reads the state and fires only when it
 * differs from the recorded one. update() always fires, with isChanged false, for callers that
 * want the current value.
 */
package com.fenlaria.util.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.fenlaria.logger.Logger;

@SuppressWarnings("nls")
public class UsbStateWatcher {

	public interface OnEventListener {
		void onEvent(boolean isUsbConnected, boolean isChanged);
	}

	private static final String TAG = "UsbStateWatcher";
	private final Context mContext;
	private final OnEventListener mOnEventListener;
	private final BroadcastReceiver mReceiver;
	private boolean mIsConnected;

	public UsbStateWatcher(Context context, OnEventListener onEventListener) {
		mContext = context;
		mOnEventListener = onEventListener;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				update(true, true);
			}
		};
	}

	public void update() {
		update(false, true);
	}

	/**
	 * isChange makes an unchanged state return early with no event; isEventFired false only stores
	 * the new value.
	 */
	void update(boolean isChange, boolean isEventFired) {
		boolean isUsbConnected = UsbStateWatcher.isUsbConnected(mContext);

		if (isChange && isUsbConnected == mIsConnected) {
			return;
		}

		mIsConnected = isUsbConnected;

		if (isEventFired) {
			mOnEventListener.onEvent(isUsbConnected, isChange);
		}
	}

	public static boolean isUsbConnected(Context context) {

		boolean isUsbConnected = false;

		// Registering a null receiver returns the last sticky battery intent without subscribing
		// to anything.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (batteryIntent == null) {
			Logger.w(TAG, "Failed to retrieve USB connection status");
		} else {
			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 1);
			// Only the USB plug type counts, so AC or wireless power reports false.
			isUsbConnected = plugged == BatteryManager.BATTERY_PLUGGED_USB;
		}

		return isUsbConnected;
	}

	public void start() {
		update(false, false);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		mContext.registerReceiver(mReceiver, filter);
	}

	/**
	 * Expects a prior start(), since the receiver is registered only there.
	 */
	public void stop() {
		mContext.unregisterReceiver(mReceiver);
	}
}
