/*
 * Maps two arguments marked @NonNull to a result of type V.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface NonNullBiFunction<T, U, V> {
    V apply(@NonNull T t, @NonNull U u);
}
