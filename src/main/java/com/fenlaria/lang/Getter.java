package com.fenlaria.lang;

public interface Getter<T> {
    T get();
}
