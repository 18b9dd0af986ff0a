package com.bribetra.commons;

/**
 * A constant that stands for an integer value of the native library.
 */
public interface IHasNativeValue {
    int getNativeValue();
}
