/*
 * Drives a USB fingerprint reader through the IBioMiniDevice API on top of ReaderBase. _powerOn
 * and _powerOff switch the sensor supply through FingerPrint.fingerPrintPower. initialize binds
 * the attached UsbDevice to a device handle, and _capture and _abortCapture run and stop one
 * capture on that handle. The handle lives in the static Norlezo.iBioMiniDevice, so initialize
 * must run after power-on and before any capture or abort, and _powerOff clears it. Capture
 * results cross from the SDK callbacks back to the caller through two Wrapper holders.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norlezo.BioMiniFactory;
import com.norlezo.IBioMiniDevice;
import com.norlezo.ICaptureResponder;
import com.norlezo.IUsbEventHandler;
import com.melbevio.xpressentry.biometrics.fingerprint.Norlezo;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Reader;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ReaderBase;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.Wrapper;
import com.telpo.tps550.api.fingerprint.FingerPrint;

@SuppressWarnings("unused")
public class NorlezoReader extends ReaderBase {
    /**
     * One shared option object, built with its default constructor, is passed to every
     * captureSingle call.
     */
    private static final IBioMiniDevice.CaptureOption CAPTURE_OPTION = new IBioMiniDevice.CaptureOption();

    private static void log(Object message) {
        Utils.logD(Norlezo.class, message);
    }

    public NorlezoReader(Context context) {
        super(context);
    }

    @Override
    public void _powerOn() throws Reader.NoConnectedFingerprintReaderException {
        // Argument 1 asks for power on; a false result is reported as no connected reader.
        if (!FingerPrint.fingerPrintPower(1)) {
            throw new Reader.NoConnectedFingerprintReaderException();
        }
    }

    @Override
    public void _powerOff() throws Reader.NoConnectedFingerprintReaderException {
        // The handle is dropped before the power call, so it is cleared even when switching power
        // off fails and the exception is thrown.
        Norlezo.iBioMiniDevice = null;

        if (!FingerPrint.fingerPrintPower(0)) {
            throw new Reader.NoConnectedFingerprintReaderException();
        }
    }

    @Override
    protected void initialize(UsbDevice device) {
        UsbManager usbManager = getUsbManager();
        // Device change events are ignored; the factory is only used here to wrap the given
        // device.
        BioMiniFactory bioMiniFactory = new BioMiniFactory(context, usbManager) {
            @Override
            public void onDeviceChange(IUsbEventHandler.DeviceChangeEvent arg0, Object arg1) {}
        };

        bioMiniFactory.addDevice(device);

        // The handle is stored statically so that the capture callback and _abortCapture reach the
        // same device.
        Norlezo.iBioMiniDevice = bioMiniFactory.getDevice(device);

        // Enable Auto ROTATE
        Norlezo.iBioMiniDevice.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.AUTO_ROTATE, 1));
    }

    @Override
    protected Image _capture(int timeout) throws Exception {
        Wrapper<Image> ret = new Wrapper<>(null);
        Wrapper<Exception> thrown = new Wrapper<>(null);

        ICaptureResponder captureResponder = new ICaptureResponder() {
            @Override
            public boolean onCaptureEx(Object contextDevice, IBioMiniDevice.CaptureOption captureOption, Bitmap capturedImage, IBioMiniDevice.TemplateData capturedBuffer, IBioMiniDevice.FingerState fingerState) {
                IBioMiniDevice iBioMiniDevice = Norlezo.iBioMiniDevice;
                // Builds the Image from the device's last captured raw 8-bit buffer and its width
                // and height, with 500 as the third argument; the Bitmap and template handed to
                // the callback are not used.
                Image image = new Image(iBioMiniDevice.getImageWidth(), iBioMiniDevice.getImageHeight(), 500, iBioMiniDevice.getCaptureImageAsRAW_8());

                ret.value = image;

                return  true;
            }

            @Override
            public void onCapture(Object contextDevice, IBioMiniDevice.FingerState fingerState) {}

            @Override
            public void onCaptureError(Object contextDevice, int capErrorType, String capError) {
                IBioMiniDevice.ErrorCode errorCode = IBioMiniDevice.ErrorCode.fromInt(capErrorType);

                log("Capture Error! error code: " + errorCode + ", message: " + capError);

                // When wasAborted reports an abort, the error surfaces as AbortedException, so
                // callers can tell a cancel from a device failure; any other error carries the
                // error code name as its message.
                thrown.value = wasAborted() ? new AbortedException() : new Exception(errorCode.toString());
            }
        };

        // The timeout is applied as a device parameter on each call rather than passed to
        // captureSingle.
        Norlezo.iBioMiniDevice.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.TIMEOUT, timeout));
        // ret and thrown are read as soon as this call returns; if neither callback has set them,
        // null is returned.
        Norlezo.iBioMiniDevice.captureSingle(CAPTURE_OPTION, captureResponder, false);

        // An error recorded by onCaptureError takes precedence over any image.
        if (thrown.value != null) {
            throw thrown.value;
        }

        return ret.value;
    }

    @Override
    protected void _abortCapture() throws Throwable {
        // abortCapturing returns an int code; anything other than OK is raised as an exception
        // named after that code.
        IBioMiniDevice.ErrorCode ret = IBioMiniDevice.ErrorCode.fromInt(Norlezo.iBioMiniDevice.abortCapturing());

        if (ret != IBioMiniDevice.ErrorCode.OK) {
            throw new Exception(ret.toString());
        }
    }
}
