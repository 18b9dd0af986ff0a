/*
 * A setup step that reports success as a boolean and may throw anything.
 */
package com.melbevio.xpressentry.util.functional;

@FunctionalInterface
public interface Initializer {
    boolean initialize() throws Throwable;
}
