/*
 * Runs tasks against one shared resource under a fair read-write lock, either on the calling
 * thread or on a scheduled executor. Every path builds a Callable in newTaskWithLock that takes
 * the read or write lock, marks the current thread as inside a task, notifies the optional
 * listener, runs the task and releases everything in finally blocks. That per-thread mark lets a
 * task call executeRead or executeWrite on the same thread without locking again, except a write
 * inside a read, which is refused. Submit and schedule methods hand the Callable to the executor,
 * periodic ones wrap it in a Runnable that logs failures, and the lifecycle and await methods
 * delegate to the executor.
 */
package com.fenlaria.util.concurrent;

import com.fenlaria.logger.Logger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

public class SharedResourceExecutor<T> {

	private static final String TAG = SharedResourceExecutor.class.getSimpleName();
	
	
    /**
     * Callbacks around one run of a task: onStart before it, then onComplete with its result or
     * onFail with the thrown exception, all on the thread running the task while its lock is held.
     */
    public interface ExecutionListener<S> {

        void onStart();

        void onComplete(S value);

        void onFail(Exception exception);
    }
    
    
    /**
     * Work done on the shared resource; the returned S becomes the result of the execute call or
     * Future, and a thrown exception reaches the caller or Future after the listener's onFail.
     */
    public interface Task<T,S> {
    	S onExecute(T resource) throws Exception;
    }
    
    
    /**
     * No-op listener, so callers override only the callbacks they need.
     */
    public static class BaseExecutionListener<S> implements ExecutionListener<S> {

		@Override
		public void onStart() { }

		@Override
		public void onComplete(S value) { }

		@Override
		public void onFail(Exception exception) { }
    }
    
    
    /**
     * Common type for the read and write locks, letting execute compare which one a thread holds
     * by identity.
     */
    private interface TaskLock {
    	public void lock();
    	public void unlock();
    }
    
    
    private static class TaskReadLock implements TaskLock{
    	private final ReadLock mReadLock;
    	
    	public TaskReadLock(ReadLock readLock) {
    		mReadLock = readLock;
    	}
    	
    	@Override
		public void lock() {
    		mReadLock.lock();
    	}
    	
    	@Override
		public void unlock() {
    		mReadLock.unlock();
    	}
    }
    
    
    private static class TaskWriteLock implements TaskLock{
    	private final WriteLock mWriteLock;
    	
    	public TaskWriteLock(WriteLock writeLock) {
    		mWriteLock = writeLock;
    	}
    	@Override
		public void lock() {
    		mWriteLock.lock();
    	}
    	
