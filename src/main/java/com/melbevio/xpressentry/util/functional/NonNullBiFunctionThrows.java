/*
 * Maps two @NonNull arguments to a V and may throw the checked type W.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface NonNullBiFunctionThrows<T, U, V, W extends Throwable> {
    V apply(@NonNull T t, @NonNull U u) throws W;
}
