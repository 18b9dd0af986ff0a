/*
 * Stand-in for the BioMini-style fingerprint SDK (com.norlezo): the factory that opens attached readers.
 * A device opens only with USB permission. Its captures take the finger placed on standin.FingerprintSensor
 * within the TIMEOUT parameter (milliseconds, 0 = none); its template is the template type's value (4
 * bytes) followed by the SHA-256 digest of the captured pixels, and verify accepts two templates of the
 * same type and digest. The live-finger (LFD) score of an image is its grey-level spread: the standard
 * deviation of the pixel values on a 0..100 scale.
 */
package com.norlezo;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.FingerprintSensor;

public abstract class BioMiniFactory implements IUsbEventHandler {

    private static IBioMiniDevice deviceInstance;

    private final UsbManager usbManager;
    private final Map<UsbDevice, IBioMiniDevice> devices = new HashMap<>();

    public BioMiniFactory(Context context, UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public static IBioMiniDevice getDeviceInstance() {
        return deviceInstance;
    }

    public boolean addDevice(UsbDevice usbDevice) {
        if (!usbManager.hasPermission(usbDevice)) {
            return false;
        }
        Device device = new Device();
        devices.put(usbDevice, device);
        deviceInstance = device;
        onDeviceChange(DeviceChangeEvent.DEVICE_ATTACHED, usbDevice);
        return true;
    }

    public IBioMiniDevice getDevice(UsbDevice usbDevice) {
        return devices.get(usbDevice);
    }

    private static final class Device implements IBioMiniDevice {
        private final Map<ParameterType, Long> parameters = new HashMap<>();
        private volatile boolean abortRequested;
        private int width, height;
        private byte[] image;

        @Override
        public boolean setParameter(Parameter parameter) {
            parameters.put(parameter.type, parameter.value);
            return true;
        }

        @Override
        public boolean captureSingle(CaptureOption option, ICaptureResponder responder, boolean async) {
            long timeout = parameters.getOrDefault(ParameterType.TIMEOUT, 0L);
            FingerprintSensor.Finger finger;
            try {
                finger = FingerprintSensor.take(timeout == 0 ? -1 : timeout, () -> abortRequested);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                finger = null;
            }
            boolean aborted = abortRequested;
            abortRequested = false;
            if (finger == null) {
                ErrorCode code = aborted ? ErrorCode.CTRL_ERR_CAPTURE_ABORTED : ErrorCode.CTRL_ERR_CAPTURE_TIMEOUT;
                responder.onCaptureError(this, code.value(), aborted ? "Capture aborted" : "Capture timeout");
                return false;
            }
            width = finger.width;
            height = finger.height;
            image = Arrays.copyOf(finger.image, width * height);
            int[] pixels = new int[image.length];
            for (int i = 0; i < pixels.length; i++) {
                int v = image[i] & 0xFF;
                pixels[i] = 0xFF000000 | v << 16 | v << 8 | v;
            }
            FingerState state = new FingerState(true);
            responder.onCapture(this, state);
            return responder.onCaptureEx(this, option, Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), null, state);
        }

        @Override
        public int abortCapturing() {
            abortRequested = true;
            return ErrorCode.OK.value();
        }

        @Override
        public int getImageWidth() {
            return width;
        }

        @Override
        public int getImageHeight() {
            return height;
        }

        @Override
        public byte[] getCaptureImageAsRAW_8() {
            return image == null ? null : image.clone();
        }

        @Override
        public TemplateData extractTemplate() {
            if (image == null) {
                return null;
            }
            int type = parameters.getOrDefault(ParameterType.TEMPLATE_TYPE, (long) TemplateType.NORLEZO.value()).intValue();
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(image);
                return new TemplateData(ByteBuffer.allocate(4 + digest.length).putInt(type).put(digest).array());
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean verify(byte[] template1, byte[] template2) {
            return template1 != null && template1.length > 4 && Arrays.equals(template1, template2);
        }

        @Override
        public int getLfdScoreFromImageFile(byte[] image) {
            if (image == null || image.length == 0) {
                return 0;
            }
            double sum = 0, squares = 0;
            for (byte b : image) {
                int v = b & 0xFF;
                sum += v;
                squares += v * v;
            }
            double mean = sum / image.length;
            double deviation = Math.sqrt(Math.max(0, squares / image.length - mean * mean));
            return (int) Math.min(100, Math.round(deviation * 100 / 128));
        }
    }
}
