/*
 * Drives a DigitalPersona U.are.U reader whose supply is switched through a serial-port helper.
 * initialize opens the first reader only to read its capabilities and first resolution, then
 * closes it again. Capture reopens the first reader on demand and keeps it open until power-off,
 * which cancels the capture, closes the reader and destroys the reader collection before cutting
 * power. A capture returns one ANSI 381 image view or throws, and a cancellation surfaces as
 * AbortedException.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import cn.pda.serialport.SerialPort;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ReaderBase;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;

public class DigitalPersonaReader extends ReaderBase {
	private static void log(Object o) {
		Utils.logD(DigitalPersonaReader.class, o);
	}
	
	private Reader mReader;
	private int resolution;
	/**
	 * Recreated in both power methods if it is ever null.
	 */
	private SerialPort mSerial = new SerialPort();
	
	public DigitalPersonaReader(Context context) {
		super(context);
	}
	
	@Override
	protected void _powerOn() {
		Utils.logD(DigitalPersonaReader.class, "U_ARE_U _powerOn");
		
		if (mSerial == null) {
			mSerial = new SerialPort();
		}
		
		// Pin 141 is driven low here and high again in _powerOff.
		mSerial.setGPIOlow(141);
		mSerial.power3v3on();
		mSerial.scaner_poweron();
	}
	
	@Override
	protected void _powerOff() throws UareUException {
		Utils.logD(DigitalPersonaReader.class, "U_ARE_U _powerOff");
		
		if (mReader != null) {
			// Any capture in progress is cancelled before closing; failures are ignored so
			// power-down continues.
			try {
				_abortCapture();
			} catch (Exception ex) { }
			Tryer.tryQuiet(mReader::Close);
			// Cleared so that the next capture opens the reader afresh.
			mReader = null;
		}
		
		UareUGlobal.DestroyReaderCollection();
		
		if (mSerial == null) {
			mSerial = new SerialPort();
		}
		
		mSerial.setGPIOhigh(141);
		mSerial.power3v3off();
		mSerial.scaner_poweroff();
	}
	
	@Override
	protected void initialize(UsbDevice device) throws Throwable {
		Utils.logD(DigitalPersonaReader.class, "U_ARE_U initialize");
		
		ReaderCollection readers = UareUGlobal.GetReaderCollection(context);
		
		readers.GetReaders();
		
		this.mReader = readers.get(0);
		
		this.mReader.Open(Reader.Priority.EXCLUSIVE);
		Reader.Capabilities capabilities = mReader.GetCapabilities();
		
		if (!capabilities.can_capture) {
			throw new UareUException(96075807);
		}
		
		// Every capture uses this first reported resolution.
		resolution = capabilities.resolutions[0];
		
		// The reader is closed again here and _capture reopens it, so the resolution is the only
		// state kept from initialize.
		this.mReader.Close();
		this.mReader = null;
	}
	
	@Override
	protected Image _capture(int timeoutMillis) throws Exception {
		Utils.logD(DigitalPersonaReader.class, "U_ARE_U capture");
		
		// Reached after initialize or power-off has left mReader null.
		if (mReader == null) {
			Utils.logD(DigitalPersonaReader.class, "mReader was null at start of capture");
			ReaderCollection readers = UareUGlobal.GetReaderCollection(context);
			readers.GetReaders();
			this.mReader = readers.get(0);
			this.mReader.Open(Reader.Priority.EXCLUSIVE);
		} else {
			Utils.logD(DigitalPersonaReader.class, "mReader was okay at start of capture. use that");
		}
		
		AndroidDeviceType deviceType = AndroidDeviceType.DEVICE_TYPE;
		boolean isXpid100 = (deviceType == AndroidDeviceType.XPID_100_F1);
		
		// A timeout of 0 is passed to the reader as -1
		timeoutMillis = timeoutMillis == 0 ? -1 : timeoutMillis;
		
		Reader.CaptureResult captureResult = null;
		
		try {
			Utils.logD(DigitalPersonaReader.class, "Capturing...");
			captureResult = mReader.Capture(Fid.Format.ANSI_381_2004, Reader.ImageProcessing.IMG_PROC_DEFAULT, resolution, timeoutMillis);
		} catch (Exception ex) {
			Utils.logD(DigitalPersonaReader.class, "Error in Capture " + ex.getMessage());
			throw ex;
		}
		
		// A cancelled capture maps to AbortedException. Any other quality that is not GOOD becomes
		// a message, so a value named A_B reads "a b".
		if (captureResult.quality == Reader.CaptureQuality.CANCELED) {
			throw new AbortedException();
		} else if (captureResult.quality != Reader.CaptureQuality.GOOD) {
			throw new Exception(captureResult.quality.name().replace('_', ' ').toLowerCase());
		} else {
			Utils.logD(DigitalPersonaReader.class, "capture success");
			
			// Only the first view of the image is returned.
			final Fid.Fiv fiv = captureResult.image.getViews()[0];
			return new Image(fiv.getWidth(), fiv.getHeight(), resolution, fiv.getImageData());
		}
	}
	
	@Override
	protected void _abortCapture() throws UareUException {
		Utils.logD(DigitalPersonaReader.class, "U_ARE_U _abortCapture");
		// The field is read once so that a concurrent power-off clearing it cannot null it between
		// the check and the call.
		Reader reader = this.mReader;
		if (reader != null) {
			reader.CancelCapture();
		}
	}

}
