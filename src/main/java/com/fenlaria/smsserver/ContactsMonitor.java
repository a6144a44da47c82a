/*
 * Watches the contacts provider and merges bursts of change notifications into one delayed call to
 * the running MainService's handleUpdatedContacts. Each change cancels the pending update and
 * posts it again, so the update runs 6000 ms after the last change. The mMonitoring flag keeps
 * repeated start calls from registering twice. Both Handlers use the Looper of the thread that
 * builds this object, so construction needs a thread with a Looper.
 */
package com.fenlaria.smsserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

public class ContactsMonitor extends ContentObserver {

	private final static String TAG = "ContactsMonitor";
	private final static int DELAY_TO_UPDATE_MS = 6000;

	private Context mContext = null;
	private Handler mContactsUpdater = null;
	private Runnable mRunnableUpdater = null;
	private boolean mMonitoring = false;
	private boolean mSelfChange = false; // shortens the delay before the next update
	
	public ContactsMonitor(Context context) {
		super(new Handler());
		mContext = context;
		mContactsUpdater = new Handler();
		mRunnableUpdater = new Runnable() {
			public void run() {
				updateContacts();
			}
		};
	}
	
	//method to start listening for contact changes
	void startMonitoring() {
		if (!mMonitoring) {
			ContentResolver contentResolver = mContext.getContentResolver();
			contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
			mMonitoring = true;
		}
	}

	//method to stop listening for contact changes
	void stopMonitoring() {
		// Pending updates are cancelled even when not monitoring, so no update runs after
		// stopping.
		mContactsUpdater.removeCallbacks(mRunnableUpdater);
		if (mMonitoring) {
			mMonitoring = false;
			ContentResolver contentResolver = mContext.getContentResolver();
			contentResolver.unregisterContentObserver(this);
		}
	}

	@Override
	public void onChange(boolean bSelfChange) {
		super.onChange(bSelfChange);
		onContactsChange();
	}
	
	public void setSelfChange(boolean set) {
		mSelfChange = set;
	}
	
	/**
	 * Not immediate: it still waits the normal or self-change delay.
	 */
	public void updateNow() {
		onContactsChange();
	}
	
	public void updateContacts() {
		MainService service = MainService.getInstance();
		// With no running service the update is dropped.
		if(service != null) { 
			service.handleUpdatedContacts();
		}
	}
	
	private void onContactsChange() {
		int msDelay = DELAY_TO_UPDATE_MS;
		
		// The flag covers only the next change. For example, setSelfChange(true) then two changes
		// gives a 500 ms wait, then 6000 ms.
		if (mSelfChange) {
			mSelfChange = false;
			msDelay = 500;
		}
		
		mContactsUpdater.removeCallbacks(mRunnableUpdater);
		mContactsUpdater.postDelayed(mRunnableUpdater, msDelay);
	}
}