    	@Override
		public void unlock() {
    		mWriteLock.unlock();
    	}
    }
    
    
    private final ScheduledExecutorService mExecutorService;
    private final TaskLock mWriteLock;
    private final TaskLock mReadLock;
    /**
     * Lock the current thread holds while running a task; null when the thread is not inside a
     * task, which is how execute detects nesting.
     */
    private final ThreadLocal<TaskLock> mReentrantTaskLock;
    private final T mResource;
    
    
    /**
     * The default executor has a single thread, so submitted tasks run one at a time whether they
     * read or write.
     */
    public SharedResourceExecutor(T resource) {
        this(resource, Executors.newSingleThreadScheduledExecutor());
    }
    
    
    public SharedResourceExecutor(T resource, ThreadFactory threadFactory) {
        this(resource, Executors.newSingleThreadScheduledExecutor(threadFactory));
    }
    
    
    /**
     * With corePoolSize threads, several submitted read tasks can run at once while a write still
     * excludes all others.
     */
    public SharedResourceExecutor(T resource, int corePoolSize) {
        this(resource, Executors.newScheduledThreadPool(corePoolSize));
    }
    
    
    public SharedResourceExecutor(T resource, int corePoolSize, ThreadFactory threadFactory) {
        this(resource, Executors.newScheduledThreadPool(corePoolSize, threadFactory));
    }
    
    
    private SharedResourceExecutor(T resource, ScheduledExecutorService executorService) {
    	this.mResource = resource;
    	this.mExecutorService = executorService;
    	mReentrantTaskLock = new ThreadLocal<TaskLock>();
    	// Fair mode hands the lock out roughly in arrival order, so a steady stream of readers
    	// cannot starve a waiting writer.
    	ReentrantReadWriteLock rrwLock = new ReentrantReadWriteLock(true);
    	mReadLock = new TaskReadLock(rrwLock.readLock());
    	mWriteLock = new TaskWriteLock(rrwLock.writeLock());
    }
    
    
    /**
     * Returns only once the executor has terminated, so shutdown or shutdownNow must be called
     * first; interruptions are swallowed.
     */
    public void awaitTerminationUninterruptibly() {

        // Interruptions are ignored; keep waiting until the executor has terminated.
        while (!mExecutorService.isTerminated()) {
        	try {
        		mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        	} catch (InterruptedException e) { }
        }
    }
    
    
    public void awaitTerminationUninterruptibly(long timeout, TimeUnit timeUnit) {

        // Example: 2 SECONDS gives 2,000,000,000 ns; if interrupted after 0.5 s, the loop waits
        // again with 1,500,000,000 ns left.
        long timeoutNanos = TimeUnit.NANOSECONDS.convert(timeout, timeUnit);
        final long startTime = System.nanoTime();

        long expiredNanos = 0;
        while(!mExecutorService.isTerminated() && expiredNanos < timeoutNanos) {

        	long remainingNanos = timeoutNanos - expiredNanos;

            try {
                mExecutorService.awaitTermination(remainingNanos, TimeUnit.NANOSECONDS);
                // A normal return means the executor terminated or the remaining time ran out, so
                // no further wait is needed.
                break;
            } catch (InterruptedException e) {
                // Interrupted: wait again for whatever time is left.
                expiredNanos = System.nanoTime() - startTime;
            }
        }
    }
    
    
    /**
     * Same as the uninterruptible wait, but an InterruptedException reaches the caller.
     */
    public void awaitTermination() throws InterruptedException {
        while(!mExecutorService.isTerminated()) {
            mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
    }
    
    
    /**
     * A single wait that returns on termination or timeout without saying which.
     */
    public void awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
    	mExecutorService.awaitTermination(timeout, timeUnit);
    }
    
    
    public boolean isShutdown() {
    	return mExecutorService.isShutdown();
    }
    
    
    public boolean isTerminated() {
    	return mExecutorService.isTerminated();
    }
    
    
    public void shutdown() {
    	mExecutorService.shutdown();
    }
    
    
    public List<Runnable> shutdownNow() {
    	return mExecutorService.shutdownNow();
    }
    
    
    protected final T getResource() {
    	return mResource;
    }
    
    
	/**
	 * Runs the task on the calling thread under the shared read lock and returns its result; other
	 * readers may run at the same time.
	 */
	public <S> S executeRead(Task<T,S> task) throws Exception {
    	return execute(task, mReadLock);
    }
    
    
	/**
	 * Runs on the calling thread under the exclusive write lock; throws IllegalWriteException when
	 * called from inside a read task on the same thread.
	 */
	public <S> S executeWrite(Task<T,S> task) throws IllegalWriteException, Exception {
    	return execute(task, mWriteLock);
    }
    
    
    private <S> S execute(Task<T,S> task, TaskLock taskLock) 
    		throws IllegalWriteException, Exception {
    	
    	// Non-null only when this thread is already running a task of this executor.
    	TaskLock heldTaskLock = mReentrantTaskLock.get();
    	
    	if(heldTaskLock != null) {
    		
    		// A thread holding the read lock would block forever waiting for the write lock, so
    		// this case is rejected instead.
    		if(heldTaskLock == mReadLock && taskLock == mWriteLock) {
    			throw new IllegalWriteException("Read lock cannot be upgraded to a write lock.");
    		} else {
    			// Read inside read, or anything inside write: the outer lock already covers the
    			// task, so it runs directly with no locking and no listener.
    			return task.onExecute(mResource);
    		}
    	} else {
    		// Top-level call: the task is wrapped with locking and run synchronously on this
    		// thread.
    		Callable<S> callable = newTaskWithLock(task, taskLock, null);
    		return callable.call();
    	}
    }
    
    
    /**
     * Queues the task under the read lock; the Future yields its result or the exception it threw.
     */
    public <S> Future<S> submitRead(Task<T,S> task) {
    	return submit(task, mReadLock, null);
    }
    
    
    public <S> Future<S> submitWrite(Task<T,S> task) {
    	return submit(task, mWriteLock, null);
    }
    
    
    /**
     * The Future is dropped here, so the result or failure reaches the caller only through the
     * listener.
     */
    public <S> void submitRead(Task<T,S> task, ExecutionListener<S> executionListener) {
    	submit(task, mReadLock, executionListener);
    }
    
    
    public <S> void submitWrite(Task<T,S> task, ExecutionListener<S> executionListener) {
    	submit(task, mWriteLock, executionListener);
    }
    
    
    private <S> Future<S> submit(Task<T,S> task, TaskLock taskLock, ExecutionListener<S> executionListener) {
    	Callable<S> callable = newTaskWithLock(task, taskLock, executionListener);
    	return mExecutorService.submit(callable);
    }
    
    
    /**
     * Runs the task once, after the delay, under the read lock.
     */
    public <S> ScheduledFuture<S> scheduleRead(Task<T,S> task, long delay, TimeUnit unit) {
    	return schedule(task, mReadLock, delay, unit, null);
    }
    
    
    public <S> ScheduledFuture<S> scheduleWrite(Task<T,S> task, long delay, TimeUnit unit) {
    	return schedule(task, mWriteLock, delay, unit, null);
    }
    
    
    public <S> void scheduleRead(Task<T,S> task, long delay, TimeUnit unit, ExecutionListener<S> executionListener) {
    	schedule(task, mReadLock, delay, unit, executionListener);
    }
    
    
    public <S> void scheduleWrite(Task<T,S> task, long delay, TimeUnit unit, ExecutionListener<S> executionListener) {
    	schedule(task, mWriteLock, delay, unit, executionListener);
    }
    
    
    private <S> ScheduledFuture<S> schedule(Task<T,S> task, TaskLock taskLock, long delay, TimeUnit unit, ExecutionListener<S> executionListener) {
    	Callable<S> callable = newTaskWithLock(task, taskLock, executionListener);
    	return mExecutorService.schedule(callable, delay, unit);
    }
    
    
    /**
     * The returned future carries no task result; a failing run is logged and later runs still
     * happen.
     */
    public <S> ScheduledFuture<?> scheduleReadAtFixedRate(Task<T, S> task, long initialDelay, long period, TimeUnit unit) {
    	return scheduleAtFixedRate(task, mReadLock, initialDelay, period, unit, null);
    }
    
    
    public <S> ScheduledFuture<?> scheduleWriteAtFixedRate(Task<T, S> task, long initialDelay, long period, TimeUnit unit) {
    	return scheduleAtFixedRate(task, mWriteLock, initialDelay, period, unit, null);
    }
    
    
    public <S> void scheduleReadAtFixedRate(Task<T, S> task, long initialDelay, long period, TimeUnit unit, ExecutionListener<S> executionListener) {
    	scheduleAtFixedRate(task, mReadLock, initialDelay, period, unit, executionListener);
    }
    
    
    public <S> void scheduleWriteAtFixedRate(Task<T, S> task, long initialDelay, long period, TimeUnit unit, ExecutionListener<S> executionListener) {
    	scheduleAtFixedRate(task, mWriteLock, initialDelay, period, unit, executionListener);
    }
    
    
    private <S> ScheduledFuture<?> scheduleAtFixedRate(Task<T, S> task, TaskLock taskLock, long initialDelay, long period, TimeUnit unit, ExecutionListener<S> executionListener) {
    	// The same locking Callable serves every run, taking and releasing the lock once per run.
    	Runnable runnable = newPeriodicTaskWithLock(task, taskLock, executionListener);
    	
    	return mExecutorService.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }
    
    
    public <S> ScheduledFuture<?> scheduleReadWithFixedDelay(Task<T, S> task, long initialDelay, long delay, TimeUnit unit) {
    	return scheduleWithFixedDelay(task, mReadLock, initialDelay, delay, unit, null);
    }
    
    
    public <S> ScheduledFuture<?> scheduleWriteWithFixedDelay(Task<T, S> task, long initialDelay, long delay, TimeUnit unit) {
    	return scheduleWithFixedDelay(task, mWriteLock, initialDelay, delay, unit, null);
    }
    
    
    public <S> void scheduleReadWithFixedDelay(Task<T, S> task, long initialDelay, long delay, TimeUnit unit, ExecutionListener<S> executionListener) {
    	scheduleWithFixedDelay(task, mReadLock, initialDelay, delay, unit, executionListener);
    }
    
    
    public <S> void scheduleWriteWithFixedDelay(Task<T, S> task, long initialDelay, long delay, TimeUnit unit, ExecutionListener<S> executionListener) {
    	scheduleWithFixedDelay(task, mWriteLock, initialDelay, delay, unit, executionListener);
    }
    
    
    private <S> ScheduledFuture<?> scheduleWithFixedDelay(Task<T, S> task, TaskLock taskLock, long initialDelay, long delay, TimeUnit unit, ExecutionListener<S> executionListener) {
    	Runnable runnable = newPeriodicTaskWithLock(task, taskLock, executionListener);

    	return mExecutorService.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }
    
    
    private <S> Callable<S> newTaskWithLock(final Task<T,S> task, 
    					                    final TaskLock taskLock, 
    					                    final ExecutionListener<S> executionListener) {
    	
    	final T resource = mResource;
    	final ThreadLocal<TaskLock> reentrantTaskLock = mReentrantTaskLock;
    	
    	return new Callable<S>() {

			@Override
			public S call() throws Exception {
				S result;

				// The lock is taken before the try, so unlock runs only after a successful lock.
				taskLock.lock();
				try {
					// Marks this thread as inside a task so nested execute calls skip relocking.
					reentrantTaskLock.set(taskLock);

					try {
						
						if(executionListener != null) {
							executionListener.onStart();
						}
						
						result = task.onExecute(resource);
						
						if(executionListener != null) {
							executionListener.onComplete(result);
						}
					} catch(Exception e) {
						
						// Exceptions from onStart or onComplete are caught here too, so onFail can
						// follow onComplete; the exception is rethrown after notification.
						if(executionListener != null) {
							executionListener.onFail(e);
						}
						
						throw e;
					} finally {
						// Cleared before unlocking so a pooled executor thread does not carry the
						// mark into its next task.
						reentrantTaskLock.remove();
					}
				} finally {
					taskLock.unlock();
				}

				return result;
			}  		
    	};
    }
    
    
    private <S> Runnable newPeriodicTaskWithLock(final Task<T,S> task, 
    											 final TaskLock taskLock, 
    											 final ExecutionListener<S> executionListener) {
    	
    	final Callable<S> callable = newTaskWithLock(task, taskLock, executionListener);
    	
    	return new Runnable() {
			@Override
			public void run() {
				try {
					// A ScheduledExecutorService stops a periodic task after any run throws, so
					// exceptions are caught and logged here to keep the schedule going.
					callable.call();
				} catch (Exception e) {
					Logger.w(TAG, "Exception during periodic task.", e);
				}
			}
		};
    }
}
