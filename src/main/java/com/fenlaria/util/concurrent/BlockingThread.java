/*
 * Runs subclass code on a new thread that has its own Looper and Handler. start launches the
 * thread and blocks its caller in a Lock until stop quits that Looper and releases the caller.
 * mHandler is assigned on the new thread, so stop needs it set first.
 */
package com.fenlaria.util.concurrent;

import android.os.Handler;
import android.os.Looper;

public abstract class BlockingThread {

    protected Handler mHandler;

    private final Thread mThread;
    private final Lock mLock = new Lock();


    public BlockingThread(String name) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                BlockingThread.this.run();
                Looper.loop();
            }
        }, name);
    }


    public abstract void run();


    public void start() {
        mThread.start();
        mLock.lock();
    }


    public void stop() {
        mHandler.getLooper().quit();
        mLock.unlock();
    }
}
