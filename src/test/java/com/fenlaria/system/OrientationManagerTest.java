/*
 * Checks that the orientation manager turns accelerometer readings into portrait or landscape
 * reports. The helper tilt synthesizes the gravity vector for a given angle and pushes it to the
 * listeners registered with the shadow sensor manager. The test covers when the sensor listener is
 * attached or detached as the manager is enabled, disabled and given listeners. It also covers how
 * the device's natural orientation changes the result for the same reading.
 */
package com.fenlaria.system;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A fake accelerometer, added to the shadow sensor manager before the manager under test is
     * built so that the manager can find it.
     */
    private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Assigned at the start of the test. tilt sends its readings through it.
     */
    private ShadowSensorManager mSensors;

    // The accelerometer runs only while enabled with a listener; turning the phone sideways and
    // back reports landscape then portrait, and readings near 45 degrees change nothing.
    @Test
    public void tiltingReportsOrientationChanges() {
        mSensors = shadowOf(mApp.getSystemService(SensorManager.class));
        mSensors.addSensor(mAccelerometer);
        OrientationManager manager = new OrientationManager(mApp);
        List<Integer> seen = new ArrayList<>();
        OrientationManager.OnOrientationChangeListener listener = seen::add;

        manager.enable();
        // Enabling alone attaches nothing. The sensor is attached only once a listener is
        // registered as well.
        assertTrue(mSensors.getListeners().isEmpty());
        manager.registerListener(listener);
        assertFalse(mSensors.getListeners().isEmpty());

        // The first reading reports portrait. Of the later readings, only 90 and 180 change the
        // orientation. 50 lies near the 45-degree boundary, and 120 is still nearer 90 than 180,
        // so neither of them reports anything.
        tilt(0);
        tilt(50);
        tilt(90);
        tilt(120);
        tilt(180);
        // Upside down, at 180 degrees, counts as portrait.
        assertEquals(Arrays.asList(ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT), seen);
        assertEquals(ORIENTATION_PORTRAIT, manager.getOrientation());

        // Disabling detaches the sensor even though the listener is still registered.
        manager.disable();
        assertTrue(mSensors.getListeners().isEmpty());
        manager.enable();
        // With the manager enabled again, removing its last listener also detaches the sensor.
        manager.unregisterListener(listener);
        assertTrue(mSensors.getListeners().isEmpty());

        // A device whose natural orientation is landscape reports landscape when held upright.
        RuntimeEnvironment.setQualifiers("land");
        // Together with the "land" qualifier, rotation 0 makes landscape the natural orientation,
        // so an upright reading now maps to landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        OrientationManager tablet = new OrientationManager(mApp);
        // seen is reused from the first manager, so only its last entry is checked. The listener
        // is registered before enabling here, the reverse of the first manager's order.
        tablet.registerListener(seen::add);
        tablet.enable();
        tilt(0);
        assertEquals(ORIENTATION_LANDSCAPE, (int) seen.get(seen.size() - 1));
    }

    // Gravity as the accelerometer reads it when the top of the device points degrees clockwise
    // from straight up.
    private void tilt(int degrees) {
        double rad = Math.toRadians(degrees);
        // x is -9.8·sin and y is 9.8·cos. At 0 degrees gravity lies along +y (0, 9.8). At 90 it
        // lies along -x (-9.8, 0). At 50 it is about (-7.51, 6.30).
        float[] values = {(float) (-9.8 * Math.sin(rad)), (float) (9.8 * Math.cos(rad)), 0f};
        mSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(values).build());
    }
}
