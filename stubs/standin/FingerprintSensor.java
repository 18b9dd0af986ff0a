/*
 * Stand-in for the glass of a fingerprint reader, shared by the reader SDK stand-ins (DigitalPersona, the
 * BioMini-style Norlezo SDK, Morpho): a run places a finger (an 8-bit grayscale image) on it, and the next
 * capture of whichever reader the device has takes that image.
 */
package standin;

import java.util.function.BooleanSupplier;

public final class FingerprintSensor {

    /** One finger image: width x height bytes, one per pixel, row by row. */
    public static final class Finger {
        public final int width, height;
        public final byte[] image;

        Finger(int width, int height, byte[] image) {
            this.width = width;
            this.height = height;
            this.image = image;
        }
    }

    private static Finger finger;

    private FingerprintSensor() {
    }

    public static synchronized void place(int width, int height, byte[] image) {
        if (width <= 0 || height <= 0 || image.length < width * height) {
            throw new IllegalArgumentException("image holds fewer than width*height bytes");
        }
        finger = new Finger(width, height, image.clone());
        FingerprintSensor.class.notifyAll();
    }

    public static synchronized void lift() {
        finger = null;
    }

    /**
     * Waits for a finger and takes it off the glass. Returns null when timeoutMillis (negative: no
     * limit) passes or when cancelled says so first.
     */
    public static synchronized Finger take(long timeoutMillis, BooleanSupplier cancelled) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (finger == null && !cancelled.getAsBoolean()) {
            long left = timeoutMillis < 0 ? 50 : Math.min(50, end - System.currentTimeMillis());
            if (left <= 0) {
                return null;
            }
            FingerprintSensor.class.wait(left);
        }
        if (cancelled.getAsBoolean()) {
            return null;
        }
        Finger taken = finger;
        finger = null;
        return taken;
    }
}
