package com.fenlaria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Semaphore;

/**
 * The root activity must be the entry point for launching
 * the app and will check for duplicate root activities. If a root activity
 * already exists the new one closes itself.
 * <p>
 * Note: This class assumes that there is only one class that is considered
 * the root and this app will <b>not</b> be sharing processes.
 */
public abstract class RootActivity extends Activity {
	private static final String EXTRA_RESTART = "com.fenlaria.app.RootActivity.RESTART";
	
	/**
	 * The single live root instance for this process, or null.
	 */
	private static RootActivity sRootActivity;
	/**
	 * One permit, so only one exit or restart is in flight. It is released in onNewIntent once the
	 * request arrives.
	 */
	private static final Semaphore sExitSemaphore = new Semaphore(1, true);
	
	/**
	 * A second root instance finishes itself instead of replacing the first.
	 */
	private void open() {
		if (sRootActivity == null) {
			synchronized (this) {
				sRootActivity = this;
			}
			onOpen();
		} else {
			finish();
		}
	}
	
	private void close() {
		// Runs from both onPause and onDestroy. Clearing sRootActivity makes the second call a
		// no-op, so onClose runs once.
		if (this == sRootActivity) {
			onClose();
			synchronized (this) {
				sRootActivity = null;
			}
		}
	}
	
	private void restart() {
		Handler handler = new Handler();
		// Posting runs onClose and onOpen after onNewIntent returns rather than inside it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onClose();
				onOpen();
			}
		});
	}
	
	protected void onOpen() {}
	protected void onClose() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		open();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		/*
		 * When an intent is sent while the process is running and
		 * it is considered explicit, it means this app sent the
		 * intent.
		 */
		boolean isExplicit = intent.hasExtra(EXTRA_RESTART);
		// Launcher intents lack EXTRA_RESTART and are ignored here.
		if (isExplicit) {
			/*
			 * Restart or shut down the activity.
			 */
			boolean isRestart = intent.getBooleanExtra(EXTRA_RESTART, false);
			if (isRestart) {
				restart();
			} else {
				// finish leads to onPause and then close, which calls onClose.
				finish();
			}
			
			/*
			 * Allow the next exit or restart request.
			 */
			sExitSemaphore.release();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (isFinishing()) {
			close();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		close();
	}
	
	public static void exitApp() {
		exitApp(false);
	}
	
	/**
	 * Restarts by calling onClose and onOpen on the root activity.
	 */
	public static void restartApp() {
		exitApp(true);
	}
	
	/**
	 * With no root activity, nothing happens and no permit is taken. While a request is pending,
	 * further calls are dropped.
	 */
	private static void exitApp(boolean restart) {
		RootActivity rootActivity = sRootActivity;
		if (rootActivity != null) {
			/*
			 * Only allow one call to succeed.
			 */
			if (sExitSemaphore.tryAcquire()) {
				Intent intent = new Intent(rootActivity, rootActivity.getClass());
				intent.putExtra(EXTRA_RESTART, restart);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
						|
						// These make it so it doesn't create a new instance,
						// instead it passes the intent to the root activity.
						Intent.FLAG_ACTIVITY_CLEAR_TOP
						|
						Intent.FLAG_ACTIVITY_SINGLE_TOP
				);
				rootActivity.startActivity(intent);
			}
		}
	}
	
	public static void launch(Context context) {
		Intent intent = getLaunchIntent(context);
		context.startActivity(intent);
	}
	
	private static Intent getLaunchIntent(Context context) {
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		// Returns null if the package has no launcher activity, and startActivity then fails.
		return manager.getLaunchIntentForPackage(packageName);
	}
	
	public static boolean isOpen() {
		return sRootActivity != null;
	}
	
	public static RootActivity getRootActivity() {
		return sRootActivity;
	}
}
