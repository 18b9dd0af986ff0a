/*
 * Consumes two @NonNull arguments; the annotations are lint hints, not runtime checks.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface NonNullBiConsumer<T, U> {
    void accept(@NonNull T t, @NonNull U u);
}
