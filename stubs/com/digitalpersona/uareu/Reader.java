/*
 * Stand-in for the DigitalPersona U.are.U SDK's Reader: a 500 dpi reader whose captures take the finger
 * placed on standin.FingerprintSensor. A capture ends GOOD with that image, TIMED_OUT when the timeout
 * (milliseconds, -1 = none) passes, or CANCELED after CancelCapture.
 */
package com.digitalpersona.uareu;

import standin.FingerprintSensor;

public class Reader {

    public enum Priority { COOPERATIVE, EXCLUSIVE }

    public enum ImageProcessing { IMG_PROC_DEFAULT }

    public enum CaptureQuality { GOOD, TIMED_OUT, CANCELED }

    public static class Capabilities {
        public boolean can_capture;
        public int[] resolutions;
    }

    public static class Status {
        public final boolean capturing;

        Status(boolean capturing) {
            this.capturing = capturing;
        }
    }

    public static class CaptureResult {
        public CaptureQuality quality;
        public Fid image;
    }

    static final int URU_E_NOT_OPEN = 0x05BA0010;

    private boolean open;
    private volatile boolean capturing;
    private volatile boolean cancelRequested;

    Reader() {
    }

    public synchronized void Open(Priority priority) throws UareUException {
        open = true;
        cancelRequested = false;
    }

    public synchronized void Close() throws UareUException {
        open = false;
    }

    public Capabilities GetCapabilities() {
        Capabilities capabilities = new Capabilities();
        capabilities.can_capture = true;
        capabilities.resolutions = new int[] {500};
        return capabilities;
    }

    public Status GetStatus() throws UareUException {
        if (!open) {
            throw new UareUException(URU_E_NOT_OPEN);
        }
        return new Status(capturing);
    }

    /**
     * Format, processing and resolution are ignored in this stub: the image always keeps the
     * placed finger's own width and height. The SDK, by contrast, captures the image in the
     * requested format and at the requested resolution.
     */
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeoutMillis) throws UareUException {
        if (!open) {
            throw new UareUException(URU_E_NOT_OPEN);
        }
        CaptureResult result = new CaptureResult();
        capturing = true;
        try {
            FingerprintSensor.Finger finger = FingerprintSensor.take(timeoutMillis, () -> cancelRequested);
            if (finger != null) {
                result.quality = CaptureQuality.GOOD;
                result.image = new Fid(new Fid.Fiv(finger.width, finger.height, finger.image));
            } else {
                result.quality = cancelRequested ? CaptureQuality.CANCELED : CaptureQuality.TIMED_OUT;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.quality = CaptureQuality.CANCELED;
        } finally {
            capturing = false;
            cancelRequested = false;
        }
        return result;
    }

    public void CancelCapture() throws UareUException {
        cancelRequested = true;
    }
}
