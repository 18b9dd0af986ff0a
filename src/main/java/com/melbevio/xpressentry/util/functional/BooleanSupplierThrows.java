/*
 * Supplies a boolean and may throw the checked exception type T.
 */
package com.melbevio.xpressentry.util.functional;

@FunctionalInterface
public interface BooleanSupplierThrows<T extends Throwable> {
    boolean get() throws T;
}
