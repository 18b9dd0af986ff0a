/*
 * Serves scanner, MSR and smartcard requests that arrive over binder, through one service
 * registered under "imisccomm" and built once by init(). Most calls first check a caller
 * permission. They then take the lock for their device, pass CommandBase a Message carrying a
 * fresh RequestResult, and wait on that lock until mHandler stores the reply and calls notifyAll.
 * The event code picks which lock the handler wakes and, for some events, fills the shared retCode
 * or retString fields that the caller reads after the wait. Command errors come back as the
 * negated ordinal of the command error. Accepted scanner settings are copied into the getConfig()
 * object and flushed; accepted MSR settings are copied into the getMsrConfig() object.
 */
package com.android.internal.misccomm;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;

/**
 * Binder stub for IMiscComm. The constructor is private, so init() is the only way to get an
 * instance, and every method works through the CommandBase given at construction.
 */
public class misccommInterfaceManager extends IMiscComm.Stub {

	/**
	 * The single instance, read and written only inside init() under the class lock.
	 */
	static private misccommInterfaceManager sInstance;
	/**
	 * All device requests, the scanner config from getConfig() and the MSR config from
	 * getMsrConfig() are reached through this object. It is assigned once in the constructor and
	 * never reassigned.
	 */
	protected CommandBase mCommandsInterface;

	protected Context mContext;

	/**
	 * Shared between mHandler and the calling thread. The GET_INT_DONE reply writes retCode and
	 * the GET_STRING_DONE reply writes retString. Each caller that uses them resets them under
	 * mScannerLock before sending, so a reply with no value leaves -1 or null. The caller reads
	 * them only after its wait loop ends.
	 */
	protected int retCode;
	protected String retString;
	/**
	 * Filled by mHandler for GET_RAW_DONE and GET_OBJECT_DONE replies. retRaw gets a fresh copy of
	 * the reply array, while retObject holds the reply object itself.
	 */
	protected byte[] retRaw;
	protected Object retObject;

