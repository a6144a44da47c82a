/*
 * Plain JUnit checks of the lock primitives, using real threads. awaitWaiting ensures a release or
 * interrupt happens only after the other thread is actually blocked. That is what makes the
 * hand-off assertions meaningful rather than timing-dependent.
 */
package com.fenlaria.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocksTest {

    /**
     * Polls every millisecond for up to 5 seconds until the thread is in WAITING. The final assert
     * fails if the call under test never blocked.
     */
    private static void awaitWaiting(Thread thread) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertEquals(Thread.State.WAITING, thread.getState());
    }

    @Test
    public void locksHandOffToOneWaiterAndRememberAnEarlyRelease() throws Exception {
        final Lock lock = new Lock();
        // unlock on a fresh Lock returns false because no thread is waiting, and the release is
        // remembered. A second unlock throws, and the next lock returns false without blocking.
        assertFalse(lock.unlock());
        try {
            lock.unlock();
            fail("second unlock");
        } catch (IllegalStateException expected) {
        }
        assertFalse(lock.lock());

        final AtomicBoolean waited = new AtomicBoolean();
        Thread waiter = new Thread(() -> waited.set(lock.lock()));
        waiter.start();
        awaitWaiting(waiter);
        // With a thread blocked in lock, unlock returns true and hands the lock over, and the
        // waiter's lock call returns true.
        assertTrue(lock.unlock());
        waiter.join(5000);
        assertTrue(waited.get());

        final DataLock<String> data = new DataLock<>();
        new Thread(() -> data.setData("ready")).start();
        // getData blocks until the other thread has set the data.
        assertEquals("ready", data.getData());

        Gate gate = new Gate();
        // A released gate lets await return at once; reset closes it again for the next waiter.
        gate.release();
        gate.await();
        gate.reset();
        final Gate next = gate;
        Thread gateWaiter = new Thread(next::awaitUninterruptibly);
        gateWaiter.start();
        awaitWaiting(gateWaiter);
        // Interrupting the waiter before the release must not leave it stuck; once the gate opens
        // the thread has finished.
        gateWaiter.interrupt();
        next.release();
        gateWaiter.join(5000);
        assertFalse(gateWaiter.isAlive());
    }

    @Test
    public void lockThreadStopInterruptsAndWaitsForTheRunnable() {
        final CountDownLatch never = new CountDownLatch(1);
        final AtomicBoolean finished = new AtomicBoolean();
        LockThread thread = new LockThread(() -> {
            try {
                never.await();
            } catch (InterruptedException e) {
                finished.set(true);
            }
        }, "worker");
        thread.start();
        // stop interrupts the runnable and returns only after it has finished, so finished is
        // already true.
        thread.stop();
        assertTrue(finished.get());
        assertTrue(thread.isStopped());
    }

    /**
     * The timeout fails the test instead of hanging if stop waits forever on a runnable that ended
     * by throwing.
     */
    @Test(timeout = 10000)
    public void lockThreadStopsAfterTheRunnableThrows() {
        LockThread thread = new LockThread(() -> {
            throw new IllegalStateException("runnable fails");
        }, "failing");
        thread.start();
        thread.stop();
        assertTrue(thread.isStopped());
    }

    @Test
    public void nestedAccessReusesTheHeldResource() throws Exception {
        final ConcurrentResource<StringBuilder> one = new ConcurrentResource<>(new StringBuilder());
        // With a single resource, a write inside a read runs and appends to the same builder.
        assertEquals("w", one.read(r -> one.write(w -> w.append("w")).toString()));

        final StringBuilder reads = new StringBuilder("r");
        final StringBuilder writes = new StringBuilder("w");
        // With separate read and write objects, a read inside a write gets the write object, while
        // a write inside a read throws. A plain read gets the read object.
        final ConcurrentResource<StringBuilder> two = new ConcurrentResource<>(reads, writes);
        assertSame(writes, two.write(w -> two.read(r -> r)));
        try {
            two.read(r -> two.write(w -> w));
            fail("write inside read");
        } catch (IllegalWriteException expected) {
        }
        assertSame(reads, two.read(r -> r));
    }
}
