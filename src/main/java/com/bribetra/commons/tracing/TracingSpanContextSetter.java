package com.bribetra.commons.tracing;

/**
 * Hands the JSON form of a span context to the native side; null clears it.
 */
public interface TracingSpanContextSetter {
    void set(byte[] spanContextJson) throws Exception;
}
