/*
 * Blocks the calling thread until a handler has worked through the messages already queued on it,
 * repeated as many rounds as the depth asks.
 */
package com.fenlaria.util.concurrent;

import android.os.Handler;
import android.os.Looper;

public final class HandlerQueue {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());


    private HandlerQueue() {
        // Suppress default constructor.
    }


    public static void waitForQueuedMain() {
        waitForQueued(MAIN_HANDLER);
    }


    public static void waitForQueuedMain(int depth) {
        waitForQueued(MAIN_HANDLER, depth);
    }


    public static void waitForQueued(Handler handler) {
        waitForQueued(handler, 1);
    }


    /**
     * Called from the handler's own thread with a positive depth, the gate would block the thread
     * that must run the posted runnables.
     */
    public static void waitForQueued(final Handler handler, final int depth) {
        final Gate gate = new Gate();
        waitForQueuedAux(handler, gate, depth);
        gate.awaitUninterruptibly();
    }


    /**
     * Depth 2 posts one runnable, which posts a second that releases the gate; depth 0 or below
     * releases at once without posting.
     */
    static void waitForQueuedAux(final Handler handler, final Gate gate, final int depth) {
        if (depth <= 0) {
            gate.release();
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    waitForQueuedAux(handler, gate, depth - 1);
                }
            });
        }
    }
}
