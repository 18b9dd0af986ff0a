/*
 * Consumes three arguments, each marked @NonNull, and returns nothing at all.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface NonNullTriConsumer<T, U, V> {
    void accept(@NonNull T t, @NonNull U u, @NonNull V v);
}
