/*
 * Reports to a single listener whether the primary external storage is mounted and whether it is
 * writable. Reports happen on demand through update() and whenever a mount or unmount broadcast
 * names that storage. start() creates and registers a new receiver on each call, while stop()
 * unregisters only the latest one, so calls are expected in start/stop pairs.
 */
package com.fenlaria.util.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class ExternalStorageWatcher {

	public interface OnEventListener {
		void onEvent(boolean isMounted, boolean isWritable);
	}

	private final Context mContext;
	private final OnEventListener mOnEventListener;
	private BroadcastReceiver mReceiverStorage;

	public ExternalStorageWatcher(Context context, OnEventListener onEventListener) {
		mContext = context;
		mOnEventListener = onEventListener;
	}

	public void update() {
		String state = Environment.getExternalStorageState();
		// Writable only in MEDIA_MOUNTED; MEDIA_MOUNTED_READ_ONLY counts as mounted but not
		// writable, and any other state reports false for both.
		boolean isWriteable = Environment.MEDIA_MOUNTED.equals(state);
		boolean isMounted = isWriteable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		mOnEventListener.onEvent(isMounted, isWriteable);
	}

	public void start() {
		mReceiverStorage = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				File external = Environment.getExternalStorageDirectory();
				Uri externalUri = Uri.fromFile(external);
				Uri mountPointUri = intent.getData();
				// Broadcasts for other volumes are ignored by comparing their mount-point URI with
				// the primary storage's file URI.
				if (externalUri.equals(mountPointUri)) {
					update();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry the mount point as a file URI, and a filter with no data scheme
		// would not match intents that carry data.
		filter.addDataScheme("file");
		mContext.registerReceiver(mReceiverStorage, filter);
	}

	public void stop() {
		mContext.unregisterReceiver(mReceiverStorage);
	}
}