    /**
     * Each device has its own monitor. The monitor keeps that device's calls in sequence and is
     * also the object its callers wait on for replies, so a pending scanner request does not block
     * MSR or smartcard calls. mHandler notifies the lock that matches the event code, so each
     * request must wait on the lock its event maps to, or it is never woken.
     */
    private final Object mScannerLock = new Object();
    private final Object mSmartcardLock = new Object();
    private final Object mMsrLock = new Object();
	/**
	 * Gets the single instance of the misccommInterfaceManager
	 *
	 * @return the global singleton object of this misccommInterfaceManager
	 */
	static misccommInterfaceManager init(Context context, CommandBase ci) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] init");

		// The class lock makes concurrent first calls build exactly one instance. A later call
		// ignores its own context and ci, logs through logwtf, and returns the instance built by
		// the first call.
		synchronized (misccommInterfaceManager.class) {
			if (sInstance == null) {
				sInstance = new misccommInterfaceManager(context, ci);
			} else {
				misccommLog.logwtf("[misccommInterfaceManager] "
						+ "init() called multiple times!  sInstance = "
						+ sInstance);
			}

			return sInstance;
		}
	}

	/**
	 * Initializes a new misccommInterfaceManager and publishes it to the
	 * global ServiceManager if no "imisccomm" service is registered yet.
	 * Called from init().
	 *
	 * @param context is the context to be stored.
	 * @param ci is the CommandsInterface to be stored.
	 */
	private misccommInterfaceManager(Context context,
			CommandBase ci) {
		// Store the context and CommandsInterface
		mCommandsInterface = ci;
		// mHandler is an instance field initializer, and Java runs those before the constructor
		// body. The handler therefore already exists when the service is published below, and
		// replies can be delivered as soon as a client calls in.
		mContext = context;

		/*
		 * Publish this service unless one is already registered.
		 */
		if (ServiceManager.getService("imisccomm") == null) {
			// When the name is already taken, this instance is not published, but init() still
			// stores and returns it. Clients that look the service up by name then reach the
			// earlier binder, not this object.
			ServiceManager.addService("imisccomm", this);
		}
	}

	/**
	 * Re-sends the stored scanner config to the device by calling the public setters in a fixed
	 * order, reading each value from the live config object. A setter that succeeds writes the
	 * same value back and flushes. The method holds no lock itself, so other scanner calls can run
	 * between steps. Only BCRSetAllReadable's return decides the result: if BCRSetReadMode returns
	 * -2 but BCRSetAllReadable returns 0, the method still returns true. BCRSetOutputMode and
	 * BCRSetSuffixChar only rewrite the config.
	 */
	@Override
	public boolean BCRConfigDefault() {
		// Each BCRSet call below checks the scanner permission
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] " + "configDefault");
		int result = -1;
		BCRConfig config = mCommandsInterface.getConfig();
		BCRSetOutputMode(config.mOutputMode);
		BCRSetReadMode(config.mReadMode);
		BCRSetReadTimeOption(config.mReadTime);
		BCRSetNegativeBarcode(config.mFlag);
		BCRSetRedundancy(config.mRedundancy);
		BCRSetMarginCheck(config.mMargin);
		BCRSetSuffixChar(config.mSuffixByte);
		result = BCRSetAllReadable(config.mAllReadable);
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] "
					+ "configDefault result :" + result);
		// result starts at -1 but is always overwritten by BCRSetAllReadable's return, so it is
		// true for 0 and false for any negated error code.
		return result >= 0 ? true : false;
	}

	/**
	 * Shows the request-and-wait round trip that the later device calls repeat. The caller is
	 * checked for scanner permission, takes mScannerLock, sends the request, then blocks until
	 * mHandler stores the reply. It returns 0 when the reply has no exception, and otherwise the
	 * negated ordinal of the command error.
	 */
	@Override
	public int scanner_set_trig() {

		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] " + "scanner_set_trig");
		enforceScannerPermission("scanner set trig");

        synchronized (mScannerLock) {
            // Each call has its own RequestResult because notifyAll wakes every thread waiting on
            // mScannerLock. The loop test on this object's ar sends threads whose own reply has
            // not arrived back to waiting. The same test also absorbs spurious wakeups.
            RequestResult result = new RequestResult();

            // obtainMessage puts result into msg.obj. The handler casts msg.obj to an AsyncResult
            // and finds result again in its userObj, so CommandBase must wrap the original obj in
            // an AsyncResult before sending the message back.
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_TRIG_DONE, result);
            mCommandsInterface.scanner_set_trig(msg);
            int returnValue = 0;
            // No reply can be lost. The handler sets ar before it enters the synchronized block,
            // and the caller tests ar and calls wait while holding the same lock. If the reply is
            // stored before the test, the wait is skipped. If it is stored after, the handler's
            // notifyAll cannot run until wait has released the lock.
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    // The command error is mapped to a non-positive code: ordinal 3 gives -3. The
                    // cast requires every exception reported here to be a CommandsException; any
                    // other type throws ClassCastException back to the binder caller.
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while scanner_set_trig");
            }

            // Returned while still holding mScannerLock; the lock is released as the synchronized
            // block exits.
            return returnValue;
        }
	}

	/**
	 * Notification mode lives only in the config. Nothing is sent to the device: the field is
	 * written and flushed under mScannerLock, and 1 is returned for any mode. The device setters
	 * further down return 0 on success instead.
	 */
	@Override
	public int BCRSetNotificationMode(int mode) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] "
					+ "BCRSetNotificationMode: " + mode);
		enforceScannerPermission("BCRSetNotificationMode");

		synchronized (mScannerLock) {
			mCommandsInterface.getConfig().mNotificationMode = mode;
			mCommandsInterface.getConfig().flush();
		}

		return 1;
	}

	/**
	 * Answers from the in-memory config, not from the device, so it reports the last value stored
	 * by BCRSetNotificationMode or loaded with the config.
	 */
	@Override
	public int BCRGetNotificationMode() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetNotificationMode");

		synchronized (mScannerLock) {
			return mCommandsInterface.getConfig().mNotificationMode;
		}
	}

	/**
	 * Stores the path exactly as given, null included, and flushes. The file is not opened or
	 * checked here, and 1 is returned whatever the path.
	 */
	@Override
	public int BCRSetNotificationFile(String filename) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] "
					+ "BCRSetNotificationFile:" + filename);
		enforceScannerPermission("BCRSetNotificationFile");

		synchronized (mScannerLock) {
			mCommandsInterface.getConfig().mNotificationFilepath = filename;
			mCommandsInterface.getConfig().flush();
		}

		return 1;
	}

	@Override
	public String BCRGetNotificationFile() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetNotificationFile");

		synchronized (mScannerLock) {
			return mCommandsInterface.getConfig().mNotificationFilepath;
		}
	}

	/**
	 * Passes the icon state to CommandBase first, then records it in the config as 1 or 0 and
	 * flushes. Both steps happen under mScannerLock, so BCRGetShowIcon, which takes the same lock,
	 * never sees one step without the other.
	 */
	@Override
	public int BCRSetShowIcon(boolean enable) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] "
					+ "BCRSetShowIcon: " + enable);
		enforceScannerPermission("BCRSetShowIcon");

		synchronized (mScannerLock) {
			mCommandsInterface.setBCRIconState(enable);
			mCommandsInterface.getConfig().mShowIcon = enable ? 1 : 0;
			mCommandsInterface.getConfig().flush();
		}

		return 1;
	}

	/**
	 * Returns the stored 1 or 0 from the config rather than asking CommandBase for the icon state.
	 */
	@Override
	public int BCRGetShowIcon() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetNotificationMode");

		synchronized (mScannerLock) {
			return mCommandsInterface.getConfig().mShowIcon;
		}
	}

	/**
	 * Forwards type to CommandBase with EVENT_SCANNER_SET_STRING_DONE and reports only the status
	 * code. Whatever the device does, no config field is written here.
	 */
	@Override
	public int BCRSetDefault(String type) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetDefault");

        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_STRING_DONE, result);
            mCommandsInterface.BCRSetDefault(type, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetDefault");
            }

            return returnValue;
        }
	}

	/**
	 * Output mode is written only to the config and flushed; no device request is made, and 0 is
	 * always returned.
	 */
	@Override
	public int BCRSetOutputMode(int mode) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetOutputMode");

		synchronized (mScannerLock) {
			mCommandsInterface.getConfig().mOutputMode = mode;
			mCommandsInterface.getConfig().flush();
			return 0;
		}
	}

	/**
	 * Reads through CommandBase, not the config field that BCRSetOutputMode writes.
	 */
	@Override
	public int BCRGetOutputMode() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetOutputMode");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetOutputMode();
		}
	}

	/**
	 * Uses the void-reply event, so only success or failure matters. The result is 0, or the
	 * negated error ordinal.
	 */
	@Override
	public int BCRTriggerPress() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRTriggerPress");

        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_VOID_DONE, result);
            mCommandsInterface.BCRTriggerPress(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRTriggerPress");
            }

            return returnValue;
        }
	}

	/**
	 * Mirrors BCRTriggerPress with a release request. No config field tracks the trigger state.
	 */
	@Override
	public int BCRTriggerRelease() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRTriggerRelease");

        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_VOID_DONE, result);
            mCommandsInterface.BCRTriggerRelease(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRTriggerRelease");
            }

            return returnValue;
        }
	}

	/**
	 * The config is written only after the device accepts the value. The field is updated and
	 * flushed only when the reply carries no exception, so a rejected value leaves the old one
	 * stored. For example, volume 5 rejected with error ordinal 2 returns -2 and leaves
	 * mBuzzerVolume unchanged. An interrupted wait also skips the update and returns 0. The device
	 * setters below that write the config inside the try follow the same rule.
	 */
	@Override
	public int BCRSetBuzzerStatus(int BuzzerVolume) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetBuzzerStatus");

        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetBuzzerStatus(BuzzerVolume, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mBuzzerVolume = BuzzerVolume;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetBuzzerStatus");
            }

            return returnValue;
        }
	}

	/**
	 * Delegates to CommandBase under mScannerLock. There is no request/wait round trip, so the
	 * result comes back on the calling thread.
	 */
	@Override
	public int BCRGetBuzzerStatus() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetBuzzerStatus");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetBuzzerStatus();
		}
	}

	/**
	 * Returns the array CommandBase already holds from getBarcodeData. No device request is sent,
	 * so this does not trigger a scan.
	 */
	@Override
	public byte[] BCRReadBarcode() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRReadBarcode");

		synchronized (mScannerLock) {
			return mCommandsInterface.getBarcodeData();
		}
	}

	/**
	 * Read mode is sent to the device, and mReadMode is stored only on success. BCRConfigDefault
	 * and BCRRestore both replay this setter.
	 */
	@Override
	public int BCRSetReadMode(int mode) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetReadMode");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetReadMode(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mReadMode = mode;
                    mCommandsInterface.getConfig().flush();            
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetReadMode");
            }

            return returnValue;
         }
}

	@Override
	public int BCRGetReadMode() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetReadMode");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetReadMode();
		}
	}

	/**
	 * Same round trip as the other int setters. mReadTime is updated and flushed only when the
	 * device reply has no exception.
	 */
	@Override
	public int BCRSetReadTimeOption(int time) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetReadTimeOption");
        synchronized (mScannerLock) {

            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetReadTimeOption(time, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mReadTime = time;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetReadTimeOption");
            }

            return returnValue;
        }
	}

	@Override
	public int BCRGetReadTimeOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetReadTimeOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetReadTimeOption();
		}
	}

	/**
	 * The value is stored in the config field mFlag, which BCRConfigDefault reads back when
	 * re-sending the negative-barcode setting.
	 */
	@Override
	public int BCRSetNegativeBarcode(int flag) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetNegativeBarcode");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetNegativeBarcode(flag, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mFlag = flag;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetNegativeBarcode");
            }

            return returnValue;
         }
	}

	@Override
	public int BCRGetNegativeBarcode() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetNegativeBarcode");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetNegativeBarcode();
		}
	}

	/**
	 * level is passed through unchanged and kept in mRedundancy once the device accepts it. No
	 * range check is made here.
	 */
	@Override
	public int BCRSetRedundancy(int level) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetRedundancy");
        synchronized (mScannerLock) {

            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetRedundancy(level, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mRedundancy = level;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetRedundancy");
            }

            return returnValue;
         }
	}

	@Override
	public int BCRGetRedundancy() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetRedundancy");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetRedundancy();
		}
	}

	/**
	 * enable is an int, not a boolean, and is kept exactly as given in mMargin after the device
	 * accepts it.
	 */
	@Override
	public int BCRSetMarginCheck(int enable) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetMarginCheck");
        synchronized (mScannerLock) {

            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetMarginCheck(enable, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mMargin = enable;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetMarginCheck");
            }

            return returnValue;
        }
	}

	@Override
	public int BCRGetMarginCheck() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetMarginCheck");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetMarginCheck();
		}
	}

	/**
	 * The version comes back through the shared retString. It is reset to null under the lock,
	 * filled by mHandler's GET_STRING_DONE case, and read after the wait. When the reply carries
	 * an exception, the exception's toString() is returned instead of a version. An interrupted
	 * wait returns null.
	 */
	@Override
	public String BCRGetFirmwareVersion() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetFirmwareVersion");

        synchronized (mScannerLock) {
        	retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_GET_STRING_DONE, result);
            mCommandsInterface.BCRGetFirmwareVersion(msg);
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                	//retString is assigned at HandleMessge.
                }
                else {
                	retString = result.ar.exception.toString();
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRGetFirmwareVersion");
            }

            return retString;
         }
	}

	@Override
	public int BCRGetModuleType() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetModuleType");

        synchronized (mScannerLock) {
        	// Reset before sending so that a reply with a null result leaves -1. mHandler copies
        	// the Integer into retCode only when the result is non-null. A command error
        	// overwrites it with the negated ordinal, so ordinal 4 gives -4.
        	retCode = -1;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_GET_INT_DONE, result);
            mCommandsInterface.BCRGetModuleType(msg);
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                	//retCode is assigned at HandleMessge.
                }
                else {
                	int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    retCode = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRGetModuleType");
            }

            return retCode;
         }
	}

	/**
	 * Works the same way as BCRGetFirmwareVersion: the shared retString is filled by the
	 * GET_STRING_DONE reply, or replaced by the exception text on a command error.
	 */
	@Override
	public String BCRGetLibraryVersion() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetLibraryVersion");

        synchronized (mScannerLock) {
        	retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_GET_STRING_DONE, result);
            mCommandsInterface.BCRGetLibraryVersion(msg);
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                	//retString is assigned at HandleMessge.
                }
                else {
                	retString = result.ar.exception.toString();
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRGetLibraryVersion");
            }

            return retString;
         }
	}

	/**
	 * Sends cmd as a string through CommandBase. The config is not changed whatever the command
	 * does, so later config replays will not repeat it.
	 */
	@Override
	public int BCRSendCommand(String cmd) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSendCommand");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_STRING_DONE, result);
            mCommandsInterface.BCRSendCommand(cmd, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSendCommand");
            }

            return returnValue;
         }
	}

	/**
	 * Input is checked before the lock is taken. A null array, or one whose length is not 4 (a
	 * 3-byte array, say), returns -1 without contacting the device. After the device accepts the
	 * prefix, exactly four bytes are copied into the config's mPrefixByte, which must hold at
	 * least four.
	 */
	@Override
	public int BCRSetPrefixChar(byte[] pPrefixByte) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetPrefixChar");

		if (pPrefixByte == null || pPrefixByte.length != 4)
			return -1;
		synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetPrefixChar(pPrefixByte, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    System.arraycopy(pPrefixByte, 0, mCommandsInterface.getConfig().mPrefixByte, 0,
                            4);
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetPrefixChar");
            }

            return returnValue;
         }
	}

	/**
	 * Delegates straight to CommandBase, with no request/wait round trip and no use of
	 * mScannerLock.
	 */
	@Override
	public byte[] BCRGetPrefixChar() {
		return mCommandsInterface.BCRGetPrefixChar();
	}

	/**
	 * Unlike the prefix, the suffix is only stored: after the same 4-byte length check, the bytes
	 * are copied into mSuffixByte and flushed. No device request is made, and the method returns
	 * 0, or -1 on bad input.
	 */
	@Override
	public int BCRSetSuffixChar(byte[] pSuffixByte) {
		enforceScannerPermission("BCRSetSuffixChar");
		if (pSuffixByte == null || pSuffixByte.length != 4)
			return -1;
		System.arraycopy(pSuffixByte, 0, mCommandsInterface.getConfig().mSuffixByte, 0,
				4);
		mCommandsInterface.getConfig().flush();
		return 0;
	}

	@Override
	public byte[] BCRGetSuffixChar() {
		return mCommandsInterface.BCRGetSuffixChar();
	}

	/**
	 * code selects an entry in mReadableCode and must be a valid index into that array. Otherwise
	 * the store after a successful reply throws ArrayIndexOutOfBoundsException even though the
	 * device has already accepted the setting.
	 */
	@Override
	public int BCRSetReadableCode(int code, int activation) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetReadableCode");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetReadableCode(code, activation, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mReadableCode[code] = activation;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetReadableCode");
            }

            return returnValue;
         }
	}

	/**
	 * Reads through CommandBase, passing code unchanged, under mScannerLock.
	 */
	@Override
	public int BCRGetReadableCode(int code) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetReadableCode");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetReadableCode(code);
		}
	}

	/**
	 * Stores enable in mAllReadable on success. BCRConfigDefault uses this call's return alone as
	 * its overall result.
	 */
	@Override
	public int BCRSetAllReadable(int enable) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetAllReadable");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetAllReadable(enable, msg);
            int returnValue = 0;

            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mAllReadable = enable;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetAllReadable");
            }

            return returnValue;
         }
	}

	@Override
	public int BCRGetAllReadable() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetAllReadable");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetAllReadable();
		}
	}

	/**
	 * The accepted length is stored at mLength[code][line], so both code and line must be valid
	 * indexes into that two-level array. Otherwise the store throws after the device has already
	 * accepted the value.
	 */
	@Override
	public int BCRSetBarcodeLength(int code, int line, int nLen) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetBarcodeLength");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetBarcodeLength(code, line, nLen, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mLength[code][line] = nLen;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetBarcodeLength");
            }
            return returnValue;
         }
	}

	@Override
	public int BCRGetBarcodeLength(int code, int line) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetBarcodeLength");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetBarcodeLength(code, line);
		}
	}

	/**
	 * The boolean is stored as 1 or 0 in mGS1Conversion once the device accepts it.
	 */
	@Override
	public int BCRSetGS1Conversion(boolean enabled) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetGS1Conversion");
        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_INT_DONE, result);
            mCommandsInterface.BCRSetGS1Conversion(enabled, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mGS1Conversion = enabled ? 1
                            : 0;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetGS1Conversion");
            }

            return returnValue;
         }
	}

	@Override
	public boolean BCRGetGS1Conversion() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetGS1Conversion");

		synchronized (mScannerLock) {
			// Only a stored value of exactly 1 maps to true; 0, 2 or any other value gives false.
			// BCRRestore treats any value of 1 or more as enabled.
			return mCommandsInterface.BCRGetGS1Conversion() == 1 ? true : false;
		}
	}

	// UPC
	@Override
	public int BCRSetUPCOption(UPC_Option mode) {
		// The symbology-option setters from here to KOREANPA share one shape: an
		// EVENT_SCANNER_SET_DONE request, and on success the option object itself is stored in its
		// config field and flushed. The returned int comes from returnValue; the retString reset
		// plays no part in it.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetUPCOption");
        synchronized (mScannerLock) {
        	retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetUPCOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mUPCOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetUPCOption");
            }

            return returnValue;        	
         }
	}

	/**
	 * Returns the option CommandBase reports, under mScannerLock.
	 */
	@Override
	public UPC_Option BCRGetUPCOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetUPCOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetUPCOption();
		}
	}

	// EAN
	@Override
	public int BCRSetEANOption(EAN_Option mode) {
		// The EAN option object is kept in mEANOption only when the device accepts it; otherwise
		// the negated error ordinal is returned and the old option stays.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetEANOption");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetEANOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mEANOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetEANOption");
            }

            return returnValue;        	
         }
	}

	/**
	 * Delegates to CommandBase while holding mScannerLock.
	 */
	@Override
	public EAN_Option BCRGetEANOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetEANOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetEANOption();
		}
	}

	// CODE39
	@Override
	public int BCRSetCODE39Option(CODE39_Option mode) {
		// Same round trip as the UPC setter. On success the CODE39 option object is stored in
		// mCODE39Option and flushed.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetCODE39Option");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetCODE39Option(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mCODE39Option = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetCODE39Option");
            }

            return returnValue;        	
         }
	}

	@Override
	public CODE39_Option BCRGetCODE39Option() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetCODE39Option");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetCODE39Option();
		}
	}

	// CODABAR
	@Override
	public int BCRSetCODABAROption(CODABAR_Option mode) {
		// Stores the CODABAR option object in mCODABAROption after the device reply carries no
		// exception.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetCODABAROption");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetCODABAROption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mCODABAROption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetCODABAROption");
            }

            return returnValue;        	
         }
	}

	@Override
	public CODABAR_Option BCRGetCODABAROption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetCODABAROption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetCODABAROption();
		}
	}

	// CODE25S
	@Override
	public int BCRSetCODE25SOption(CODE25S_Option mode) {
		// The CODE25S option goes to the device first, and mCODE25SOption changes only if that
		// request succeeds.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetCODE25SOption");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetCODE25SOption(mode, msg);

            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mCODE25SOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetCODE25SOption");
            }

            return returnValue;        	
         }
	}

	@Override
	public CODE25S_Option BCRGetCODE25SOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetCODE25SOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetCODE25SOption();
		}
	}

	// CODE128
	@Override
	public int BCRSetCODE128Option(CODE128_Option mode) {
		// On success the CODE128 option object is recorded in mCODE128Option and the config is
		// flushed.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetCODE128Option");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetCODE128Option(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mCODE128Option = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetCODE128Option");
            }

            return returnValue;        	
         }
	}

	@Override
	public CODE128_Option BCRGetCODE128Option() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetCODE128Option");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetCODE128Option();
		}
	}

	// IATA
	@Override
	public int BCRSetIATAOption(IATA_Option mode) {
		// The IATA option object replaces mIATAOption only on a reply without an exception.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetIATAOption");

        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetIATAOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mIATAOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetIATAOption");
            }

            return returnValue;        	
         }
	}

	@Override
	public IATA_Option BCRGetIATAOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetIATAOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetIATAOption();
		}
	}

	// MSI
	@Override
	public int BCRSetMSIOption(MSI_Option mode) {
		// On success the MSI option object is written to mMSIOption and flushed. A rejected option
		// returns the negated error ordinal.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetMSIOption");


        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetMSIOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mMSIOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetMSIOption");
            }

            return returnValue;        	
         }
	}

	@Override
	public MSI_Option BCRGetMSIOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetMSIOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetMSIOption();
		}
	}

	// UK PLESSEY
	@Override
	public int BCRSetUKOption(UK_Option mode) {
		// The UK option object is stored in mUKOption only when the device accepts it.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetUKOption");

        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetUKOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mUKOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetUKOption");
            }

            return returnValue;        	
         }
	}

	@Override
	public UK_Option BCRGetUKOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetUKOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetUKOption();
		}
	}

	// TELEPEN
	@Override
	public int BCRSetTELEPENOption(TELEPEN_Option mode) {
		// On success the TELEPEN option object is kept in mTELEPENOption and flushed.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetTELEPENOption");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetTELEPENOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mTELEPENOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetTELEPENOption");
            }

            return returnValue;        	
         }
	}

	@Override
	public TELEPEN_Option BCRGetTELEPENOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetTELEPENOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetTELEPENOption();
		}
	}

	// CODE11
	@Override
	public int BCRSetCODE11Option(CODE11_Option mode) {
		// The CODE11 option object goes into mCODE11Option only after the device accepts it.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetCODE11Option");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetCODE11Option(mode, msg);

            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mCODE11Option = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetCODE11Option");
            }

            return returnValue;        	
         }
	}

	@Override
	public CODE11_Option BCRGetCODE11Option() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetCODE11Option");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetCODE11Option();
		}
	}

	// KOREANPA
	@Override
	public int BCRSetKOREANPAOption(KOREANPA_Option mode) {
		// Last of the symbology setters. On success the KOREANPA option object is stored in
		// mKOREANPAOption, and BCRRestore replays it last.
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRSetKOREANPAOption");
        synchronized (mScannerLock) {
            retString = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_DONE, result);
            mCommandsInterface.BCRSetKOREANPAOption(mode, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                    mCommandsInterface.getConfig().mKOREANPAOption = mode;
                    mCommandsInterface.getConfig().flush();
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRSetKOREANPAOption");
            }

            return returnValue;        	
         }
	}

	@Override
	public KOREANPA_Option BCRGetKOREANPAOption() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetKOREANPAOption");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRGetKOREANPAOption();
		}
	}

	/**
	 * Delegates to CommandBase's BCRBackupSettings with the path as given and returns its boolean.
	 * The config is not flushed here first.
	 */
	@Override
	public boolean BCRBackup(String path) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRBackupSettings");

		synchronized (mScannerLock) {
			return mCommandsInterface.BCRBackupSettings(path);
		}
	}

	/**
	 * Loads the file into a new BCRConfig, not the live one, then replays every field through the
	 * public setters. Each setter that succeeds copies its value into the live config, so the live
	 * config ends up holding the loaded values. A failing step does not stop later ones. If the
	 * file fails to load, result is -1, nothing is sent and false is returned. Notification and
	 * icon settings are not replayed.
	 */
	@Override
	public boolean BCRRestore(String path) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRRestoreSettings");

		int result = 0;
		BCRConfig config = new BCRConfig();
		if (!config.loadBCRConfig(path)) {
			result = -1;
		} else {
			// Results are combined with bitwise OR, so any negative code sets the sign bit and
			// makes the total negative. For example, 0 | 0 | -2 gives -2 and the method returns
			// false, while all zeros give 0 and true. BCRSetOutputMode and BCRSetSuffixChar return
			// 0 here unless the suffix length check fails.
			result |= BCRSetOutputMode(config.mOutputMode);
			result |= BCRSetBuzzerStatus(config.mBuzzerVolume);
			result |= BCRSetReadMode(config.mReadMode);
			result |= BCRSetReadTimeOption(config.mReadTime);
			result |= BCRSetNegativeBarcode(config.mFlag);
			result |= BCRSetRedundancy(config.mRedundancy);
			result |= BCRSetMarginCheck(config.mMargin);
			result |= BCRSetPrefixChar(config.mPrefixByte);
			result |= BCRSetSuffixChar(config.mSuffixByte);

			// Each index i of the loaded mReadableCode array is replayed as its own code number,
			// so the loaded array must not be longer than the live one.
			for (int i = 0; i < config.mReadableCode.length; i++)
				result |= BCRSetReadableCode(i, config.mReadableCode[i]);
			result |= BCRSetAllReadable(config.mAllReadable);

			// Any stored value of 1 or more counts as enabled.
			result |= BCRSetGS1Conversion(config.mGS1Conversion >= 1);

			result |= BCRSetUPCOption(config.mUPCOption);
			result |= BCRSetEANOption(config.mEANOption);
			result |= BCRSetCODE39Option(config.mCODE39Option);
			result |= BCRSetCODABAROption(config.mCODABAROption);
			result |= BCRSetCODE25SOption(config.mCODE25SOption);
			result |= BCRSetCODE128Option(config.mCODE128Option);
			result |= BCRSetIATAOption(config.mIATAOption);
			result |= BCRSetMSIOption(config.mMSIOption);
			result |= BCRSetUKOption(config.mUKOption);
			result |= BCRSetTELEPENOption(config.mTELEPENOption);
			result |= BCRSetCODE11Option(config.mCODE11Option);
			result |= BCRSetKOREANPAOption(config.mKOREANPAOption);
		}

		return result >= 0 ? true : false;
	}

	/**
	 * Sends a void-reply enable request; the config is not touched. The result is 0, or the
	 * negated error ordinal.
	 */
	@Override
	public int BCREnable() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCREnable");

        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_VOID_DONE, result);
            mCommandsInterface.BCREnable(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCREnable");
            }

            return returnValue;
        }
	}

	/**
	 * Counterpart of BCREnable with the same void-reply handling.
	 */
	@Override
	public int BCRDisable() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRDisable");


        synchronized (mScannerLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_SET_VOID_DONE, result);
            mCommandsInterface.BCRDisable(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRDisable");
            }

            return returnValue;
        }
	}

	/**
	 * Works like BCRGetModuleType: retCode is reset to -1, filled by the GET_INT_DONE reply when
	 * its result is non-null, or replaced by the negated error ordinal.
	 */
	@Override
	public int BCRGetStatus() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceScannerPermission("BCRGetStatus");

        synchronized (mScannerLock) {
        	retCode = -1;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_SCANNER_GET_INT_DONE, result);
            mCommandsInterface.BCRGetStatus(msg);
            try {
                while (result.ar == null) mScannerLock.wait();
                if (result.ar.exception == null) {
                	//retCode is assigned at HandleMessge.
                }
                else {
                	int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    retCode = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while BCRGetStatus");
            }

            return retCode;
         }
	}

    /**
     * enforceCallingPermission throws SecurityException when the binder caller lacks the named
     * permission. Nested calls made within the same incoming transaction, such as restore replays,
     * are checked against that same caller.
     */
    protected void enforcemMsrPermission(String message) {
        mContext.enforceCallingPermission(
                "android.permission.MSR_OPERATION", message);
    }

	/**
	 * MSR requests use mMsrLock and EVENT_MSR_OPERATION_DONE. Their values are read from ar.result
	 * by the waiting thread, not from the shared ret fields.
	 */
	@Override
	public int setMsrEnable() {
	    if (misccommLog.isLoggable(3))
	        misccommLog.logd("[misccommInterfaceManager] ");
	    enforcemMsrPermission("setMsrEnable");
	    synchronized (mMsrLock) {
	        RequestResult result = new RequestResult();
	        Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
	        mCommandsInterface.setMsrEnable(msg);
	        int returnValue = 0;
	        try {
	            while (result.ar == null) mMsrLock.wait();
	            if (result.ar.exception != null) {
	                int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
	                returnValue = (error > 0)  ? (error * -1) : error;
	            }
	        } catch (InterruptedException e) {
	            if (misccommLog.isLoggable(6))
	                misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrEnable");
	        }
	        return returnValue;
	    }
	}

	@Override
	public int setMsrDisable() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrDisable");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrDisable(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrDisable");
            }
            return returnValue;
        }
	}

	/**
	 * Returns the Integer from the reply, or 0 when the reply carries a null result. A command
	 * error gives the negated ordinal, as elsewhere.
	 */
	@Override
	public int getMsrStatus() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("getMsrStatus");

		synchronized (mMsrLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
			mCommandsInterface.getMsrStatus(msg);
			int returnValue = 0;
			try {
				while (result.ar == null) mMsrLock.wait();
				if (result.ar.exception == null) {
					if (result.ar.result != null) {
						returnValue = (Integer) result.ar.result;
						misccommLog.logd("test return returnValue = " + returnValue);
					}
				} else {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getMsrStatus");
			}
			return returnValue;
		}
	}

	/**
	 * Only the status code is returned; any result carried by the reply is not read.
	 */
	@Override
	public int msrOpen() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("msrOpen");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.msrOpen(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while msrOpen");
            }

            return returnValue;
        }
	}

	/**
	 * Same as msrOpen with a close request. It reports 0 or the negated error ordinal.
	 */
	@Override
	public int msrClose() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("msrClose");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.msrClose(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while msrClose");
            }

            return returnValue;
        }
	}

	/**
	 * Sends a request with no arguments and reports only its status; no MSR config field changes.
	 */
	@Override
	public int setMsrCommand() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrCommand");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrCommand(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrCommand");
            }

            return returnValue;
        }
	}

	/**
	 * Despite the get prefix, only 0 or the negated error ordinal is returned; ar.result is never
	 * read.
	 */
	@Override
	public int getMsrCommand() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("getMsrCommand");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.getMsrCommand(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getMsrCommand");
            }

            return returnValue;
        }
	}

	/**
	 * type and data are sent to the device first. Only after a reply without an exception are they
	 * mirrored into the MSR config by saveMsrFixToConfig. An interrupted wait returns 0 and leaves
	 * the config unchanged.
	 */
	@Override
	public int setMsrPrefixSuffix(int type, String data) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrPrefixSuffix");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrPrefixSuffix(type, data, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                    saveMsrFixToConfig(type, data);
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrPrefixSuffix");
            }

            return returnValue;        	
         }
	}

	// type: 0/1 pack prefix/suffix, 2..7 track 1..3 prefix/suffix
	private void saveMsrFixToConfig(int type, String data) {
		// A type outside 0 to 7 matches no branch and changes nothing, so type 8 reaches the
		// device but is never recorded.
		if(type == 0)
			mCommandsInterface.getMsrConfig().mPackPrefix = data;
		else if(type == 1)
			mCommandsInterface.getMsrConfig().mPackSuffix = data;
		else if(type == 2)
			mCommandsInterface.getMsrConfig().mTrack1Prefix = data;
		else if(type == 3)
			mCommandsInterface.getMsrConfig().mTrack1Suffix = data;
		else if(type == 4)
			mCommandsInterface.getMsrConfig().mTrack2Prefix = data;
		else if(type == 5)
			mCommandsInterface.getMsrConfig().mTrack2Suffix = data;
		else if(type == 6)
			mCommandsInterface.getMsrConfig().mTrack3Prefix = data;
		else if(type == 7)
			mCommandsInterface.getMsrConfig().mTrack3Suffix = data;
	}

	/**
	 * All ten track settings travel in one request. After a reply without an exception, the same
	 * values are copied into the MSR config, so restoreMsrConfigCmd can replay them later.
	 */
	@Override
	public int setMsrOutputMode(int mTrack1OutputEnable, int mTrack2OutputEnable, int mTrack3OutputEnable,
			byte mTrack1StartS, byte mTrack1EndS, byte mTrack2StartS, byte mTrack2EndS,
			byte mTrack3StartS, byte mTrack3EndS, int mTrackOrder) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrOutputMode");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrOutputMode(mTrack1OutputEnable, mTrack2OutputEnable, mTrack3OutputEnable,
            		mTrack1StartS, mTrack1EndS, mTrack2StartS, mTrack2EndS,
            		mTrack3StartS, mTrack3EndS, mTrackOrder, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	saveMsrOutputModeToConfig(mTrack1OutputEnable, mTrack2OutputEnable, mTrack3OutputEnable,
                			mTrack1StartS, mTrack1EndS, mTrack2StartS, mTrack2EndS,
                			mTrack3StartS, mTrack3EndS, mTrackOrder);                
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrOutputMode");
            }

            return returnValue;        	
         }
	}

	/**
	 * Copies each argument into the MSR config field of the same name. Only the in-memory object
	 * from getMsrConfig() is updated.
	 */
	private void saveMsrOutputModeToConfig(int mTrack1OutputEnable, int mTrack2OutputEnable, int mTrack3OutputEnable,
			byte mTrack1StartS, byte mTrack1EndS, byte mTrack2StartS, byte mTrack2EndS,
			byte mTrack3StartS, byte mTrack3EndS, int mTrackOrder) {
		mCommandsInterface.getMsrConfig().mTrack1OutputEnable = mTrack1OutputEnable;
		mCommandsInterface.getMsrConfig().mTrack2OutputEnable = mTrack2OutputEnable;
		mCommandsInterface.getMsrConfig().mTrack3OutputEnable = mTrack3OutputEnable;

		mCommandsInterface.getMsrConfig().mTrack1StartS = mTrack1StartS;
		mCommandsInterface.getMsrConfig().mTrack2StartS = mTrack2StartS;
		mCommandsInterface.getMsrConfig().mTrack3StartS = mTrack3StartS;

		mCommandsInterface.getMsrConfig().mTrack1EndS = mTrack1EndS;
		mCommandsInterface.getMsrConfig().mTrack2EndS = mTrack2EndS;
		mCommandsInterface.getMsrConfig().mTrack3EndS = mTrack3EndS;

		mCommandsInterface.getMsrConfig().mTrackOrder = mTrackOrder;
	}

	/**
	 * mode, readerStatus and buzzerStatus are stored together in the MSR config only after the
	 * device accepts all three in one request.
	 */
	@Override
	public int setMsrMrb(int mode, boolean readerStatus, boolean buzzerStatus) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrMrb");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrMrb(mode, readerStatus, buzzerStatus, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	saveMsrMrbToConfig(mode, readerStatus, buzzerStatus);     
                }
                else {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrMrb");
            }

            return returnValue;        	
         }
	}

	/**
	 * Writes the three values into the in-memory MSR config.
	 */
	private void saveMsrMrbToConfig(int mode, boolean readerStatus, boolean buzzerStatus) {
		mCommandsInterface.getMsrConfig().mMode = mode;
		mCommandsInterface.getMsrConfig().mReaderStatus = readerStatus;
		mCommandsInterface.getMsrConfig().mBuzzerStatus = buzzerStatus;
	}

	/**
	 * The keymap is sent but not stored in the MSR config, so restoreMsrConfigCmd has nothing to
	 * replay it from.
	 */
	@Override
	public int setMsrKeymap(byte[] keymap) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrKeymap");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrKeymap(keymap, msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrKeymap");
            }

            return returnValue;
        }
	}

	/**
	 * Asks the device to reset its MSR settings. The stored MSR config is left as it was.
	 */
	@Override
	public int setMsrDefault() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrDefault");

        synchronized (mMsrLock) {
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrDefault(msg);
            int returnValue = 0;
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception != null) {
                    int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
                    returnValue = (error > 0)  ? (error * -1) : error;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrDefault");
            }

            return returnValue;
         }
	}

	/**
	 * Uses a local variable rather than the shared retString. A successful reply's String result
	 * is returned; a command error returns the exception's toString() text, and an interrupted
	 * wait returns null.
	 */
	@Override
	public String getMsrFirmwareVersion() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("getMsrFirmwareVersion");

        synchronized (mMsrLock) {
        	String returnValue = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.getMsrFirmwareVersion(msg);
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                    returnValue = (String) result.ar.result;
                }
                else {
                	returnValue = result.ar.exception.toString();
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getMsrFirmwareVersion");
            }

            return returnValue;
         }
	}

	/**
	 * A command error yields a newly constructed MsrOutputModeInfo, not null. An interrupted wait
	 * leaves returnValue null, so callers must handle both.
	 */
	@Override
	public MsrOutputModeInfo getMsrOutputMode() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("getMsrOutputMode");

        synchronized (mMsrLock) {
        	MsrOutputModeInfo returnValue = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.getMsrOutputMode(msg);
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	returnValue = (MsrOutputModeInfo)result.ar.result;
                }
                else {
                	returnValue = new MsrOutputModeInfo();
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getMsrOutputMode");
            }

            return returnValue;
         }
	}

	/**
	 * type is forwarded unchanged. The String result is returned on success and the exception text
	 * on error.
	 */
	@Override
	public String getMsrFix(int type) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("getMsrFix");

        synchronized (mMsrLock) {
        	String returnValue = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.getMsrFix(type, msg);
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	returnValue = (String)result.ar.result;
                }
                else {
                	returnValue = result.ar.exception.toString();
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getMsrFix");
            }

            return returnValue;
         }
	}

	/**
	 * Error handling matches getMsrOutputMode: an empty MsrMrbInfo on a command error, and null
	 * after an interrupt.
	 */
	@Override
	public MsrMrbInfo getMsrMrb() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("getMsrMrb");

        synchronized (mMsrLock) {
        	MsrMrbInfo returnValue = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.getMsrMrb(msg);
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	returnValue = (MsrMrbInfo)result.ar.result;
                }
                else {
                	returnValue = new MsrMrbInfo();
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getMsrMrb");
            }

            return returnValue;
         }
	}

	/**
	 * Sends raw bytes and returns the reply array from CommandBase. Both a command error and an
	 * interrupt return null.
	 */
	@Override
	public byte[] setMsrCmd(byte[] cmd) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("setMsrCmd");

        synchronized (mMsrLock) {
        	byte[] returnValue = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.setMsrCmd(cmd, msg);
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	returnValue = (byte[])result.ar.result;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setMsrCmd");
            }

            return returnValue;
         }
	}

	/**
	 * Same shape as setMsrCmd without a payload. The byte[] result is passed through on success;
	 * otherwise null is returned.
	 */
	@Override
	public byte[] readMsrDataCmd() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforcemMsrPermission("readMsrDataCmd");

        synchronized (mMsrLock) {
        	byte[] returnValue = null;
            RequestResult result = new RequestResult();
            Message msg = mHandler.obtainMessage(EVENT_MSR_OPERATION_DONE, result);
            mCommandsInterface.readMsrDataCmd(msg);
            try {
                while (result.ar == null) mMsrLock.wait();
                if (result.ar.exception == null) {
                	returnValue = (byte[])result.ar.result;
                }
            } catch (InterruptedException e) {
                if (misccommLog.isLoggable(6))
                    misccommLog.loge("[misccommInterfaceManager] " + "interrupted while readMsrDataCmd");
            }

            return returnValue;
         }
	}

	/**
	 * Takes no lock and sends no device request. The boolean from the MSR config's backup(vpath)
	 * maps to 0 or -1.
	 */
	@Override
	public int backupMsrConfigCmd(String vpath) {
		enforcemMsrPermission("backupMsrConfigCmd");
		if (mCommandsInterface.getMsrConfig().backup(vpath))
			return 0;
		else
			return -1;
	}

	@Override
	public int restoreMsrConfigCmd(String vpath) {
		// After restore reloads the live MSR config, its fields are replayed through the public
		// setters. Each setter stores the value back on success, leaving the config unchanged.
		// Each setter also checks the MSR permission, so a caller without it gets a
		// SecurityException after the config has already been reloaded.
		if (mCommandsInterface.getMsrConfig().restore(vpath)) {
			// The results of the eight prefix/suffix calls and of setMsrOutputMode are ignored;
			// only setMsrMrb's code is returned.
			setMsrPrefixSuffix(0, mCommandsInterface.getMsrConfig().mPackPrefix);
			setMsrPrefixSuffix(1, mCommandsInterface.getMsrConfig().mPackSuffix);
			setMsrPrefixSuffix(2, mCommandsInterface.getMsrConfig().mTrack1Prefix);
			setMsrPrefixSuffix(3, mCommandsInterface.getMsrConfig().mTrack1Suffix);
			setMsrPrefixSuffix(4, mCommandsInterface.getMsrConfig().mTrack2Prefix);
			setMsrPrefixSuffix(5, mCommandsInterface.getMsrConfig().mTrack2Suffix);
			setMsrPrefixSuffix(6, mCommandsInterface.getMsrConfig().mTrack3Prefix);
			setMsrPrefixSuffix(7, mCommandsInterface.getMsrConfig().mTrack3Suffix);

			// The casts keep the low 8 bits of each value if the config fields are wider than
			// byte, so 300 would be sent as 44.
			setMsrOutputMode(
    				mCommandsInterface.getMsrConfig().mTrack1OutputEnable,
		    		mCommandsInterface.getMsrConfig().mTrack2OutputEnable,
		    		mCommandsInterface.getMsrConfig().mTrack3OutputEnable,
		    		(byte)mCommandsInterface.getMsrConfig().mTrack1StartS,
		    		(byte)mCommandsInterface.getMsrConfig().mTrack1EndS,
		    		(byte)mCommandsInterface.getMsrConfig().mTrack2StartS,
		    		(byte)mCommandsInterface.getMsrConfig().mTrack2EndS,
		    		(byte)mCommandsInterface.getMsrConfig().mTrack3StartS,
		    		(byte)mCommandsInterface.getMsrConfig().mTrack3EndS,
		    		mCommandsInterface.getMsrConfig().mTrackOrder);

			return setMsrMrb(       			
    				mCommandsInterface.getMsrConfig().mMode,
	    		    mCommandsInterface.getMsrConfig().mReaderStatus,
	    		    mCommandsInterface.getMsrConfig().mBuzzerStatus);
		} else
			return -1;
	}

	/**
	 * Smartcard calls check "android.permission.SMARTCARD_READ", which throws SecurityException
	 * for a caller that lacks it.
	 */
	protected void enforceSmartcardPermission(String message) {
		mContext.enforceCallingPermission(
				"android.permission.SMARTCARD_READ", message);
	}

	/**
	 * Every smartcard request uses EVENT_SMARTCARD_GET_INFO whatever it does, because that event
	 * is the only one whose handler wakes mSmartcardLock.
	 */
	@Override
	public int setSmartcardEnable() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceSmartcardPermission("setSmartcardEnable");

		synchronized (mSmartcardLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.setSmartcardEnable(msg);
			int returnValue = 0;
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception != null) {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] "
							+ "interrupted while setSmartcardEnable");
			}
			return returnValue;
		}
	}

	/**
	 * Same round trip as setSmartcardEnable. It reports 0 or the negated error ordinal.
	 */
	@Override
	public int setSmartcardDisable() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceSmartcardPermission("setSmartcardDisable");

		synchronized (mSmartcardLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.setSmartcardDisable(msg);
			int returnValue = 0;
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception != null) {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] "
							+ "interrupted while setSmartcardDisable");
			}
			return returnValue;
		}
	}

	/**
	 * Returns the Integer from the reply, or 0 when the result is null. A command error gives the
	 * negated ordinal.
	 */
	@Override
	public int getSmartcardStatus() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceSmartcardPermission("getSmartcardStatus");

		synchronized (mSmartcardLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.getSmartcardStatus(msg);
			int returnValue = 0;
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception == null) {
					if (result.ar.result != null) {
						returnValue = (Integer) result.ar.result;
						misccommLog.logd("test return returnValue = " + returnValue);
					}
				} else {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] " + "interrupted while getSmartcardStatus");
			}
			return returnValue;
		}
	}

	/**
	 * Unlike msrOpen, this passes back the Integer the reply carries, or 0 when there is none.
	 */
	@Override
	public int smartcardOpen() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceSmartcardPermission("smartcardOpen");

		synchronized (mSmartcardLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.smartcardOpen(msg);
			int returnValue = 0;
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception == null) {
					if (result.ar.result != null) {
						returnValue = (Integer) result.ar.result;
						misccommLog.logd("test return returnValue = " + returnValue);
					}
				} else {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] " + "interrupted while smartcardOpen");
			}
			return returnValue;
					}
	}

	/**
	 * Reports only the status of the close request; ar.result is not read.
	 */
	@Override
	public int smartcardClose() {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceSmartcardPermission("smartcardClose");

		synchronized (mSmartcardLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.smartcardClose(msg);
			int returnValue = 0;
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception != null) {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] "
							+ "interrupted while smartcardClose");
			}
			return returnValue;
		}
	}

	/**
	 * Returns the reply's byte array on success, and null on a command error or an interrupt.
	 */
	@Override
	public byte[] setSmartcardCmd(byte[] cmd) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] ");
		enforceSmartcardPermission("setSmartcardCmd");

		synchronized (mSmartcardLock) {
			byte[] returnValue = null;
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.setSmartcardCmd(cmd, msg);
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception == null) {
					returnValue = (byte[]) result.ar.result;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] " + "interrupted while setSmartcardCmd");
			}
			return returnValue;
		}
	}

	/**
	 * Copies at most mByteBuff.length bytes of the response into the caller's buffer but returns
	 * the full response length. A result larger than the buffer therefore signals truncation: a
	 * 300-byte response with a 256-byte buffer copies 256 bytes and returns 300. mByteBuff must be
	 * non-null whenever the reply has a result.
	 */
	@Override
	public int smartcard_get_info(byte[] bCmd, byte[] mByteBuff) {
		if (misccommLog.isLoggable(3))
			misccommLog.logd("[misccommInterfaceManager] " + "smartcard_get_info");
		enforceSmartcardPermission("smartcard get info");

		synchronized (mSmartcardLock) {
			RequestResult result = new RequestResult();
			Message msg = mHandler.obtainMessage(EVENT_SMARTCARD_GET_INFO,
					result);
			mCommandsInterface.smartcard_get_info(bCmd, msg);

			int returnValue = 0;
			try {
				while (result.ar == null) mSmartcardLock.wait();
				if (result.ar.exception == null) {
					if (result.ar.result != null) {
						byte[] apduRsp = (byte[]) result.ar.result;
						if (apduRsp.length > mByteBuff.length) {
							misccommLog.logw("Buffer to copy response too small: Response length is "
											+ apduRsp.length
											+ "bytes. Buffer Size is "
											+ mByteBuff.length
											+ "bytes.");
						}
						System.arraycopy(apduRsp, 0, mByteBuff, 0, Math.min(apduRsp.length, mByteBuff.length));
						returnValue = apduRsp.length;
					}
				} else {
					int error = ((CommandsException)result.ar.exception).getCommandError().ordinal();
					returnValue = (error > 0)  ? (error * -1) : error;
				}
			} catch (InterruptedException e) {
				if (misccommLog.isLoggable(6))
					misccommLog.loge("[misccommInterfaceManager] " + "interrupted while smartcard_get_info");
			}

			return returnValue;
		}
	}

	/**
	 * Scanner calls check "android.permission.SCANNER_OPERATION"; enforceCallingPermission throws
	 * SecurityException when the binder caller lacks it.
	 */
	protected void enforceScannerPermission(String message) {
		mContext.enforceCallingPermission(
				"android.permission.SCANNER_OPERATION", message);
	}

	/**
	 * Holds the AsyncResult that mHandler delivers for a pending request.
	 */
	private static final class RequestResult {

		/**
		 * Stays null until mHandler assigns the reply. Every wait loop ends only when this becomes
		 * non-null, so the handler must assign it before calling notifyAll.
		 */
		public AsyncResult ar;

		public RequestResult() {
		}

	}

    /**
     * Only the values' distinctness matters. The handler groups these codes by which lock to
     * notify and which shared field, if any, to fill.
     */
    private static final int EVENT_SCANNER_SET_TRIG_DONE = 1;
    private static final int EVENT_SMARTCARD_GET_INFO = 2;
    private static final int EVENT_SCANNER_SET_BARCODE_CONFIG_DONE = 3;
    private static final int EVENT_SCANNER_SET_INT_DONE = 4;
    private static final int EVENT_SCANNER_SET_STRING_DONE = 5;
    private static final int EVENT_SCANNER_SET_VOID_DONE = 6;
    private static final int EVENT_SCANNER_GET_INT_DONE = 7;
    private static final int EVENT_SCANNER_GET_STRING_DONE = 8;
    private static final int EVENT_SCANNER_GET_RAW_DONE = 9;
    private static final int EVENT_SCANNER_GET_OBJECT_DONE = 10;
    private static final int EVENT_SCANNER_SET_DONE = 11;
    private static final int EVENT_MSR_OPERATION_DONE = 12;

    /**
     * The no-argument Handler binds to the Looper of the thread that runs init(), so that thread
     * must have a Looper. Binder methods must not be called on that thread. Their wait would block
     * the very thread that has to run handleMessage, and the call would never return.
     */
    Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            AsyncResult ar;
            switch (msg.what) {
                case EVENT_SCANNER_SET_TRIG_DONE:
                case EVENT_SCANNER_SET_BARCODE_CONFIG_DONE:
                case EVENT_SCANNER_SET_INT_DONE:
                case EVENT_SCANNER_SET_STRING_DONE:
                case EVENT_SCANNER_SET_VOID_DONE:
                case EVENT_SCANNER_SET_DONE:
                    // The scanner set events only store the reply and wake mScannerLock. ar is
                    // assigned before the synchronized block, and the lock handoff makes the
                    // assignment visible to the waiter once it reacquires the lock.
                    ar = (AsyncResult) msg.obj;
                    ((RequestResult) ar.userObj).ar = ar;
                    synchronized (mScannerLock) {
                        mScannerLock.notifyAll();
                    }
                    break;

                // Wakes only mSmartcardLock, so this event is used solely by the smartcard
                // methods.
                case EVENT_SMARTCARD_GET_INFO:
                	ar = (AsyncResult) msg.obj;
                    ((RequestResult) ar.userObj).ar = ar;
                    synchronized (mSmartcardLock) {
                        mSmartcardLock.notifyAll();
                    }
                	break;
                	
                case EVENT_SCANNER_GET_INT_DONE:
                	ar = (AsyncResult) msg.obj;
                    ((RequestResult) ar.userObj).ar = ar;
                	// A null result leaves retCode at the -1 the caller set, which becomes that
                	// caller's return value.
                	if (ar.result != null) retCode = (Integer)ar.result;
                	synchronized (mScannerLock) {
                        mScannerLock.notifyAll();
                    }
                	break;

                case EVENT_SCANNER_GET_STRING_DONE:
                	ar = (AsyncResult) msg.obj;
                	// retString is assigned even when the result is null, and before ar is set, so
                	// the waiter reads it together with the reply.
                	retString = (String)ar.result;
                	((RequestResult) ar.userObj).ar = ar;
                	synchronized (mScannerLock) {
                        mScannerLock.notifyAll();
                    }
                	break;

                case EVENT_SCANNER_GET_RAW_DONE:
                	ar = (AsyncResult) msg.obj;
                	((RequestResult) ar.userObj).ar = ar;
                	// Requires a non-null byte[] result and copies it into a new retRaw array
                	// before waking the scanner waiters.
                	byte[] temp = (byte[])((RequestResult) ar.userObj).ar.result;
                	retRaw = new byte[temp.length];
                	System.arraycopy(temp, 0, retRaw, 0, temp.length);
                	synchronized (mScannerLock) {
                        mScannerLock.notifyAll();
                    }
                	break;

                case EVENT_SCANNER_GET_OBJECT_DONE:
                	ar = (AsyncResult) msg.obj;
                	((RequestResult)ar.userObj).ar = ar;
                	// Stores the reply object itself, not a copy, in retObject.
                	retObject = ((RequestResult)ar.userObj).ar.result;
                	synchronized (mScannerLock) {
                        mScannerLock.notifyAll();
                    }
                	break;

                case EVENT_MSR_OPERATION_DONE:
                    // Every MSR request arrives here. The waiter reads its value from ar.result,
                    // so no shared field is filled.
                    ar = (AsyncResult) msg.obj;
                    ((RequestResult) ar.userObj).ar = ar;
                    synchronized (mMsrLock) {
                        mMsrLock.notifyAll();
                    }
                    break;
            }
        }
    };
}
