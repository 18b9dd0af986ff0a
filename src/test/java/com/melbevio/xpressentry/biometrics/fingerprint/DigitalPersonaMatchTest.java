/*
 * Runs the U.are.U bundle's extractor and matcher on synthetic 64 by 64 images at 500 dpi, each
 * built from a seed, under every Matcher.MatchType. A probe from seed 3 must return only the
 * stored seed-3 print among the candidates, and a probe from seed 11 must return none.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Fingerprint;
import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Stream;

/**
 * The extract and match every device uses (FingerprintBundle: DigitalPersona, ANSI 378).
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalPersonaMatchTest {

    private static byte[] finger(int seed) {
        byte[] raw = new byte[64 * 64];
        // Each pixel is its column times the seed plus its row times 7, wrapped into a byte. For
        // example, i = 65 is column 1 and row 1, so seed 3 gives 3 + 7 = 10.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) ((i % 64) * seed + (i / 64) * 7);
        return raw;
    }

    private static byte[] extract(byte[] raw) throws Throwable {
        FingerprintBundle fp = FingerprintBundle.U_ARE_U;
        return fp.getExtractorType().getExtractor().extract(fp.getAlgorithm(), new Image(64, 64, 500, raw));
    }

    @Test
    public void sameFingerMatchesAndAnotherDoesNot() throws Throwable {
        FingerprintBundle fp = FingerprintBundle.U_ARE_U;
        Matcher matcher = fp.getMatcherType().getMatcher();
        Fingerprint first = new Fingerprint(1, Algorithm.ANSI_INCITS_378, extract(finger(3)));
        Fingerprint second = new Fingerprint(1, Algorithm.ANSI_INCITS_378, extract(finger(5)));
        // the same template stored under another algorithm is never compared
        Fingerprint iso = new Fingerprint(2, Algorithm.ISO_19794_2, extract(finger(3)));

        for (Matcher.MatchType type : Matcher.MatchType.values()) {
            // A new Stream is built for each call because a stream can be consumed only once. Of
            // the candidates second, iso and first, only first shares both the seed and the
            // algorithm.
            assertArrayEquals(new Fingerprint[] {first}, matcher.matches(type, fp.getAlgorithm(),
                    extract(finger(3)), Stream.of(second, iso, first), Fingerprint.class));
            assertEquals(0, matcher.matches(type, fp.getAlgorithm(),
                    extract(finger(11)), Stream.of(first, second, iso), Fingerprint.class).length);
        }
    }
}
