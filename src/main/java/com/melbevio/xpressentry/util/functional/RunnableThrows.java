/*
 * Like Runnable, except that run may throw the checked exception type T.
 */
package com.melbevio.xpressentry.util.functional;

@FunctionalInterface
public interface RunnableThrows<T extends Throwable> {
    void run() throws T;
}
