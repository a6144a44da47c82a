/*
 * Gives an IntentService a ResultReceiver-based way to report results: onHandleIntent, which runs
 * on the service's worker thread, wraps each intent in a Result and passes it to the subclass.
 * Result hands out one reusable bundle per result code and sends it, with the request's extras
 * attached, to the receiver stored under EXTRA_RECEIVER in the intent.
 */
package com.fenlaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link android.app.IntentService IntentService} with result receiver support.
 */
public abstract class ResultService extends IntentService {
	/**
	 * Extra key for {@link android.os.ResultReceiver ResultReceiver}.
	 */
	public static final String EXTRA_RECEIVER = "com.fenlaria.app.ResultService.RECEIVER";
	
	/**
	 * Thread name for the {@link android.app.IntentService IntentService} {@link android.os.Handler Handler}.
	 */
	private static final String THREAD_NAME = "ResultServiceThread";
	
	/**
	 * Key under which each sent bundle carries the extras of the intent that started the request.
	 */
	public static final String RESULT_INTENT = "com.fenlaria.app.ResultService.INTENT";
	
	private static class ResultData {
		private final int mCode;
		private final Bundle mData;
		
		public ResultData(int code) {
			mCode = code;
			mData = new Bundle();
		}
		
		public int getCode() {
			return mCode;
		}
		
		public Bundle getData() {
			return mData;
		}
	}
	
	/**
	 * Wrapper to simplify using the {@link android.os.ResultReceiver ResultReceiver}.
	 */
	protected static class Result {
		private final ResultReceiver mResultReceiver;
		private final Bundle mExtras;
		
		/**
		 * Finds the bundle for a result code; mResultData maps back from a bundle to its code when
		 * send(Bundle) is called.
		 */
		private final SparseArray<ResultData> mBundles;
		private final Map<Bundle, ResultData> mResultData;
		
		public Result(Intent intent) {
			mBundles = new SparseArray<ResultData>();
			mResultData = new HashMap<Bundle, ResultData>();
			
			mResultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
			mExtras = intent.getExtras();
		}
		
		public Bundle getData(int resultCode) {
			return getResultData(resultCode).getData();
		}
		
		public void send(int resultCode) {
			ResultData resultData = getResultData(resultCode);
			sendResultData(resultData);
		}
		
		/**
		 * Only accepts a bundle obtained from getData or getResultData; any other bundle has no
		 * result code to send with and is rejected.
		 */
		public void send(Bundle data) {
			ResultData resultData = mResultData.get(data);
			if (resultData == null) {
				throw new IllegalArgumentException("The given result data is not associated with a result code.");
			}
			sendResultData(resultData);
		}
		
		/**
		 * Creates the entry lazily and registers it in both maps, so repeated calls with the same
		 * code return the same bundle and its earlier contents.
		 */
		private ResultData getResultData(int resultCode) {
			ResultData resultData = mBundles.get(resultCode);
			if (resultData == null) {
				resultData = new ResultData(resultCode);
				mBundles.put(resultCode, resultData);
				mResultData.put(resultData.getData(), resultData);
			}
			return resultData;
		}
		
		private void sendResultData(ResultData resultData) {
			Bundle data = resultData.getData();
			
			// The extras are attached only once per bundle, and after the first send the key
			// stays, so later sends reuse the same entry.
			if (!data.containsKey(RESULT_INTENT)) {
				data.putBundle(RESULT_INTENT, mExtras);
			}
			
			mResultReceiver.send(resultData.getCode(), data);
		}
	}
	
	public ResultService() {
		super(THREAD_NAME);
	}
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		Result result = new Result(intent);
		onHandleIntent(intent, result);
	}
	
	/**
	 * Callback for sub-classes to override.
	 * @param intent The intent which the service was called with.
	 * @param result Object to simplify sending the result.
	 */
	protected abstract void onHandleIntent(Intent intent, Result result);
}
