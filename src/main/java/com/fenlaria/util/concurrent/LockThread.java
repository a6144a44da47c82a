/*
 * Runs a Runnable on its own thread and lets stop interrupt it and block until it returns. onStop
 * runs in a finally once the Runnable ends for any reason, marking the thread stopped and
 * unlocking the Lock that stop waits on. If the Runnable ends first, stop sees mIsStopped and
 * returns without waiting.
 */
package com.fenlaria.util.concurrent;

public final class LockThread {

    private final Thread mThread;
    private final Lock mLock;

    private volatile boolean mIsStopped;


    public LockThread(final Runnable runnable, String threadName) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    onStop();
                }
            }
        }, threadName);
        mLock = new Lock();
    }


    public synchronized void start() {
        mIsStopped = false;
        mThread.start();
    }


    public synchronized void stop() {
        if (!mIsStopped) {
            mIsStopped = true;
            mThread.interrupt();
            mLock.lock();
        }
    }


    protected void onStop() {
        mIsStopped = true;
        mLock.unlock();
    }


    public boolean isStopped() {
        return mIsStopped;
    }
}
