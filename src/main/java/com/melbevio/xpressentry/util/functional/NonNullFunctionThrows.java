/*
 * Maps one @NonNull argument to a U. It may throw V, and it may also throw
 * Common.UnsupportedAlgorithmException whatever V is.
 */
package com.melbevio.xpressentry.util.functional;

import androidx.annotation.NonNull;

import com.melbevio.xpressentry.biometrics.fingerprint.global.Common;

@FunctionalInterface
public interface NonNullFunctionThrows<T, U, V extends Throwable> {
    U apply(@NonNull T t) throws V, Common.UnsupportedAlgorithmException;
}
