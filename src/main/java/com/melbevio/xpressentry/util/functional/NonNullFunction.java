/*
 * Maps one argument marked @NonNull to a result of type U.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface NonNullFunction<T, U> {
    U apply(@NonNull T t);
}
