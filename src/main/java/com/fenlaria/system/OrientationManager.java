/*
 * Turns raw sensor angles into a portrait or landscape value and notifies registered listeners
 * when the device crosses into the other 90-degree band. The sensor runs only while the manager is
 * enabled and at least one listener is registered, so enable, disable and the register calls each
 * check both conditions. Band indexes map to Configuration orientations through a table built once
 * in the constructor from the display rotation and configuration at that moment.
 */
package com.fenlaria.system;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

public class OrientationManager extends OrientationEventListener {
	
	public interface OnOrientationChangeListener {
		public abstract void onOrientationChanged(int newOrientation);
	}
	
	// Maximum variation around the thresholds for accidental changes
	private static final int THRESHOLD_VARIATION = 15;
	
	private boolean mIsEnabled;
	private final SparseIntArray mNaturalOrientation;
	private final ArrayList<OnOrientationChangeListener> mListeners;
	/**
	 * Stays -1 until the first accepted reading, so the first reading past the threshold always
	 * notifies.
	 */
	private int mLastAngleIndex;


	public OrientationManager(Context context) {

		super(context, SensorManager.SENSOR_DELAY_UI);
		mNaturalOrientation = getNaturalOrientation(context);
		mListeners = new ArrayList<OnOrientationChangeListener>();
		mLastAngleIndex = -1;
	}

	public void enable()
	{
		if(!mIsEnabled)
		{
			mIsEnabled = true;
			if(!mListeners.isEmpty())
				super.enable();
		}
	}

	public void disable()
	{
		if(mIsEnabled)
		{
			mIsEnabled = false;
			if(!mListeners.isEmpty())
				super.disable();
		}
	}

	public void registerListener(OnOrientationChangeListener orientationChangeListener)
	{
		if (mIsEnabled && mListeners.isEmpty())
			super.enable();

		mListeners.add(orientationChangeListener);
	}

	public void unregisterListener(OnOrientationChangeListener orientationChangeListener)
	{
		mListeners.remove(orientationChangeListener);
		if (mIsEnabled && mListeners.isEmpty())
			super.disable();
	}

	public void onOrientationChanged(int orientation) {
		if (orientation != ORIENTATION_UNKNOWN) {
			// Shifting by 45 puts band boundaries at 45, 135, 225 and 315 degrees; index 0 covers
			// angles near 0 and 180, index 1 near 90 and 270. Example: 100 gives 145, variation
			// 55, index 1; 50 gives 95, variation 5, which is ignored.
			int orientationTemp = (orientation + 45) % 360;
			int variation = orientationTemp % 90;
			int angleIndex = (orientationTemp / 90) % 2;
			// Only change orientation when sensor returns a different value as
			// in portrait and in landscape, orientation would alternate
			// repeatedly if the value is near the threshold.
			if (angleIndex != mLastAngleIndex &&
					variation > THRESHOLD_VARIATION) {

				mLastAngleIndex = angleIndex;
				int rotation = getOrientation();

				for(OnOrientationChangeListener orientationChangeListener : mListeners)
					orientationChangeListener.onOrientationChanged(rotation);
			}
		}
	}

	public int getOrientation() {
		// Before any accepted reading the key is -1, which the table lacks, so SparseIntArray
		// returns 0.
		return mNaturalOrientation.get(mLastAngleIndex);
	}
	
	@SuppressWarnings("deprecation")
	private static SparseIntArray getNaturalOrientation(Context context) {
		
		int primaryOrientation, secondaryOrientation;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Configuration configuration = context.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		
		// At rotation 0 or 180 the display's current angle band is index 0, otherwise index 1; the
		// current configuration orientation is stored for that band and the opposite one for the
		// other.
		switch(rotation)
		{
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            primaryOrientation = 0;
            secondaryOrientation = 1;
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
        	primaryOrientation = 1;
        	secondaryOrientation = 0;
            break;
        default:
            throw new IllegalArgumentException("Invalid rotation");
		}

        SparseIntArray naturalOrientation = new SparseIntArray(2);
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			naturalOrientation.append(primaryOrientation, Configuration.ORIENTATION_LANDSCAPE);
			naturalOrientation.append(secondaryOrientation, Configuration.ORIENTATION_PORTRAIT);
		} else 
		{
			naturalOrientation.append(primaryOrientation, Configuration.ORIENTATION_PORTRAIT);
			naturalOrientation.append(secondaryOrientation, Configuration.ORIENTATION_LANDSCAPE);
		}
		
		return naturalOrientation;
	}

}
