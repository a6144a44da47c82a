/*
 * Adds progress reporting on top of ResultService: the service side sends STARTED, any number of
 * PROGRESS and SUB_PROGRESS messages, then COMPLETED or FAILED through the intent's
 * ResultReceiver. On the calling side, invokeService installs a receiver that turns those messages
 * into ProgressListener callbacks and into either a returned value or a thrown ServiceException.
 * ProgressResult asks Result for one bundle per result code and reuses it, so each progress
 * message starts from the values the previous one left. Subclasses implement the boolean
 * onHandleIntent and throw ServiceException to fail; the pass-through listeners let one service
 * forward another service's progress into its own ProgressResult.
 */
package com.fenlaria.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.fenlaria.lang.Pointer;
import com.fenlaria.logger.Logger;
import com.fenlaria.util.concurrent.DataLock;

public abstract class ProgressService extends ResultService {
	public static final int RESULT_STARTED = 1;
	public static final int RESULT_PROGRESS = 2;
	public static final int RESULT_SUB_PROGRESS = 3;
	public static final int RESULT_COMPLETED = 4;
	public static final int RESULT_FAILED = 5;
	public static final int ERROR_NONE = 0;
	public static final int ERROR_UNSPECIFIED = 1;
	
	/**
	 * First error code free for subclasses; TextFetchService, for example, numbers its codes 2 and
	 * 3 from here.
	 */
	protected static final int ERROR_NEXT = 2;
	
	public static final String EXTRA_DATA = "com.fenlaria.app.ProgressService.DATA";
	public static final String EXTRA_ERROR_CODE = "com.fenlaria.app.ProgressService.ERROR_CODE";
	public static final String EXTRA_PROGRESS = "com.fenlaria.app.ProgressService.PROGRESS";
	public static final String EXTRA_TOTAL = "com.fenlaria.app.ProgressService.TOTAL";
	
	private static final int DEFAULT_PROGRESS = 0;
	/**
	 * A total of -1 marks the total as unknown; listeners receive it unchanged.
	 */
	private static final int DEFAULT_TOTAL = -1;
	
	/**
	 * Progress state lives in the bundles that Result keeps per result code, so main and sub
	 * progress are tracked independently and persist between calls.
	 */
	protected static class ProgressResult {
		private static final String TAG = ProgressResult.class.getSimpleName();
		
		private final Result mResult;
		
		public ProgressResult(Result result) {
			mResult = result;
		}
		
		public Bundle getData(int resultCode) {
			return mResult.getData(resultCode);
		}
		
		public void send(int resultCode) {
			mResult.send(resultCode);
		}
		
		public void send(Bundle data) {
			mResult.send(data);
		}
		
		/**
		 * Stores the exception's error code in the FAILED bundle, where invokeService reads it
		 * back to rebuild the exception on the caller's side.
		 */
		public void send(ServiceException exception) {
			Logger.w(TAG, exception);
			
			Bundle data = mResult.getData(RESULT_FAILED);
			data.putInt(EXTRA_ERROR_CODE, exception.errorCode);
			mResult.send(data);
		}
		
		/**
		 * Every main-progress change is followed by a second message that resets sub-progress to 0
		 * with total -1, so listeners see the sub-task restart.
		 */
		public void setProgress(long progress) {
			setProgress(progress, RESULT_PROGRESS);
			resetSubProgress();
		}
		
		public void setProgress(long progress, long total) {
			setProgress(progress, total, null, RESULT_PROGRESS);
			resetSubProgress();
		}
		
		public void setProgress(long progress, Bundle data) {
			setProgress(progress, data, RESULT_PROGRESS);
			resetSubProgress();
		}
		
		public void setProgress(long progress, long total, Bundle data) {
			setProgress(progress, total, data, RESULT_PROGRESS);
			resetSubProgress();
		}
		
