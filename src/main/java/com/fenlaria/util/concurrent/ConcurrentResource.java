/*
 * Runs callbacks on a resource under a fair ReentrantLock, and lets nested calls on the same
 * thread reuse the object already held, which a ThreadLocal records. With one resource, reads and
 * writes share one object and one lock. With two, reads use the first object and writes the
 * second, each under its own lock, so a read and a write can overlap.
 */
package com.fenlaria.util.concurrent;

import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentResource<T> {

    private final T mReadOnlyResource;
    private final T mReadWriteResource;

    private final ReentrantLock mReadOnlyLock;
    private final ReentrantLock mReadWriteLock;

    private final ThreadLocal<T> mReentrantResource;


    public ConcurrentResource(T resource) {
        this(resource, new ReentrantLock(true));
    }


    public ConcurrentResource(T readResource, T readWriteResource) {
        this(readResource, readWriteResource, new ReentrantLock(true), new ReentrantLock(true));
    }


    private ConcurrentResource(T resource, ReentrantLock lock) {
        this(resource, resource, lock, lock);
    }


    private ConcurrentResource(T readResource, T readWriteResource, ReentrantLock readOnlyLock, ReentrantLock readWriteLock) {
        mReadOnlyResource = readResource;
        mReadWriteResource = readWriteResource;

        mReadOnlyLock = readOnlyLock;
        mReadWriteLock = readWriteLock;

        mReentrantResource = new ThreadLocal<T>();
    }


    public <S> S read(ResourceAccessor<T, S> resourceAccessor) throws Exception {
        T resource = mReentrantResource.get();
        return resource == null ? access(resourceAccessor, mReadOnlyResource, mReadOnlyLock) : resourceAccessor.onAccess(resource);
    }


    /**
     * Nested in a write, or in a read when one object serves both, the held object is passed
     * straight through; nested in a read of a separate read object, it throws.
     */
    public <S> S write(ResourceAccessor<T, S> resourceAccessor) throws IllegalWriteException, Exception {
        T resource = mReentrantResource.get();
        if (resource == null)
            return access(resourceAccessor, mReadWriteResource, mReadWriteLock);

        if (resource != mReadWriteResource)
            throw new IllegalWriteException("Inner write-access is not available within an outer read-access.");

        return resourceAccessor.onAccess(resource);
    }


    /**
     * The inner finally clears the thread's record even when the callback throws, so later calls
     * on this thread lock again.
     */
    private <S> S access(ResourceAccessor<T, S> resourceAccessor, T resource, ReentrantLock lock) throws Exception {
        lock.lock();
        try {
            mReentrantResource.set(resource);
            try {
                return resourceAccessor.onAccess(resource);
            }
            finally {
                mReentrantResource.remove();
            }
        }
        finally {
            lock.unlock();
        }
    }


    public interface ResourceAccessor<T, S> {
        public S onAccess(T resource) throws Exception;
    }
}
