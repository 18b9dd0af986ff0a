/*
 * Consumes one @NonNull value and may throw the checked exception type U.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface NonNullConsumerThrows<T, U extends Throwable> {
    void accept(@NonNull T t) throws U;
}
