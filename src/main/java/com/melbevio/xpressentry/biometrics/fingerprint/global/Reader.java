/*
 * Controls one fingerprint device: it powers on or off, captures an Image within a timeout, aborts
 * a capture and reports whether it is on or capturing.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import com.melbevio.xpressentry.biometrics.fingerprint.HiddenInitializer;

public interface Reader extends HiddenInitializer {
   Image capture(final int timeout) throws NoConnectedFingerprintReaderException, Throwable;
   void abortCapture() throws Throwable;
   boolean isOn();
   boolean isCapturing();

   void powerOn() throws Throwable;
   void powerOff() throws Throwable;
   class NoConnectedFingerprintReaderException extends Exception { public NoConnectedFingerprintReaderException() {super("No connected fingerprint readers!");} }
}
