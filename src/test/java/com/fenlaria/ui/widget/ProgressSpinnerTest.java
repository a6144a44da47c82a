/*
 * Checks the progress spinner. The work runs on another thread while a "Please wait…" dialog
 * shows. The test gates the work with a latch, records the thread it runs on and the result passed
 * to finish, and checks that finish runs on the UI thread only after the dialog is gone.
 */
package com.fenlaria.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.fenlaria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProgressSpinnerTest {

    // The work runs off the UI thread behind a wait spinner; its result reaches finish on the UI
    // thread once the spinner is gone.
    @Test
    public void workRunsBehindSpinnerAndFinishesOnUiThread() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Holds the work until the test has checked the spinner and the pending state.
        CountDownLatch go = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<String> finished = new AtomicReference<>();
        ProgressSpinner.show(activity, new ProgressSpinner.OnSpinner<String>() {
            @Override
            public String run() {
                worker.set(Thread.currentThread());
                try {
                    // On a 5-second timeout the result is "timed out", so a stalled run ends
                    // without "done".
                    return go.await(5, TimeUnit.SECONDS) ? "done" : "timed out";
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void finish(String result) {
                // Fails unless finish is called on the main looper's thread.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                // The spinner must already be closed when finish runs.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                finished.set(result);
            }
        });
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertEquals("Please wait…", shadowOf((ProgressDialog) spinner).getMessage());
        // Serves the UI until the work has started, for at most 5000 ms.
        assertTrue(Host.runUntil(() -> worker.get() != null, 5000));
        // The work must not run on the UI thread.
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        // One round of UI work while the work is still gated. finish must not have run yet.
        Host.step();
        assertNull(finished.get());
        go.countDown();
        // Releasing the latch lets run return "done", which then reaches finish on the UI thread.
        assertTrue(Host.runUntil(() -> finished.get() != null, 5000));
        assertEquals("done", finished.get());
    }
}
