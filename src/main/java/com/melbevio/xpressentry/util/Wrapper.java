/*
 * Holds a single public, mutable value that anyone with the reference can read or replace.
 */
package com.melbevio.xpressentry.util;

public class Wrapper<T> {
    public T value;
    public Wrapper(T value) {
        this.value = value;
    }
}
