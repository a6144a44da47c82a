package com.fenlaria.lang;

/**
 * Holds one value that is set on one thread and read on another.
 */
public class Pointer<T> {

    private volatile T mValue;


    public T get() {
        return mValue;
    }


    public void set(T value) {
        mValue = value;
    }
}
