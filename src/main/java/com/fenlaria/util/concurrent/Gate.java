/*
 * Wraps a one-count CountDownLatch: waiters block until release, and reset swaps in a fresh closed
 * latch for the next round.
 */
package com.fenlaria.util.concurrent;

import java.util.concurrent.CountDownLatch;

public final class Gate {

    private CountDownLatch mCountDownLatch;


    public Gate() {
        reset();
    }


    public void reset() {
        mCountDownLatch = new CountDownLatch(1);
    }


    public void await() throws InterruptedException {
        mCountDownLatch.await();
    }


    /**
     * Retries the wait after each interrupt and does not restore the thread's interrupt flag.
     */
    public void awaitUninterruptibly() {
        for (;;) {
            try {
                mCountDownLatch.await();
                break;
            }
            catch (InterruptedException e) {
            }
        }
    }


    public void release() {
        mCountDownLatch.countDown();
    }
}
