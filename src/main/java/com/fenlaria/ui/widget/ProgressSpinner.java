package com.fenlaria.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.fenlaria.R;

/**
 * Runs work on a background thread behind a modal spinner, then delivers the result on the UI
 * thread.
 */
public final class ProgressSpinner {

    //
    // Interfaces
    //

    /**
     * A listener that runs on two different threads
     *
     * @param <T> The type of the returned value
     */
    public interface OnSpinner<T> {
        /**
         * This runs on a background thread separate from the UI thread
         *
         * @return A value to be passed into the {@link #finish(Object)} method
         */
        public T run();

        /**
         * This runs on the UI thread after the progress dialog has been dismissed. So you can use
         * some of the UI's operations here.
         *
         * @param result The value passed in from the {@link #run()} method
         */
        public void finish(T result);
    }


    //
    // Constants
    //

    private static final String THREAD_NAME = "ProgressSpinnerThread";


    //
    // Constructor
    //

    private ProgressSpinner() {} // This is a static class


    //
    // Public methods
    //

    /**
     * Make a spinner style progress dialog appear on the screen without interfering with the
     * current thread. The work runs on a different thread, and its result is handed back on the
     * UI thread.
     *
     * @param message The ID of the message to show on the spinner
     */
    public static <T> void show(final Activity activity, int message, final OnSpinner<T> onSpinner) {
        show(activity, activity.getResources().getString(message), onSpinner);
    }

    /**
     * Make a spinner style progress dialog appear on the screen without interfering with the
     * current thread. The work runs on a different thread, and its result is handed back on the
     * UI thread.
     *
     * @param message The message to show on the spinner
     */
    public static <T> void show(final Activity activity, String message, final OnSpinner<T> onSpinner) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage(message);
        // Neither back nor the search key closes the spinner. Only the worker closes it, once run
        // returns.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH); // Eat the search key so it doesn't dismiss the window when pressed
            }
        } );
        progressDialog.show();

        // The work runs off the calling thread. If run throws, this thread ends with the dialog
        // still showing, and finish is never called.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Run this function on another thread
                final T result = onSpinner.run();

                // Then close the progress dialog
                progressDialog.dismiss();

                // Run stuff that finishes the spinner off
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finish runs on the UI thread, and only after dismiss has been requested
                        // for the spinner.
                        onSpinner.finish(result);
                    }
                } );
            }
        }, THREAD_NAME);
        // Returns right after starting the worker. The caller does not wait for run or finish.
        thread.start();
    }

    /**
     * Make a spinner style progress dialog with the default wait message appear on the screen
     * without interfering with the current thread.
     */
    public static <T> void show(Activity activity, OnSpinner<T> onSpinner) {
        ProgressSpinner.show(activity, R.string.spinner_message_wait, onSpinner);
    }

}
