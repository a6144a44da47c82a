package com.fenlaria.lang;

public interface Accessor<T> extends Getter<T> {
    void set(T value);
}
