/*
 * Checks that ExternalStorageWatcher reports the primary external storage as mounted/writable
 * pairs. It reports once from update, then from media broadcasts whose data URI is the primary
 * storage directory.
 */
package com.fenlaria.util.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalStorageWatcherTest {

    @Test
    public void reportsMountChangesOfThePrimaryStorageOnly() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        ExternalStorageWatcher watcher = new ExternalStorageWatcher(app,
                (mounted, writable) -> events.add(mounted + "/" + writable));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage gives true/false, reported by update without any broadcast.
        watcher.update();
        watcher.start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Uri primary = Uri.fromFile(Environment.getExternalStorageDirectory());
        // The unmount for /other is ignored, so only the primary unmount adds false/false.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File("/other"))));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, primary));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted read-write storage gives true/true; stop follows, so nothing after it is
        // recorded.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, primary));
        shadowOf(Looper.getMainLooper()).idle();
        watcher.stop();

        assertEquals("[true/false, false/false, true/true]", events.toString());
    }
}
