/*
 * Tracks whether the device has an active, connected network and tells registered listeners when
 * that changes, driven by system connectivity broadcasts. The state is read once in the
 * constructor, so isConnected() is meaningful before start(). start() registers the receiver and
 * stop() unregisters it; each is guarded by mIsRunning, so repeated calls do nothing. onReceive
 * flips the flag and notifies only on a transition, so listeners never get two equal events in a
 * row.
 */
package com.fenlaria.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class NetworkConnectivityMonitor {

	private final Context mContext;
	private final BroadcastReceiver mBroadcastReceiver;
	private final List<OnNetworkStateChangedListener> mNetworkStatusChangedListeners =
			new ArrayList<OnNetworkStateChangedListener>();

	private boolean mIsRunning;
	private boolean mIsConnected;

	public NetworkConnectivityMonitor(Context context) {
		mContext = context;
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Forwards to the monitor's own method so the state logic stays outside the
				// anonymous receiver.
				NetworkConnectivityMonitor.this.onReceive(context, intent);
			}
		};
		mIsConnected = checkConnection(mContext);
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	public void start() {
		if (!mIsRunning) {
			mIsRunning = true;
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mBroadcastReceiver, filter);
		}
	}

	public void stop() {
		if (mIsRunning) {
			mIsRunning = false;
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * While connected, only the broadcast's no-connectivity extra turns the flag off, so a switch
	 * between networks keeps it on; while disconnected, the connectivity manager is queried afresh
	 * instead of trusting the intent.
	 */
	void onReceive(Context context, Intent intent) {
		if (mIsConnected) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				mIsConnected = false;
				notifyListeners(false);
			}
		} else {
			if (checkConnection(context)) {
				mIsConnected = true;
				notifyListeners(true);
			}
		}
	}

	private static boolean checkConnection(Context context) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A null info means there is no active network.
		return info != null && info.isConnected();
	}

	private void notifyListeners(boolean connected) {
		for (OnNetworkStateChangedListener listener : mNetworkStatusChangedListeners) {
			listener.onNetworkStateChanged(connected);
		}
	}

	public void addListener(OnNetworkStateChangedListener listener) {
		mNetworkStatusChangedListeners.add(listener);
	}

	public boolean removeListener(OnNetworkStateChangedListener listener) {
		return mNetworkStatusChangedListeners.remove(listener);
	}

	public static interface OnNetworkStateChangedListener {
		public void onNetworkStateChanged(boolean isConnected);
	}
}