		/**
		 * Also sets progress back to 0 and, through the public overload, resets sub-progress.
		 */
		public void setProgressTotal(long total) {
			setProgress(DEFAULT_PROGRESS, total, null);
		}
		
		public void setProgressTotal(long total, Bundle data) {
			setProgress(DEFAULT_PROGRESS, total, data);
		}
		
		/**
		 * Adds to the stored value rather than a local counter: after setProgressTotal(10), two
		 * calls to incrementProgress() send progress 1 and then 2, each followed by a sub-progress
		 * reset.
		 */
		public void incrementProgress(long value) {
			incrementProgress(value, RESULT_PROGRESS);
			resetSubProgress();
		}
		
		public void incrementProgress(long value, Bundle data) {
			incrementProgress(value, data, RESULT_PROGRESS);
			resetSubProgress();
		}
		
		public void incrementProgress() {
			incrementProgress(1);
		}
		
		public void incrementProgress(Bundle data) {
			incrementProgress(1, data);
		}
		
		public void resetProgress() {
			resetProgress(RESULT_PROGRESS);
			resetSubProgress();
		}
		
		/**
		 * Unlike the other main-progress methods, this does not reset sub-progress.
		 */
		public void finishProgress() {
			finishProgress(RESULT_PROGRESS);
		}
		
		public void setSubProgress(long progress) {
			setProgress(progress, RESULT_SUB_PROGRESS);
		}
		
		public void setSubProgress(long progress, long total) {
			setProgress(progress, total, null, RESULT_SUB_PROGRESS);
		}
		
		public void setSubProgress(long progress, Bundle data) {
			setProgress(progress, data, RESULT_SUB_PROGRESS);
		}
		
		public void setSubProgress(long progress, long total, Bundle data) {
			setProgress(progress, total, data, RESULT_SUB_PROGRESS);
		}
		
		public void setSubProgressTotal(long total) {
			setSubProgress(DEFAULT_PROGRESS, total, null);
		}
		
		public void setSubProgressTotal(long total, Bundle data) {
			setSubProgress(DEFAULT_PROGRESS, total, data);
		}
		
		public void incrementSubProgress(long value) {
			incrementProgress(value, RESULT_SUB_PROGRESS);
		}
		
		public void incrementSubProgress(long value, Bundle data) {
			incrementProgress(value, data, RESULT_SUB_PROGRESS);
		}
		
		public void incrementSubProgress() {
			incrementSubProgress(1);
		}
		
		public void incrementSubProgress(Bundle data) {
			incrementSubProgress(1, data);
		}
		
		public void resetSubProgress() {
			resetProgress(RESULT_SUB_PROGRESS);
		}
		
		public void finishSubProgress() {
			finishProgress(RESULT_SUB_PROGRESS);
		}
		
		/**
		 * This overload leaves any EXTRA_DATA from an earlier message in the bundle, while the
		 * overloads that take a Bundle remove it when given null.
		 */
		private void setProgress(long progress, int resultCode) {
			Bundle data = getProgressData(resultCode);
			data.putLong(EXTRA_PROGRESS, progress);
			send(data);
		}
		
		/**
		 * A null data argument clears earlier data so a stale payload is not re-sent with this
		 * message.
		 */
		private void setProgress(long progress, Bundle data, int resultCode) {
			Bundle dst = getProgressData(resultCode);
			dst.putLong(EXTRA_PROGRESS, progress);
			if (data == null) { dst.remove(EXTRA_DATA); }
			else { dst.putBundle(EXTRA_DATA, data); }
			send(dst);
		}
		
		private void setProgress(long progress, long total, Bundle data, int resultCode) {
			Bundle dst = getProgressData(resultCode);
			dst.putLong(EXTRA_PROGRESS, progress);
			dst.putLong(EXTRA_TOTAL, total);
			if (data == null) { dst.remove(EXTRA_DATA); }
			else { dst.putBundle(EXTRA_DATA, data); }
			send(dst);
		}
		
