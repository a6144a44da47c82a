/*
 * Covers the concurrency helpers. SharedResourceExecutor runs read and write tasks on one shared
 * resource, either inline or in the background. MainHandler, HandlerQueue and BlockingThread move
 * work onto loopers. Worker threads here block on work the main looper must run, so the test
 * thread pumps it with Host.runUntil instead of simply joining them.
 */
package com.fenlaria.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.fenlaria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ExecutorsTest {

    @Test
    public void sharedResourceTasksLockReportAndKeepRunning() throws Exception {
        final SharedResourceExecutor<List<String>> executor = new SharedResourceExecutor<>(new ArrayList<String>());
        // A write may read inline; a read may not write.
        assertEquals(Boolean.TRUE, executor.executeWrite(w -> executor.executeRead(r -> r == w)));
        try {
            // Moving from a read to a write inside the read throws IllegalWriteException instead
            // of blocking.
            executor.executeRead(r -> executor.executeWrite(w -> w));
            fail("write inside read");
        } catch (IllegalWriteException expected) {
        }

        // The future carries the task's return value, here the list size after one add.
        assertEquals(Integer.valueOf(1), executor.submitWrite(r -> {
            r.add("x");
            return r.size();
        }).get(5, TimeUnit.SECONDS));
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch failed = new CountDownLatch(1);
        // A read task may throw a checked exception. The listener then sees onStart followed by
        // onFail with that exception.
        executor.submitRead(r -> {
            throw new IOException("bad");
        }, new SharedResourceExecutor.BaseExecutionListener<Object>() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onFail(Exception exception) {
                events.add(exception.getMessage());
                failed.countDown();
            }
        });
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals("[start, bad]", events.toString());

        // A failing periodic task runs again.
        final CountDownLatch runs = new CountDownLatch(3);
        executor.scheduleWriteWithFixedDelay(r -> {
            runs.countDown();
            throw new IllegalStateException("again");
        }, 0, 1, TimeUnit.MILLISECONDS);
        // Three runs are needed, so an exception does not cancel the schedule the way it would in
        // a plain ScheduledExecutorService.
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        executor.shutdownNow();
        // Waits up to 5 seconds for the pool to finish after shutdownNow, without throwing
        // InterruptedException.
        executor.awaitTerminationUninterruptibly(5, TimeUnit.SECONDS);
        assertTrue(executor.isTerminated());
    }

    @Test
    public void mainThreadWorkIsQueuedAndAwaitedFromOtherThreads() throws Exception {
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // Called on the main thread, run executes the task before returning.
        MainHandler.run(() -> ran.add("inline"));
        assertEquals("[inline]", ran.toString());

        final AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            MainHandler.post(() -> ran.add("posted"));
            // The worker blocks until the main thread has handled its queued work, so "posted" is
            // recorded before "waited".
            HandlerQueue.waitForQueuedMain(2);
            ran.add("waited");
            // The lambda runs on the main thread and its value is handed back to the worker, hence
            // "main true".
            result.set(MainHandler.runAndWaitUninterruptibly(() -> "main " + MainHandler.isMainThread()));
        });
        worker.start();
        assertTrue(Host.runUntil(() -> result.get() != null, 5000));
        assertEquals("main true", result.get());
        assertEquals("[inline, posted, waited]", ran.toString());

        final AtomicReference<Looper> looper = new AtomicReference<>();
        // run posts to mHandler, which runs tasks on the thread's own looper. The task calls stop,
        // and the assertion right after start shows start returns only after that.
        BlockingThread thread = new BlockingThread("blocking") {
            @Override
            public void run() {
                mHandler.post(() -> {
                    looper.set(Looper.myLooper());
                    stop();
                });
            }
        };
        thread.start();
        assertTrue(looper.get() != null && looper.get() != Looper.getMainLooper());
    }
}
