/*
 * Hands one value from a setting thread to a getting thread: getData blocks until setData has
 * stored it, in either call order.
 */
package com.fenlaria.util.concurrent;

public class DataLock<T> {

    private final Lock mLock;
    private T mData;


    public DataLock() {
        mLock = new Lock();
    }


    public void setData(T data) {
        mData = data;
        mLock.unlock();
    }


    public T getData() {
        mLock.lock();
        return mData;
    }
}
