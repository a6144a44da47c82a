package com.fenlaria.lang;

public interface IClone {
    Object getClone();
}
