/*
 * Adds template extraction to ExtractorMatcherBase. extract translates the shared Algorithm into
 * the implementation's native enum and passes the image to the subclass hook _extract.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.base;

import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Extractor;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.util.functional.Initializer;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class ExtractorBase<NativeAlgorithm extends Enum<NativeAlgorithm>>
        extends ExtractorMatcherBase<NativeAlgorithm>
        implements Extractor {

    public ExtractorBase(@NonNull AlgorithmConverter<NativeAlgorithm> asNative, @NonNull Initializer initializer) throws Throwable {
        super(asNative, initializer);
    }

    /**
     * With a reader, initialization is postponed when the reader is not yet initialized; the
     * reader then runs it later through attach.
     */
    public ExtractorBase(@NonNull AlgorithmConverter<NativeAlgorithm> asNative, @NonNull Initializer initializer, @NonNull ReaderBase reader) throws Throwable {
        super(asNative, initializer, reader);
    }

    @Override
    public final byte @NonNull [] extract(@NonNull Algorithm algorithm, @NonNull Image image) throws UnsupportedAlgorithmException, Throwable {
        // When the converter cannot map the algorithm, asNative throws and _extract is not called.
        return _extract(asNative(algorithm), image);
    }

    protected abstract byte @NonNull [] _extract(@NonNull NativeAlgorithm algorithm, @NonNull Image image) throws Throwable;

}
