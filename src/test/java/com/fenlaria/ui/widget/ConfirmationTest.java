/*
 * Checks the blocking yes/no dialog. Because showSynchronous holds its caller, the call runs on a
 * separate thread inside a FutureTask. The test thread waits for the dialog to show, clicks a
 * button and then takes the boolean the call returned.
 */
package com.fenlaria.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenlaria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest {

    // showSynchronous holds its caller until a button closes the dialog, then returns the choice.
    @Test
    public void synchronousConfirmationReturnsTheChoice() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertTrue(answer(activity, DialogInterface.BUTTON_POSITIVE));
        assertFalse(answer(activity, DialogInterface.BUTTON_NEGATIVE));
    }

    private static boolean answer(Activity activity, int button) throws Exception {
        // Clears the previous round's dialog, so the wait below sees only this round's.
        ShadowDialog.reset();
        FutureTask<Boolean> task = new FutureTask<>(() -> Confirmation.showSynchronous(activity, "Sure?"));
        new Thread(task).start();
        // Keeps the test thread serving the UI until the dialog asked for by the worker is up, for
        // at most 5000 ms.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        // Proves the call is still blocked while the dialog is open.
        assertFalse(task.isDone());
        dialog.getButton(button).performClick();
        // Waits up to 5 seconds for the choice. A call still blocked after that throws and fails
        // the test.
        return task.get(5, TimeUnit.SECONDS);
    }
}
