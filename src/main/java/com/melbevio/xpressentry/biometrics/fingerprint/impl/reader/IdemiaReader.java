/*
 * Drives an Idemia MorphoSmart sensor whose power and USB role are switched through a bound
 * peripherals service. Power-on puts the port in host mode and turns the sensor on; initialize
 * requires exactly one enumerated USB device and opens it; power-off closes the device and then
 * restores power and role. A capture either grabs a plain image or, when templateRequest is set,
 * captures and extracts a template and then waits on morphoImageLock for the image. Failures other
 * than aborts and timeouts trigger one power cycle and one retry.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.idemia.peripherals.PeripheralsPowerInterface;
import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.CustomInteger;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.MorphoImageHeader;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;
import com.melbevio.xpressentry.biometrics.fingerprint.Idemia;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Common;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ReaderBase;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.functional.NonNullSupplierThrows;

import java.util.Objects;

public class IdemiaReader extends ReaderBase {
	/**
	 * captureAndExtract waits on this lock after starting a capture and returns morphoImage, so
	 * whatever fills morphoImage must notify on this lock or the capture blocks.
	 */
	public final Object morphoImageLock = new Object();
	/**
	 * When non-null, the next _capture extracts a template of this algorithm into templateResponse
	 * and clears this field.
	 */
	public Algorithm templateRequest;
	public byte[] templateResponse;
	public MorphoImage morphoImage;
	
	private static void log(Object message) {
		Utils.logD(IdemiaReader.class, message);
	}
	
	private PeripheralsPowerInterface mPeripheralsPowerInterface;
	/**
	 * Until the service connects, or after it disconnects, the interface is null and both power
	 * methods only log.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPeripheralsPowerInterface = PeripheralsPowerInterface.Stub.asInterface(service);
			log("initialized mPeripheralsPowerInterface");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPeripheralsPowerInterface = null;
		}
	};
	
	public IdemiaReader(Context context) {
		super(context);
		// Bound for the reader's lifetime and unbound in finalize.
		context.bindService(IntentAction.AIDL_SERVICE.toIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	protected void finalize() {
		context.unbindService(serviceConnection);
	}
	
	@Override
	protected void _powerOn() throws RemoteException {
		if (mPeripheralsPowerInterface != null) {
			// Adding '0' (48) maps a returned 0, 1 or 2 onto the USBRole codes; a returned 1
			// becomes 49, which is HOST.
			USBRole originalUSBRole = USBRole.from(mPeripheralsPowerInterface.getUSBRole() + '0');
			
			boolean originalIdemiaPower = mPeripheralsPowerInterface.getFingerPrintSwitch();
			
			// Role and power are written only when they differ from the current state.
			if (originalUSBRole != USBRole.HOST) {
				mPeripheralsPowerInterface.setUSBRole(USBRole.HOST.value);
			}
			
			if (!originalIdemiaPower) {
				mPeripheralsPowerInterface.setFingerPrintSwitch(true);
			}
		} else {
			log("mPeripheralsPowerInterface == null");
		}
	}
	
	@Override
	protected void _powerOff() throws RemoteException {
		// The device is closed before its power and USB role are dropped.
		Idemia.MD.closeDevice();
		
		if (mPeripheralsPowerInterface != null) {
			boolean originalIdemiaPower = mPeripheralsPowerInterface.getFingerPrintSwitch();
			USBRole originalUSBRole = USBRole.from(mPeripheralsPowerInterface.getUSBRole() + '0');
			
			if (originalIdemiaPower) {
				mPeripheralsPowerInterface.setFingerPrintSwitch(false);
			}
			
			// Host mode reverts to AUTO; other roles are left as they are.
			if (originalUSBRole == USBRole.HOST) {
				mPeripheralsPowerInterface.setUSBRole(USBRole.AUTO.value);
			}
		} else {
			log("mPeripheralsPowerInterface == null");
		}
	}
	
	/**
	 * Called by captureLoop after a failed capture, before it checks isInitialized to decide on a
	 * retry.
	 */
	public void powerCycle() {
		log("quiet power cycle");
		
		Tryer.tryCatch(() -> powerOff(false));
		Tryer.tryCatch(this::powerOn);
	}
	
	@Override
	protected void initialize(UsbDevice usbDevice) throws Throwable {
		String devpath = "";
		USBManager.getInstance().initialize(context, devpath, false);
		
		final CustomInteger nbUsbDevice = new CustomInteger();
		Idemia.check(Idemia.MD.initUsbDevicesNameEnum(nbUsbDevice));
		
		// initUsbDevicesNameEnum -> get devices number
		if (nbUsbDevice.getValueOf() != 1) {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			Toast.makeText(context, "change USB mode to Auto/Host", Toast.LENGTH_LONG).show();
			throw new Exception("change USB mode to Auto/Host");
		}
		
		// openUsbDevice -> unique device by default
		Idemia.check(Idemia.MD.openUsbDevice(Idemia.MD.getUsbDeviceName(0), 0));
	}
	
	/**
	 * Marks failures that happen after the capture call succeeded, so captureLoop rethrows the
	 * cause without power cycling.
	 */
	private static class NotCaptureException extends Exception {
		public NotCaptureException(Throwable e) {
			super(e);
		}
	}
	
	private MorphoImage captureAndExtract(int timeoutSeconds, TemplateType templateType) throws NotCaptureException, Common.AbortedException, Throwable {
		TemplateList templateList = new TemplateList();
		final int detectMode = DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();
		final int callbackCmd = CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue() | CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue();
		
		// The lock is held from starting the capture until wait releases it, so a notifier that
		// synchronizes on it cannot run before this thread is waiting. The first template's data
		// is stored in templateResponse.
		synchronized (morphoImageLock) {
			Idemia.check(Idemia.MD.capture(timeoutSeconds, 0, 0, 1, templateType, TemplateFVPType.MORPHO_NO_PK_FVP, 1, EnrollmentType.ONE_ACQUISITIONS, LatentDetection.LATENT_DETECT_ENABLE, Coder.MORPHO_DEFAULT_CODER, detectMode, CompressionAlgorithm.MORPHO_NO_COMPRESS, 0, templateList, callbackCmd, Idemia.OBSERVER));
			
			try {
				templateResponse = templateList.getTemplate(0).getData();
				morphoImageLock.wait();
				return morphoImage;
			} catch (Throwable e) {
				throw new NotCaptureException(e);
			}
		}
	}
	
	/**
	 * Fills a fresh MorphoImage with no template extraction and only command callbacks, and
	 * returns it directly.
	 */
	private MorphoImage captureNoExtract(int timeoutSeconds) throws Common.AbortedException, Throwable {
		MorphoImage morphoImage = new MorphoImage();
		int callbackCmd = CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue();
		Idemia.check(Idemia.MD.getImage(timeoutSeconds, 0, CompressionAlgorithm.MORPHO_NO_COMPRESS, 0, 0, LatentDetection.LATENT_DETECT_ENABLE, morphoImage, callbackCmd, Idemia.OBSERVER));
		return morphoImage;
	}
	
	/**
	 * Aborts and timeouts are rethrown; any other exception power cycles the reader and retries
	 * once if it comes back initialized.
	 */
	private MorphoImage captureLoop(NonNullSupplierThrows<MorphoImage, Throwable> capturer) throws NotCaptureException, Common.AbortedException, Throwable {
		return captureLoop(capturer, true);
	}
	
	/**
	 * retry is true only on the first call, so at most two attempts are made.
	 */
	private MorphoImage captureLoop(NonNullSupplierThrows<MorphoImage, Throwable> capturer, boolean retry) throws NotCaptureException, Common.AbortedException, Throwable {
		try {
			return capturer.get();
		} catch (Exception e) {
			if (e instanceof NotCaptureException) {
				throw Objects.requireNonNull(e.getCause());
			}
			
			if (e instanceof AbortedException) {
				throw e;
			}
			
			if (e instanceof Common.timeoutException) {
				throw e;
			}
			
			// power cycle and try again
			powerCycle();
			// The power cycle also runs after the final failure, which leaves the reader restarted
			// for the next capture.
			if (!retry || !isInitialized()) {
				throw e;
			}
			return captureLoop(capturer, false);
		}
	}
	
	@Override
	protected Image _capture(int timeoutMillis) throws AbortedException, Throwable {
		// round the timeout up to whole seconds
		int timeoutSeconds = (timeoutMillis / 1_000) + (((timeoutMillis % 1_000) == 0) ? 0 : 1);
		
		MorphoImage morphoImage;
		if (templateRequest != null) {
			TemplateType templateType = com.melbevio.xpressentry.biometrics.fingerprint.Common.Idemia.ALGORITHM_CONVERTER.apply(templateRequest);
			// Cleared before capturing, so a request applies to a single capture even if that
			// capture fails.
			templateRequest = null; // reset the template request status
			morphoImage = captureLoop(() -> captureAndExtract(timeoutSeconds, templateType));
		} else {
			morphoImage = captureLoop(() -> captureNoExtract(timeoutSeconds));
		}
		
		MorphoImageHeader header = morphoImage.getMorphoImageHeader();
		// Only the horizontal resolution is carried into the Image.
		int resolution = header.getResX();
		
		return new Image(header.getNbColumn(), header.getNbRow(), resolution, morphoImage.getImage());
	}
	
	@Override
	protected void _abortCapture() {
		Idemia.MD.cancelLiveAcquisition();
	}
	
	/**
	 * Codes 48, 49 and 50 are the char codes of '0', '1' and '2', matching the '0' offset added to
	 * getUSBRole.
	 */
	private enum USBRole {
		AUTO(48),
		HOST(49),
		DEVICE(50);
		
		public final int value;
		
		USBRole(int value) {
			this.value = value;
		}
		
		static USBRole from(int value) {
			for(USBRole usbRole : USBRole.values()) {
				if (usbRole.value == value) {
					return usbRole;
				}
			}
			// Any code outside 48..50 is rejected with a RuntimeException, which propagates out of
			// the power methods.
			throw new RuntimeException("Unsupported value: " + value);
		}
	}
}