		/**
		 * getLong returns the stored progress, which getProgressData seeds with 0 on first use, so
		 * the sum continues from the last value sent for this code.
		 */
		private void incrementProgress(long value, int resultCode) {
			Bundle data = getProgressData(resultCode);
			long progress = data.getLong(EXTRA_PROGRESS);
			progress += value;
			data.putLong(EXTRA_PROGRESS, progress);
			send(data);
		}
		
		private void incrementProgress(long value, Bundle data, int resultCode) {
			Bundle dst = getProgressData(resultCode);
			long progress = dst.getLong(EXTRA_PROGRESS);
			progress += value;
			dst.putLong(EXTRA_PROGRESS, progress);
			if (data == null) { dst.remove(EXTRA_DATA); }
			else { dst.putBundle(EXTRA_DATA, data); }
			send(dst);
		}
		
		private void resetProgress(int resultCode) {
			setProgress(DEFAULT_PROGRESS, DEFAULT_TOTAL, null, resultCode);
		}
		
		/**
		 * Sets progress to the stored total: with total 10 the message carries progress 10, but if
		 * no total was ever set it carries -1.
		 */
		private void finishProgress(int resultCode) {
			Bundle data = getProgressData(resultCode);
			long total = data.getLong(EXTRA_TOTAL);
			setProgress(total, resultCode);
		}
		
		/**
		 * Seeds progress 0 and total -1 only when the bundle is still empty, which holds until the
		 * first send for this code adds the request extras.
		 */
		private Bundle getProgressData(int resultCode) {
			Bundle data = getData(resultCode);
			if (data.isEmpty()) {
				data.putLong(EXTRA_PROGRESS, DEFAULT_PROGRESS);
				data.putLong(EXTRA_TOTAL, DEFAULT_TOTAL);
			}
			return data;
		}
	}
	
	public interface ProgressListener {
		public void onProgress(long progress, long total, Bundle data);
		public void onSubProgress(long progress, long total, Bundle data);
	}
	
	public abstract static class BaseProgressListener implements ProgressListener {
		@Override
		public void onProgress(long progress, long total, Bundle data) {}
		
		@Override
		public void onSubProgress(long progress, long total, Bundle data) {}
	}
	
	/**
	 * Forwards progress from a nested invokeService call into this service's own ProgressResult.
	 */
	private abstract static class BasePassThroughProgressListener extends BaseProgressListener {
		private final ProgressResult mProgressResult;
		
		public BasePassThroughProgressListener(ProgressResult result) {
			mProgressResult = result;
		}
		
		protected void setProgress(long progress, long total, Bundle data) {
			mProgressResult.setProgress(progress, total, data);
		}
		
		protected void setSubProgress(long progress, long total, Bundle data) {
			mProgressResult.setSubProgress(progress, total, data);
		}
	}
	
	public static class PassThroughProgressListener extends BasePassThroughProgressListener {
		public PassThroughProgressListener(ProgressResult result) {
			super(result);
		}
		
		@Override
		public void onProgress(long progress, long total, Bundle data) {
			setProgress(progress, total, data);
		}
		
		@Override
		public void onSubProgress(long progress, long total, Bundle data) {
			setSubProgress(progress, total, data);
		}
	}
	
	/**
	 * Maps the nested service's main progress onto this service's sub-progress; the nested
	 * service's sub-progress falls through to the no-op in BaseProgressListener.
	 */
	public static class PassThroughSubProgressListener extends BasePassThroughProgressListener {
		public PassThroughSubProgressListener(ProgressResult result) {
			super(result);
		}
		
		@Override
		public void onProgress(long progress, long total, Bundle data) {
			setSubProgress(progress, total, data);
		}
	}
	
