package com.fenlaria.smsserver;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Telephony;

import com.fenlaria.mms.MmsConfig;

/**
 * Polls for changes through MainService only when this app is not the SMS app.
 */
public class MmsMonitor {
	private interface OnMmsContentChangeListener {
		void onContentChanged();
	}
	
	
	private final static String TAG = "MmsMonitor";
	private final static int DELAY_TO_UPDATE_MS = 6000;
	private final static int CHANGES_THRESHOLD = 100;
	
	private Context mContext = null;
	private Handler mMmsUpdater = null;
	private Runnable mRunnableUpdater = null;
	private ContentObserver mmsObserver = null;
	private int mChangesSinceUpdate;
	

	public MmsMonitor(Context context) {
		mContext = context;
		mMmsUpdater = new Handler();
		mRunnableUpdater = new Runnable() {
			public void run() {
				updateMms();
			}
		};
		
		mmsObserver = new MmsObserver(context, new Handler(), new OnMmsContentChangeListener() {
			@Override
			public void onContentChanged() {
				onMmsChange();
			}
		});
	}
	
	//method to start listening for MMS changes
	public void startMmsMonitoring() {
		// An update is scheduled at start to catch changes made while no observer was registered.
		mChangesSinceUpdate = 0;
		// Check for an MMS change having been missed.
		mMmsUpdater.postDelayed(mRunnableUpdater, DELAY_TO_UPDATE_MS);
		mContext.getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI,
				true, mmsObserver);
	}

	//method to stop listening for MMS changes
	public void stopMmsMonitoring() {
		mMmsUpdater.removeCallbacks(mRunnableUpdater);
		mContext.getContentResolver().unregisterContentObserver(mmsObserver);
	}
	
	public void updateNow() {
		// Force an immediate update.
		mChangesSinceUpdate = CHANGES_THRESHOLD + 1;
		onMmsChange();
	}
	
	private void onMmsChange() {
		// onChange() might fire twice or more for a single
		// insertion, so delay updating.
		mMmsUpdater.removeCallbacks(mRunnableUpdater);
		// Throttle the number of table scans.
		if (mChangesSinceUpdate++ > CHANGES_THRESHOLD) {
			mChangesSinceUpdate = 0;
			mMmsUpdater.post(mRunnableUpdater);
		} else {
			mMmsUpdater.postDelayed(mRunnableUpdater, DELAY_TO_UPDATE_MS);
		}
	}
	
	private void updateMms() {
		// The counter resets on every run, whether delayed or immediate.
		mChangesSinceUpdate = 0;
		// As in ContactsMonitor, a change handled after the service has gone is skipped.
		MainService service = MainService.getInstance();
		if (!MmsConfig.isSmsEnabled(mContext) && service != null) {
			service.checkForChanges();
		}
	}
	
	private static class MmsObserver extends ContentObserver {
		private final Context mContext;
		private final OnMmsContentChangeListener mListener;
		
		public MmsObserver(Context context, Handler mmshandle, OnMmsContentChangeListener listener) {
			super(mmshandle);
			mContext = context;
			mListener = listener;
		}
		
		@Override
		public void onChange(boolean bSelfChange) {
			super.onChange(bSelfChange);
			
			// Changes are ignored while this app is the SMS app.
			if (!MmsConfig.isSmsEnabled(mContext)) {
				mListener.onContentChanged();
			}
		}

	}
}
