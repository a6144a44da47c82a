/*
 * Starts a target intent for result through a small in-between activity and hands the target's
 * result code and data intent back to a listener through a ResultReceiver. The receiver and the
 * target intent travel as extras of the intent that starts ResultActivity; onCreate launches the
 * target once and onActivityResult sends the outcome back and finishes.
 */
package com.fenlaria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * An Activity which returns the result of a start activity for result request.
 */
public class ResultActivity extends Activity {
	/**
	 * Key under which the activity to launch for result is carried.
	 */
	private static final String EXTRA_TARGET_INTENT = "com.fenlaria.app.ResultActivity.TARGET_INTENT";
	
	private static final String EXTRA_RESULT_RECEIVER = "com.fenlaria.app.ResultActivity.RESULT_RECEIVER";
	private static final String EXTRA_RESULT_INTENT = "com.fenlaria.app.ResultActivity.INTENT";
	
	/**
	 * Only requests made with this code are reported to the receiver.
	 */
	private static final int REQUEST_CODE_TARGET = 1;
	
	public interface OnActivityResultListener {
		public void onActivityResult(int resultCode, Intent targetResultIntent);
	}
	
	public static void start(Activity activity, Intent targetIntent,
		OnActivityResultListener listener, Handler handler)
	{
		Intent intent = getBaseIntent(activity, targetIntent, listener, handler);
		
		activity.startActivity(intent);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a non-Activity
	 * context; setFlags replaces any flags on the intent.
	 */
	public static void start(Context context, Intent targetIntent,
		final OnActivityResultListener listener, Handler handler)
	{
		Intent intent = getBaseIntent(context, targetIntent, listener, handler);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private static Intent getBaseIntent(Context context, Intent targetIntent,
		final OnActivityResultListener listener, Handler handler)
	{
		Intent intent = new Intent(context, ResultActivity.class);
		
		intent.putExtra(EXTRA_TARGET_INTENT, targetIntent);
		// The listener runs on the given handler's thread when that handler is not null;
		// targetResultIntent is null when the target returned no data.
		intent.putExtra(EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Intent targetResultIntent = resultData.getParcelable(EXTRA_RESULT_INTENT);
				
				listener.onActivityResult(resultCode, targetResultIntent);
			}
		});
		
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated trampoline waits for the target it already started.
		if (savedInstanceState != null)
			return;
		
		// Only reached on first creation, so the target is launched once per request.
		Intent targetIntent = getIntent().getParcelableExtra(EXTRA_TARGET_INTENT);
		startActivityForResult(targetIntent, REQUEST_CODE_TARGET);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TARGET:
			ResultReceiver resultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
			
			Bundle resultData = new Bundle();
			// The result intent is wrapped in a bundle because ResultReceiver.send carries only a
			// code and a Bundle.
			resultData.putParcelable(EXTRA_RESULT_INTENT, data);
			
			resultReceiver.send(resultCode, resultData);
			// The in-between activity exists only for this one request, so it finishes as soon as
			// the result is delivered.
			finish();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
