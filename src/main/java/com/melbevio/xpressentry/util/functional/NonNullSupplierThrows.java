/*
 * Supplies a value of type T and may throw the checked exception U.
 */
package com.melbevio.xpressentry.util.functional;

@FunctionalInterface
public interface NonNullSupplierThrows<T, U extends Throwable> {
    T get() throws U;
}
