/*
 * Shared core for extractors and matchers. It records which shared Algorithm values a converter
 * can map to a native enum, and runs an injected Initializer through Base's initialize. It can
 * also tie that initialization to a ReaderBase. Without a reader, initialization happens in the
 * constructor. With one, it happens now only if the reader is already initialized, and the object
 * is attached so the reader's own initialization runs it later. asNative is the translation point
 * subclasses use.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.base;

import com.melbevio.xpressentry.biometrics.fingerprint.SupportsAlgorithms;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Common;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.util.functional.Initializer;
import com.melbevio.xpressentry.util.functional.NonNullFunctionThrows;

import org.checkerframework.checker.nullness.qual.NonNull;

import java.util.Arrays;

public class ExtractorMatcherBase<NativeAlgorithm extends Enum<NativeAlgorithm>>
        extends Base
        implements SupportsAlgorithms {

    private final AlgorithmConverter<NativeAlgorithm> asNative;
    private final Initializer initializer;
    protected final ReaderBase reader;
    protected final Algorithm[] algorithms;
    public ExtractorMatcherBase(@NonNull AlgorithmConverter<NativeAlgorithm> asNative, @NonNull Initializer initializer) throws Throwable {
        super();
        // keep only the algorithms the converter can map to a native one
        this.algorithms = Arrays
                .stream(Algorithm.values())
                .filter(algorithm -> {
                    // Only these two exception types mark an algorithm as unsupported; anything
                    // else the converter throws escapes the constructor.
                    try {
                        asNative.apply(algorithm);
                        return true;
                    } catch (UnsupportedAlgorithmException | Common.UnsupportedAlgorithmException ex) {
                        return false;
                    }
                })
                .toArray(Algorithm[]::new);
        this.asNative = asNative;
        this.initializer = initializer;

        this.reader = null;

        initialize();
    }

    public ExtractorMatcherBase(@NonNull AlgorithmConverter<NativeAlgorithm> asNative, @NonNull Initializer initializer, @NonNull ReaderBase reader) throws Throwable {
        super();
        this.algorithms = Arrays
                .stream(Algorithm.values())
                .filter(algorithm -> {
                    try {
                        asNative.apply(algorithm);
                        return true;
                    } catch (UnsupportedAlgorithmException | Common.UnsupportedAlgorithmException ex) {
                        return false;
                    }
                })
                .toArray(Algorithm[]::new);
        this.asNative = asNative;
        this.initializer = initializer;

        this.reader = reader;

        // initialize runs here only when the reader is ready; otherwise the reader's _initialize
        // calls it later, through the attach below.
        if (reader.isInitialized()) {
            initialize();
        }
        reader.attach(this);
    }

    @Override
    protected boolean _initialize() throws Throwable {
        // The Initializer's boolean becomes the initialized flag, so returning false lets a later
        // call retry.
        return initializer.initialize();
    }

    @Override
    public final Algorithm @NonNull [] getSupportedAlgorithms() {
        // Returns a copy so callers cannot change the cached array.
        return algorithms.clone();
    }

    protected final NativeAlgorithm asNative(Algorithm algorithm) throws UnsupportedAlgorithmException, Common.UnsupportedAlgorithmException {
        return asNative.apply(algorithm);
    }

    public interface AlgorithmConverter<NativeAlgorithm extends Enum<NativeAlgorithm>>
            extends NonNullFunctionThrows<Algorithm, NativeAlgorithm, UnsupportedAlgorithmException> { }

}
