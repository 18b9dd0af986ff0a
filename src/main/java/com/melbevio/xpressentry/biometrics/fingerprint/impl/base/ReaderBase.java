/*
 * Drives a USB fingerprint reader through power-up, permission, initialization and capture;
 * subclass hooks supply the device-specific steps. USB broadcasts are handled on background
 * threads. They wake powerOn through two flag-and-monitor locks, so powerOn can wait for the
 * device to appear and for access to be granted. Once the reader initializes, each attached
 * extractor or matcher is initialized too. capture and abortCapture coordinate through the
 * capturing flag, so an abort waits for the running capture to end.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.base;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Reader;
import com.melbevio.xpressentry.biometrics.fingerprint.global.ReaderType;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ReaderBase extends Base implements Reader {

    private static void logD(Object message) {
        Utils.logD(ReaderBase.class, message);
    }

    private final AtomicBoolean powerLock = new AtomicBoolean();
    private final AtomicBoolean permissionLock = new AtomicBoolean();

    private final List<ExtractorMatcherBase<?>> attached = new ArrayList<>();

    public ReaderBase(@NonNull Context context) {

        this.context = context;
        // Each broadcast is handled on a new thread, which may block on a lock's monitor while
        // powerOn holds it. An action that IntentAction.from maps to null makes requireNonNull
        // throw on that thread.
        XPressEntry.register(new NiceBroadcastReceiver(
                (context1, intent) -> new Thread(() -> {

                    final IntentAction action = Objects.requireNonNull(IntentAction.from(intent.getAction()));

                    logD("intent received: " + action.name());
                    logD("is on: " + isOn());
                    try {
                        logD("has permission: " + hasPermission());
                    } catch (Reader.NoConnectedFingerprintReaderException ex) {

                        CrashReport.writeToFile("no connected fingerprint reader\n" + CrashReport.getStackTrace(ex));

                        logD("no connected fingerprint reader");
                    }

                    switch (action) {
                        case USB_ATTACHED:
                        case XPRESSENTRY_USB_ATTACHED:
                            // An attach broadcast counts only when the reader is actually visible
                            // on the bus.
                            if (isOn()) notifyAll(powerLock);
                            break;

                        case USB_PERMISSION:
                            notifyAll(permissionLock);
                            break;
                    }
                }).start(),
                IntentAction.toIntentFilter(
                        IntentAction.USB_ATTACHED,
                        IntentAction.USB_PERMISSION,
                        IntentAction.XPRESSENTRY_USB_ATTACHED
                )));
    }

    @NonNull
    protected final Context context;

    private void notifyAll(@NonNull final AtomicBoolean lock) {
        // Setting the flag before notifying lets wait tell a real notification from a timeout.
        synchronized (Objects.requireNonNull(lock)) {
            lock.set(true);
            lock.notifyAll();
        }
    }

    // the flag stays false when the wait ended without a notifyAll
    private void wait(@NonNull final AtomicBoolean lock, @Nullable final Integer timeout) throws InterruptedException {
        synchronized (Objects.requireNonNull(lock)) {
            // Clearing first means only a notifyAll arriving after this point satisfies the wait.
            // The timeout is in milliseconds, and null waits without limit.
            lock.set(false);
            if (timeout == null) lock.wait();
            else lock.wait(timeout);
            if (!lock.get()) throw new RuntimeException("timeout");
        }
    }

    @Override
    public final synchronized void powerOn() throws Throwable {

        if (!isOn()) synchronized (powerLock) {
            Utils.logD(ReaderBase.class, "Power was off");
            _powerOn();
            // This is Object.wait on the reader itself. It pauses up to 3 seconds while still
            // holding powerLock, so an attach broadcast in that window blocks until the wait below
            // releases the monitor.
            if (AndroidDeviceType.DEVICE_TYPE == AndroidDeviceType.XPID_100_F1) wait(3000L);

            // CBM_E3 readers get 10 seconds to appear after power-up, others 5; a timeout surfaces
            // as a RuntimeException from wait.
            final int millis;
            if (AndroidDeviceType.DEVICE_TYPE.fp.readerType == ReaderType.CBM_E3)
                millis = 10000;
            else
                millis = 5000;
            wait(powerLock, millis);
        }

        if (!hasPermission()) {
            synchronized (permissionLock) {
                Utils.logD(ReaderBase.class, "Requesting Permission");
                final UsbManager usbManager = getUsbManager();
                // The answer arrives as the USB_PERMISSION broadcast, whether access is granted or
                // denied; either one wakes the 15-second wait.
                usbManager.requestPermission(getUsbDevice(usbManager),
                        IntentAction.USB_PERMISSION.toPendingIntent(XPressEntry.getInstance().getApplicationContext()));
                wait(permissionLock, 15000);
            }
        }

        initialize();

    }

    @Override
    public final synchronized void powerOff() throws Throwable {
        // Always aborts capture first, and because abortCapture is true, _powerOff runs even when
        // no reader is visible.
        powerOff(true);
    }

    protected final synchronized void powerOff(boolean abortCapture) throws Throwable {
        if (abortCapture) Tryer.tryQuiet(this::abortCapture);
        // Clearing initialized makes the next powerOn rerun the full initialization, including
        // attached components.
        initialized.set(false);
        powerLock.set(false);
        permissionLock.set(false);
        // With abortCapture false, _powerOff is skipped when the reader is no longer visible on
        // the bus.
        if (isOn() || abortCapture) {
            _powerOff();
        }
    }

    protected abstract void initialize(@NonNull UsbDevice usbDevice) throws Throwable;

    protected abstract void _powerOn() throws Throwable;

    protected abstract void _powerOff() throws Throwable;

    @NonNull
    protected UsbManager getUsbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @NonNull
    protected UsbDevice getUsbDevice() throws NoConnectedFingerprintReaderException {
        return getUsbDevice(getUsbManager());
    }

    @NonNull
    protected UsbDevice getUsbDevice(@NonNull UsbManager usbManager) throws NoConnectedFingerprintReaderException {
        // Exactly one matching device is accepted: none throws
        // NoConnectedFingerprintReaderException, and more than one throws a RuntimeException.
        final UsbDevice[] fprs = usbManager.getDeviceList()
                .values()
                .stream()
                .filter(AndroidDeviceType.DEVICE_TYPE.fp.readerType::filter)
                .toArray(UsbDevice[]::new);
        if (fprs.length == 0) {
            throw new NoConnectedFingerprintReaderException();
        } else if (fprs.length != 1) {
            throw new RuntimeException("multiple fingerprint readers connected");
        } else {
            return fprs[0];
        }
    }

    @Override
    public boolean isOn() {
        final UsbDevice[] fprs = getUsbManager().getDeviceList()
                .values()
                .stream()
                .filter(AndroidDeviceType.DEVICE_TYPE.fp.readerType::filter)
                .toArray(UsbDevice[]::new);
        if (fprs.length == 0) {
            return false;
        } else if (fprs.length != 1) {
            throw new RuntimeException("multiple fingerprint readers connected");
        } else {
            return true;
        }
    }

    protected boolean hasPermission() throws Reader.NoConnectedFingerprintReaderException {
        final UsbManager usbManager = getUsbManager();
        return usbManager.hasPermission(getUsbDevice(usbManager));
    }

    /**
     * Attached components are initialized by each later _initialize of this reader; power-off does
     * not clear the list.
     */
    public void attach(@NonNull ExtractorMatcherBase<?> ext) {
        attached.add(ext);
    }

    @Override
    protected final boolean _initialize() throws Throwable {
        // Device setup runs first. Then each attached component's initialize runs through
        // Tryer.tryCatch, and true is returned once the loop completes.
        initialize(getUsbDevice());
        attached.forEach(ext -> Tryer.tryCatch(ext::initialize));
        return true;
    }

    private final AtomicBoolean capturing = new AtomicBoolean(false);

    @Override
    public final boolean isCapturing() {
        return capturing.get();
    }

    private volatile boolean aborted = false;

    private final Object captureLock = new Object();
    private final Object abortLock = new Object();

    /**
     * Lets a _capture implementation check, during the capture, whether an abort was requested;
     * the field is volatile, so the aborting thread's write is visible.
     */
    protected boolean wasAborted() {
        return aborted;
    }

    @Override
    public @NonNull Image capture(int timeout) throws
            NoConnectedFingerprintReaderException,
            AbortedException,
            Throwable {
        // captureLock serializes captures. aborted is reset so an abort aimed at an earlier
        // capture does not end this one.
        synchronized (captureLock) {
            aborted = false;
            if (!isInitialized()) throw new NoConnectedFingerprintReaderException();
            try {
                capturing.set(true);
                return _capture(timeout);
            } finally {
                // Clearing the flag under the capturing monitor pairs with abortCapture's check
                // and wait, so an aborting thread cannot miss this notification.
                synchronized (capturing) {
                    capturing.set(false);
                    capturing.notifyAll();
                }
            }
        }
    }

    protected abstract @NonNull Image _capture(int timeout) throws
            AbortedException,
            Throwable;

    protected abstract void _abortCapture() throws Throwable;

    @Override
    public final void abortCapture() throws Throwable {
        synchronized (abortLock) {
            // Nothing to abort when no capture runs; abortLock keeps concurrent aborts from
            // overlapping.
            if (!capturing.get()) return;
            aborted = true;
            try {
                _abortCapture();
            } catch (Throwable ex) {
                // Restores the flag so the running capture is not treated as aborted when the
                // abort hook failed.
                aborted = false;
                throw ex;
            }
            // block until the running capture has finished
            synchronized (capturing) {
                if (capturing.get()) capturing.wait();
            }
        }
    }

}
