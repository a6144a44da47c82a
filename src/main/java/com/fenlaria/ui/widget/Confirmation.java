package com.fenlaria.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.fenlaria.R;
import com.fenlaria.lang.Pointer;
import com.fenlaria.util.concurrent.BlockingThread;

/**
 * Static helpers for a yes/no dialog that back cannot close and that ignores the search key.
 */
public class Confirmation {

    //
    // Constants
    //

    private static final String THREAD_NAME = "ConfirmationThread";


    //
    // Member variables
    //

    // Nothing - Confirmation is purely a static class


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
     * Shows a yes/no confirmation dialog. The listener runs when the user chooses "yes".
     *
     * @param activity The parent activity
     * @param messageId The ID of the resource string to display
     * @param onClickListener The method to run when the user chooses "yes"
     * @return The dialog
     */
    public static AlertDialog show(Activity activity, int messageId, OnClickListener onClickListener) {
        return Confirmation.show(activity, activity.getString(messageId), onClickListener);
    }

    /**
     * Shows a yes/no confirmation dialog. The listener runs when the user chooses "yes".
     *
     * @param activity The parent activity
     * @param message The message to display
     * @param onClickListener The method to run when the user chooses "yes"
     * @return The dialog
     */
    public static AlertDialog show(final Activity activity, final String message, final OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // Only yes runs the listener. No has no handler and just closes the dialog.
        builder.setPositiveButton(R.string.confirmation_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick();
            }
        } );
        builder.setNegativeButton(R.string.confirmation_button_no, null);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH); // Eat the search key so it doesn't dismiss the window when pressed
            }
        } );
        // Back does not close the dialog, so the user must pick yes or no.
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();
        alert.setOwnerActivity(activity);
        alert.show();
        return alert;
    }

    /**
     * Shows a yes/no confirmation dialog on a blocking thread. The calling thread waits until
     * the dialog is dismissed, like a confirmation box on the web.
     *
     * @param activity The parent activity
     * @param messageId The ID of the resource string to display
     * @return The user's choice
     */
    public static boolean showSynchronous(Activity activity, int messageId) {
        return Confirmation.showSynchronous(activity, activity.getString(messageId));
    }

    /**
     * Shows a yes/no confirmation dialog on a blocking thread. The calling thread waits until
     * the dialog is dismissed, like a confirmation box on the web.
     *
     * @param activity The parent activity
     * @param message The message to display
     * @return The user's choice
     */
    public static boolean showSynchronous(final Activity activity, final String message) {
        // Set by the yes or no handler. This method returns the value it holds.
        final Pointer<Boolean> result = new Pointer<Boolean>();
        new BlockingThread(THREAD_NAME) {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.confirmation_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.set(true);
                    }
                } );
                builder.setNegativeButton(R.string.confirmation_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.set(false);
                    }
                } );
                builder.setCancelable(false);
                final AlertDialog alert = builder.create();
                // Either button dismisses the dialog after its click handler runs. So the answer
                // is already stored when stop ends the blocking thread.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stop();
                    }
                } );
                alert.setOwnerActivity(activity);
                alert.show();
            }
        }.start();
        return result.get();
    }

}
