package com.fenlaria.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.fenlaria.R;
import com.fenlaria.util.concurrent.BlockingThread;

/**
 * Static helpers for a single-button message dialog that back cannot close and that ignores the
 * search key.
 */
public class Notification {

    //
    // Constants
    //

    private static final String THREAD_NAME = "NotificationThread";


    //
    // Member variables
    //

    // Nothing - Notification is purely a static class


    //
    // Interfaces
    //

    public interface OnClickListener {
        public void onClick();
    }


    //
    // Public methods
    //

    /**
     * A pretty popup window.
     *
     * @param activity The activity to show the window on
     * @param messageId The ID of the resource string to display
     * @return The popup
     */
    public static AlertDialog show(Activity activity, int messageId) {
        return show(activity, activity.getString(messageId), null);
    }

    /**
     * A pretty popup window.
     *
     * @param activity The activity to show the window on
     * @param messageId The ID of the resource string to display
     * @param onClickListener The method to run when the user clicks "ok"
     * @return The popup
     */
    public static AlertDialog show(Activity activity, int messageId, OnClickListener onClickListener) {
        return Notification.show(activity, activity.getString(messageId), onClickListener);
    }

    /**
     * A pretty popup window.
     *
     * @param activity The activity to show the window on
     * @param message The message to display
     * @return The popup
     */
    public static AlertDialog show(Activity activity, String message) {
        return show(activity, message, null);
    }

    /**
     * A pretty popup window.
     *
     * @param activity The activity to show the window on
     * @param message The message to display
     * @param onClickListener The method to run when the user clicks "ok"
     * @return The popup
     */
    public static AlertDialog show(Activity activity, final String message, final OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // With no listener, the ok button just closes the dialog.
        DialogInterface.OnClickListener listener =
                (onClickListener == null ? null : new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onClickListener.onClick();
                            }
                        });
        builder.setPositiveButton(R.string.notification_button_ok, listener);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH); // Eat the search key so it doesn't dismiss the window when pressed
            }
        } );
        // Back does not close the dialog. Only ok does.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(activity);
        alert.show();
        return alert;
    }

    /**
     * A pretty popup window that blocks the thread that called this method from continuing until
     * the user clicks "Ok".
     *
     * @param activity The activity to show the window on
     * @param messageId The ID of the resource string to display
     */
    public static void showSynchronous(Activity activity, int messageId) {
        Notification.showSynchronous(activity, activity.getString(messageId));
    }

    /**
     * A pretty popup window that blocks the thread that called this method from continuing until
     * the user clicks "Ok".
     *
     * @param activity The activity to show the window on
     * @param message The message to display
     */
    public static void showSynchronous(final Activity activity, final String message) {
        new BlockingThread(THREAD_NAME) {
            @Override
            public void run() {
                // Reuses the plain show, so the dialog has an ok button with no listener, and back
                // does not close it.
                final AlertDialog alert = Notification.show(activity, message);
                // stop runs when the dialog closes, which only ok can do, so the blocking thread
                // ends on ok.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stop();
                    }
                } );
            }
        }.start();
    }

}
