/*
 * Runs code on the Android main thread through a Handler bound to the main Looper. post always
 * queues. run executes inline when already on the main thread and otherwise queues without
 * waiting. The runAndWait variants also block until the main thread has run the callback and
 * return its result, and Runnables are wrapped as callbacks returning null so both forms share one
 * path.
 */
package com.fenlaria.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.fenlaria.lang.Pointer;

public final class MainHandler {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());


    private MainHandler() {
        // Suppress default constructor.
    }


    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }


    public static void run(Runnable runnable) {
        if (isMainThread())
            runnable.run();
        else
            post(runnable);
    }


    public static void runAndWait(Runnable runnable) throws InterruptedException {
        Callback<Void> callback = runnableToCallback(runnable);
        runAndWait(callback);
    }


    public static void runAndWaitUninterruptibly(Runnable runnable) {
        Callback<Void> callback = runnableToCallback(runnable);
        runAndWaitUninterruptibly(callback);
    }


    private static Callback<Void> runnableToCallback(final Runnable runnable) {
        return new Callback<Void>() {
            @Override
            public Void invoke() {
                runnable.run();
                return null;
            }
        };
    }


    /**
     * Invokes directly on the main thread, since waiting there on its own queue would never
     * finish. An interrupt throws InterruptedException, while the posted callback may still run
     * later.
     */
    public static <T> T runAndWait(Callback<T> callback) throws InterruptedException {
        if (isMainThread())
            return callback.invoke();

        GatePointer<T> gatePointer = post(callback);
        gatePointer.gate.await();
        return gatePointer.pointer.get();
    }


    public static <T> T runAndWaitUninterruptibly(Callback<T> callback) {
        if (isMainThread())
            return callback.invoke();

        GatePointer<T> gatePointer = post(callback);
        gatePointer.gate.awaitUninterruptibly();
        return gatePointer.pointer.get();
    }


    /**
     * The posted runnable stores the result before releasing the gate, and the latch's
     * release-await ordering makes that stored value visible to the waiting thread.
     */
    private static <T> GatePointer<T> post(final Callback<T> callback) {
        final Gate gate = new Gate();
        final Pointer<T> pointer = new Pointer<T>();

        post(new Runnable() {
            @Override
            public void run() {
                T result = callback.invoke();
                pointer.set(result);
                gate.release();
            }
        });

        return new GatePointer<T>(gate, pointer);
    }


    /**
     * Threads without a Looper get null here, which never equals the main Looper.
     */
    public static boolean isMainThread() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = MAIN_HANDLER.getLooper();
        return myLooper == mainLooper;
    }


    private static class GatePointer<T> {

        public final Gate gate;
        public final Pointer<T> pointer;


        public GatePointer(Gate gate, Pointer<T> pointer) {
            this.gate = gate;
            this.pointer = pointer;
        }
    }


    public interface Callback<T> {
        T invoke();
    }
}
