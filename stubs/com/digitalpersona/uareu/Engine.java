/*
 * Stand-in for the DigitalPersona U.are.U SDK's Engine (feature extraction and identification). Extraction
 * digests the image pixels (see Fmd); identification scores a gallery template 0 (identical) when it holds
 * the probe's digest and PROBABILITY_ONE (certainly another finger) otherwise, and returns the candidates
 * whose score does not exceed the threshold, best first, at most maxCandidates of them.
 */
package com.digitalpersona.uareu;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {

    public static final int PROBABILITY_ONE = 0x7FFFFFFF;

    /** Error code for an image that does not hold width x height pixels. */
    static final int URU_E_INVALID_PARAMETER = 0x05BA000D;

    public static class Candidate {
        public int fmd_index;
        public int view_index;
    }

    Engine() {
    }

    public Fmd CreateFmd(byte[] image, int width, int height, int resolution, int fingerPosition, int cbeffId, Fmd.Format format) throws UareUException {
        if (image == null || width <= 0 || height <= 0 || image.length < width * height) {
            throw new UareUException(URU_E_INVALID_PARAMETER);
        }
        byte[] digest;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(image, 0, width * height);
            digest = sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer data = ByteBuffer.allocate(Fmd.SIZE)
                .put(new byte[] {'F', 'M', 'R', 0}).put((byte) format.ordinal())
                .putShort((short) width).putShort((short) height).putShort((short) resolution).put(digest);
        return new Fmd(data.array(), format);
    }

    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        Fid.Fiv view = fid.getViews()[0];
        return CreateFmd(view.getImageData(), view.getWidth(), view.getHeight(), 500, 0, 0, format);
    }

    public Candidate[] Identify(Fmd probe, int probeView, Fmd[] gallery, int threshold, int maxCandidates) throws UareUException {
        if (probe == null || gallery == null) {
            throw new UareUException(URU_E_INVALID_PARAMETER);
        }
        List<Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < gallery.length && candidates.size() < maxCandidates; i++) {
            int score = Arrays.equals(probe.digest(), gallery[i].digest()) ? 0 : PROBABILITY_ONE;
            if (score <= threshold) {
                Candidate candidate = new Candidate();
                candidate.fmd_index = i;
                candidates.add(candidate);
            }
        }
        return candidates.toArray(new Candidate[0]);
    }
}
