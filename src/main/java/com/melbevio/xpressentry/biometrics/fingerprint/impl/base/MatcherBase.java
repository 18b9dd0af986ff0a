/*
 * Matches a probe template against candidates that each carry an algorithm and a template, and
 * returns the accepted candidates as an array of the caller's type. matches keeps only candidates
 * of the requested algorithm. For one-to-one it scores each one with the subclass's _match;
 * otherwise it hands the whole search to _matchesOneToN. Results arrive in a Matches holder. An
 * ordered holder is returned as is. Otherwise its candidate-score pairs are pruned by filterScores
 * for the security level and sorted with the injected score comparator.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.base;

import com.melbevio.xpressentry.biometrics.fingerprint.Biometrics;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasAlgorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasTemplate;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.util.functional.Initializer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.IntFunction;
import java.util.stream.Stream;

public abstract class MatcherBase<NativeAlgorithm extends Enum<NativeAlgorithm>>
        extends ExtractorMatcherBase<NativeAlgorithm>
        implements Matcher {

    private final Comparator<? super Integer> scoreComparator;

    public MatcherBase(ExtractorMatcherBase.@NonNull AlgorithmConverter<NativeAlgorithm> asNative, @NonNull Initializer initializer, @NonNull Comparator<? super Integer> scoreComparator) throws Throwable {
        super(asNative, initializer);
        this.scoreComparator = scoreComparator;
    }

    public MatcherBase(ExtractorMatcherBase.@NonNull AlgorithmConverter<NativeAlgorithm> asNative, @NonNull Initializer initializer, @NonNull Comparator<? super Integer> scoreComparator, @NonNull ReaderBase reader) throws Throwable {
        super(asNative, initializer, reader);
        this.scoreComparator = scoreComparator;
    }

    @Override
    public <T extends HasAlgorithm & HasTemplate> T @NonNull [] matches(@NonNull MatchType matchType, @NonNull Algorithm algorithm, byte @NonNull [] template, @NonNull Stream<T> ts, @NonNull Class<T> tClass) throws UnsupportedAlgorithmException, Throwable {
        final NativeAlgorithm nativeAlgorithm = asNative(algorithm);
        final int securityLevel = Biometrics.getSecurityLevel();
        final Matches<T> ordersOrUnorderedMatches;
        // Generic arrays cannot be created directly, so the array is built reflectively from
        // tClass; the returned array is then typed as T[] at run time.
        final IntFunction<T[]> tArrayFactory = count -> (T[]) Array.newInstance(tClass, count);
        // Candidates are compared with the requested shared algorithm, so a candidate stored under
        // another algorithm is never scored on either path.
        final Stream<T> filteredTs = ts.filter(t -> t.getAlgorithm() == algorithm);
        if (matchType == MatchType.ONE_TO_ONE) {
            final T[] filteredTsArray = filteredTs.toArray(tArrayFactory);
            final TAndScore<T>[] tAndScores = new TAndScore[filteredTsArray.length];
            {
                // Starting at -1 with a pre-increment visits indices 0 to length-1. Each
                // candidate's template is cloned before the subclass sees it.
                for (int i = -1; ++i < tAndScores.length; ) {
                    T t;
                    tAndScores[i] = new TAndScore<>(t = filteredTsArray[i], _match(nativeAlgorithm, securityLevel, t.cloneTemplate(), template));
                }
            }
            ordersOrUnorderedMatches = Matches.fromUnordered(tAndScores);
        } else {
            ordersOrUnorderedMatches = _matchesOneToN(nativeAlgorithm, securityLevel, template, filteredTs, tArrayFactory);
        }
        // An ordered result from _matchesOneToN skips filterScores and sorting, so any threshold
        // must already have been applied by the subclass.
        if (ordersOrUnorderedMatches.isOrdered) {
            return ordersOrUnorderedMatches.tArray;
        } else {
            // The sort is stable on this sequential stream, so equal scores keep candidate order;
            // with a reversed comparator, scores 40, 90, 70 come out as 90, 70, 40.
            return filterScores(securityLevel, Arrays.stream(ordersOrUnorderedMatches.tasArray))
                    .sequential()
                    .sorted(Comparator.comparing(tanscore -> tanscore.score, scoreComparator))
                    .map(tandscore -> tandscore.t)
                    .toArray(tArrayFactory);
        }
    }

    protected abstract int _match(@NonNull NativeAlgorithm algorithm, int securityLevel, byte @NonNull [] template0, byte @NonNull [] template1) throws Throwable;

    protected abstract <T extends HasTemplate> @NonNull Matches<T> _matchesOneToN(@NonNull NativeAlgorithm algorithm, int securityLevel, byte @NonNull [] template, @NonNull Stream<T> ts, @NonNull IntFunction<T[]> tArrayFactory) throws Throwable;

    protected abstract <T> @NonNull Stream<TAndScore<T>> filterScores(int securityLevel, @NonNull Stream<TAndScore<T>> stream);

    public static final class TAndScore<T> {

        @NonNull
        public final T t;
        public final int score;

        public TAndScore(@NonNull T t, int score) {
            this.t = t;
            this.score = score;
        }
    }

    /**
     * Exactly one of the two arrays is non-null, depending on which factory built the holder;
     * isOrdered tells matches which one to read.
     */
    public static final class Matches<T> {

        private Matches(boolean isOrdered, @Nullable T[] ts, @Nullable TAndScore<T>[] tans) {
            this.isOrdered = isOrdered;
            this.tArray = ts;
            this.tasArray = tans;
        }

        public static <T> @NonNull Matches<T> fromOrdered(@NonNull T @NonNull [] ts) {
            return new Matches<>(true, ts, null);
        }

        public static <T> @NonNull Matches<T> fromUnordered(@NonNull TAndScore<T> @NonNull [] tans) {
            return new Matches<>(false, null, tans);
        }

        private final boolean isOrdered;
        @Nullable
        private final T[] tArray;
        @Nullable
        private final TAndScore<T>[] tasArray;

    }

}