	/**
	 * Final so every ProgressService sends STARTED first and ends with COMPLETED or FAILED when
	 * the subclass returns true or throws ServiceException.
	 */
	@Override
	protected final void onHandleIntent(Intent intent, Result result) {
		ProgressResult progressResult = new ProgressResult(result);
		progressResult.send(RESULT_STARTED); // Send start message.
		
		try {
			// When the subclass returns false, no completion message is sent here.
			if (onHandleIntent(intent, progressResult)) {
				progressResult.send(RESULT_COMPLETED); // Send completion message.
			}
		} catch (ServiceException exception) {
			progressResult.send(exception); // Send failure message.
		}
	}
	
	public static void invokeService(Context context, Intent intent)
			throws ServiceException {
		invokeService(context, intent, null, null);
	}
	
	public static Object invokeService(Context context, Intent intent, String extra)
			throws ServiceException {
		return invokeService(context, intent, extra, null);
	}
	
	public static void invokeService(Context context, Intent intent,
			ProgressListener progressListener) throws ServiceException {
		invokeService(context, intent, null, progressListener);
	}
	
	/**
	 * Puts a receiver into the intent, starts the service and decides from the error code the
	 * receiver stores whether to throw; extra names the COMPLETED bundle key whose value is
	 * returned.
	 */
	public static Object invokeService(Context context, Intent intent, String extra,
			final ProgressListener progressListener) throws ServiceException
	{
		/*
		 * Holds the error code once the service has finished.
		 */
		final DataLock<Integer> errorLock = new DataLock<Integer>();
		
		final Pointer<Object> result = new Pointer<Object>();
		
		// Built with a null Handler, so the listener callbacks are not posted to any particular
		// looper.
		intent.putExtra(ResultService.EXTRA_RECEIVER, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				switch (resultCode) {
				case ProgressService.RESULT_STARTED:
					break;
				case ProgressService.RESULT_PROGRESS:
					if (progressListener != null) {
						long progress = data.getLong(ProgressService.EXTRA_PROGRESS);
						// A total of -1 reaches the listener when the service never set one.
						long total = data.getLong(ProgressService.EXTRA_TOTAL);
						Bundle progressData = data.getBundle(ProgressService.EXTRA_DATA);
						progressListener.onProgress(progress, total, progressData);
					}
					break;
				case ProgressService.RESULT_SUB_PROGRESS:
					if (progressListener != null) {
						long progress = data.getLong(ProgressService.EXTRA_PROGRESS);
						long total = data.getLong(ProgressService.EXTRA_TOTAL);
						Bundle progressData = data.getBundle(ProgressService.EXTRA_DATA);
						progressListener.onSubProgress(progress, total, progressData);
					}
					break;
				case ProgressService.RESULT_COMPLETED:
					// Obtain the result.
					if (extra != null) {
						// data.get returns the value untyped; TextFetchService.fetch casts it to
						// String.
						result.set(data.get(extra));
					}
					
					/*
					 * Indicate no error occurred.
					 */
					errorLock.setData(ProgressService.ERROR_NONE);
					break;
				case ProgressService.RESULT_FAILED:
					// Falls back to ERROR_UNSPECIFIED when the FAILED bundle has no error code.
					int errorCode = data.getInt(
							ProgressService.EXTRA_ERROR_CODE,
							ProgressService.ERROR_UNSPECIFIED
					);
					
					/*
					 * Indicate an error occurred.
					 */
					errorLock.setData(errorCode);
					break;
				}
			}
		});
		
		context.startService(intent);
		
		// ERROR_NONE is stored only by the COMPLETED branch; any other code is rethrown here as a
		// ServiceException.
		int errorCode = errorLock.getData();
		if (errorCode != ProgressService.ERROR_NONE) {
			throw new ServiceException(errorCode);
		}
		// Stays null when extra is null or the COMPLETED bundle has no value under that key.
		return result.get();
	}
	
	/**
	 * Callback for sub-classes to override.
	 */
	protected abstract boolean onHandleIntent(Intent intent, ProgressResult result)
			throws ServiceException;
}
