package com.fenlaria.logger;

import android.util.Log;

/**
 * Writes the library's warnings and errors to the Android log.
 */
public final class Logger {

    private Logger() {
    }


    public static void w(String tag, String message) {
        Log.w(tag, message);
    }


    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }


    public static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }


    public static void e(String tag, String message) {
        Log.e(tag, message);
    }


    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
