/*
 * A one-shot signal between two threads: lock blocks until a matching unlock, and an unlock that
 * comes first is remembered in mBroken, so the next lock returns at once.
 */
package com.fenlaria.util.concurrent;

public class Lock {

    private final Object mLock;
    private boolean mLocked;
    private boolean mBroken;


    public Lock() {
        mLock = new Object();
        mLocked = false;
        mBroken = false;
    }


    /**
     * Returns true after waiting for an unlock, or false without waiting when one was already
     * recorded; interrupts are ignored, and a second waiter throws.
     */
    public boolean lock() {
        boolean result = false;

        synchronized(mLock) {
            if (mLocked)
                throw new IllegalStateException("Already locked.");

            if (mBroken)
                mBroken = false; //reset the broken flag
            else {
                mLocked = true;
                while (mLocked) {
                    try {
                        mLock.wait();
                    }
                    catch (InterruptedException exception) {
                    }
                }
                result = true;
            }
        }

        return result;
    }


    /**
     * Returns true when it wakes a waiter and false when it only records the signal; two unlocks
     * without a lock between them throw.
     */
    public boolean unlock() {
        boolean result = false;

        synchronized(mLock) {
            if (mBroken)
                throw new IllegalStateException("Lock already broken.");

            if (!mLocked)
                mBroken = true; //the flag stays up until lock is called again.
            else {
                mLocked = false;
                mLock.notify();
                result = true;
            }
        }

        return result;
    }


    /**
     * Waits at least the given time despite early wakeups: 1500 ms gives wait(1500, 0), and a
     * wakeup after 400 ms recomputes to wait(1100, 0).
     */
    public static void forceWait(long timeInMillis) {
        long nanoStart = System.nanoTime();
        long nanoWait = timeInMillis * 1000000L;
        long nanoElapsed;
        Object lock = new Object();
        while ((nanoElapsed = (System.nanoTime() - nanoStart)) < nanoWait) {
            synchronized(lock) {
                long nanoRemaining = nanoWait - nanoElapsed;
                long millisWait = nanoRemaining / 1000000L;
                int nanosWait = (int) (nanoRemaining % 1000000L);
                try {
                    lock.wait(millisWait, nanosWait);
                }
                catch (InterruptedException exception) {
                }
            }
        }
    }
}
