package com.bribetra.commons.tracing;

/**
 * Span context handed to the native side for the duration of one call.
 */
public interface TracingScope extends AutoCloseable {
    @Override
    void close();
}
