/*
 * Checks the blocking message dialog. The call runs on a separate thread in a FutureTask, the test
 * waits for the dialog to show, checks its text, its OK button and that it cannot be cancelled,
 * and then clicks OK to release the caller.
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

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    // showSynchronous holds its caller until ok closes the message; back does not close it.
    @Test
    public void synchronousNotificationWaitsForOk() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The null result lets the void call serve as the task's work.
        FutureTask<Void> task = new FutureTask<>(() -> Notification.showSynchronous(activity, "Saved"), null);
        new Thread(task).start();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Not cancelable, so back leaves the dialog open, and only OK releases the caller.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(task.isDone());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Throws if the caller is still blocked after 5 seconds, which fails the test.
        task.get(5, TimeUnit.SECONDS);
    }
}
