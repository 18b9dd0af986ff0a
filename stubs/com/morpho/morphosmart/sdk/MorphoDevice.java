/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: the reader device. It opens when exactly one attached USB device is the reader\n * (vendor 0x225D, product 0x0008). A capture takes the finger placed on standin.FingerprintSensor within the\n * timeout (seconds, 0 = none); its template is the SHA-256 digest of the pixels, and a match of two equal\n * templates of the same format scores 10000 while any other gives no hit (-8). The live image goes to the\n * observer from a callback thread, as the device sends it.
 */
package com.morpho.morphosmart.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.morpho.android.usb.USBManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import standin.FingerprintSensor;

/**
 * Capture, image and match calls take the finger from standin.FingerprintSensor and ignore most
 * tuning arguments, such as the acquisition threshold, the template size limit and the FAR level
 * given to verifyMatch. In this stub only byte-identical templates match. The real SDK instead
 * compares biometric templates with a tolerance set by the FAR, so two different captures of one
 * finger can still match.
 */
public class MorphoDevice {

    static final int MORPHO_OK = 0;
    static final int MORPHOERR_NO_HIT = -8;
    static final int MORPHOERR_NO_DEVICE = -11;
    static final int MORPHOERR_TIMEOUT = -19;
    static final int MORPHOERR_CMDE_ABORTED = -26;

    private final List<String> deviceNames = new ArrayList<>();
    private volatile boolean opened;
    private volatile boolean cancelRequested;

    public int initUsbDevicesNameEnum(CustomInteger count) {
        deviceNames.clear();
        Context context = USBManager.getInstance().getContext();
        if (context != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == 0x225D && device.getProductId() == 0x0008) {
                    deviceNames.add(device.getDeviceName());
                }
            }
        }
        count.setValueOf(deviceNames.size());
        return MORPHO_OK;
    }

    public String getUsbDeviceName(int index) {
        return deviceNames.get(index);
    }

    public int openUsbDevice(String name, int timeout) {
        if (!deviceNames.contains(name)) {
            return MORPHOERR_NO_DEVICE;
        }
        opened = true;
        return MORPHO_OK;
    }

    public int closeDevice() {
        opened = false;
        return MORPHO_OK;
    }

    public int cancelLiveAcquisition() {
        cancelRequested = true;
        return MORPHO_OK;
    }

    public int capture(int timeoutSeconds, int acquisitionThreshold, int advancedSecurityLevelsRequired, int fingerNumber,
                       TemplateType templateType, TemplateFVPType templateFVPType, int maxSizeTemplate,
                       EnrollmentType enrollmentType, LatentDetection latentDetection, Coder coder, int detectModeChoice,
                       CompressionAlgorithm compressionAlgorithm, int compressRate, TemplateList templateList,
                       int callbackCmd, Observer observer) {
        MorphoImage image = new MorphoImage();
        int ret = acquire(timeoutSeconds, image, callbackCmd, observer);
        if (ret == MORPHO_OK) {
            Template template = new Template();
            template.setTemplateType(templateType);
            template.setData(digest(image.getImage()));
            templateList.putTemplate(template);
        }
        return ret;
    }

    public int getImage(int timeoutSeconds, int acquisitionThreshold, CompressionAlgorithm compressAlgo, int compressRate,
                        int detectModeChoice, LatentDetection latentDetection, MorphoImage morphoImage, int callbackCmd,
                        Observer observer) {
        return acquire(timeoutSeconds, morphoImage, callbackCmd, observer);
    }

    public int verifyMatch(int far, TemplateList probes, TemplateList references, CustomInteger score) {
        if (!opened) {
            return MORPHOERR_NO_DEVICE;
        }
        Template probe = probes.getTemplate(0), reference = references.getTemplate(0);
        if (probe.getTemplateType() == reference.getTemplateType() && Arrays.equals(probe.getData(), reference.getData())) {
            score.setValueOf(10000);
            return MORPHO_OK;
        }
        score.setValueOf(0);
        return MORPHOERR_NO_HIT;
    }

    private int acquire(int timeoutSeconds, MorphoImage out, int callbackCmd, Observer observer) {
        if (!opened) {
            return MORPHOERR_NO_DEVICE;
        }
        FingerprintSensor.Finger finger;
        try {
            finger = FingerprintSensor.take(timeoutSeconds == 0 ? -1 : timeoutSeconds * 1000L, () -> cancelRequested);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            finger = null;
        }
        boolean cancelled = cancelRequested;
        cancelRequested = false;
        if (finger == null) {
            return cancelled ? MORPHOERR_CMDE_ABORTED : MORPHOERR_TIMEOUT;
        }
        byte[] pixels = Arrays.copyOf(finger.image, finger.width * finger.height);
        out.set(finger.width, finger.height, 500, pixels);
        if (observer != null && (callbackCmd & CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue()) != 0) {
            byte[] live = MorphoImage.encodeLive(finger.width, finger.height, 500, pixels);
            new Thread(() -> observer.update(null, new CallbackMessage(2, live))).start();
        }
        return MORPHO_OK;
    }

    private static byte[] digest(byte[] pixels) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(pixels);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
