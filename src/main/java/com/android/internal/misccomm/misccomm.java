/*
 * Passes commands between callers and a native daemon over a local socket named "misccommd". Each
 * public command method packs a numeric request code and its arguments into a Request, and send()
 * posts it to the Sender handler thread, which writes it as a length-prefixed parcel. A separate
 * Receiver thread connects to the socket, retrying as needed, then reads frames and hands them to
 * processSolicited or processUnsolicited. processSolicited matches each answer to its waiting
 * Request by serial and replies through the caller's Message. processUnsolicited handles scanned
 * barcodes and scanner state events. A partial wake lock is held while requests are pending or
 * awaiting replies, tracked by two shared counters, and a delayed timeout forces it off.
 */
package com.android.internal.misccomm;

import android.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One instance starts one Sender thread and one Receiver thread in its constructor; the BCRGet
 * methods that return a value answer from the cached BCRConfig without a socket round trip.
 */
public class misccomm extends CommandBase {

/**
 * This is the expected maximum size of the command data although the maximum
 * parcel size is much larger. Note that this only applies to
 * commands(request, response), not ACK(response ACK, unsolicited ACK)
 */
private static final int MAX_COMMAND_BYTES = (8 * 256);

/**
 * When misccommd doesn't start immediately, we will retry after this much
 * delay
 */
private static final int SOCKET_OPEN_RETRY_MILLIS = 4 * 1000;

/**
 * a local socket for domainname "misccommd" is opened, and write requests
 * from cause commands, and read response and unsolicited.
 */
LocalSocket mSocket;
/**
 * Its Looper drives mSender; the thread is started in the constructor before getLooper() is
 * called, because HandlerThread hands out its Looper only once the thread is running.
 */
HandlerThread mSenderThread;
/**
 * All socket writes happen in this handler's handleMessage, so requests go out one at a time in
 * the order they were posted.
 */
Sender mSender;
Receiver mReceiver;
/**
 * Runs Receiver.run, which owns mSocket: it sets the field on connect and sets it back to null on
 * disconnect.
 */
Thread mReceiverThread;
private Context mContext;

/**
 * Requests already written to the socket and awaiting a solicited reply, in send order. It is
 * guarded by its own monitor because the Sender adds to it while the Receiver removes from it and
 * clears it.
 */
ArrayList<Request> mRequestsList = new ArrayList<Request>();

/**
 * Created non-reference-counted, so a single release() drops it however many acquire() calls came
 * before; callers synchronize on this object to keep it consistent with the two counters.
 */
PowerManager.WakeLock mWakeLock;

/** Number of messages waiting for response from misccommd */
int mRequestMessagesWaiting;

/** Number of messages pending send to misccommd */
int mRequestMessagesPending;

/**
 * Used, in milliseconds (60 s), when the wake lock timeout property is unset.
 */
private static final int DEFAULT_WAKE_LOCK_TIMEOUT = 60000;

/** Wake lock timeout record on property 'ro.misccomm.wake_lock_timeout' */
int mWakeLockTimeout;

/**
 * What codes for mSender; an EVENT_SEND message carries its Request in obj.
 */
static final int EVENT_SEND = 1;
static final int EVENT_WAKE_LOCK_TIMEOUT = 2;
static final String PROPERTY_WAKE_LOCK_TIMEOUT = "ro.misccomm.wake_lock_timeout";

/**
 * Created in the constructor and handed out as-is by getMsrConfig.
 */
private MsrConfiguration mMsrConfig;

/**
 * Static and shared with every instance; it is set by loadAllConfig from BCRConfig.getInstance()
 * and read directly by the getters, playBeep, triggerAction and the icon checks.
 */
private static BCRConfig sConfig;
/**
 * The first int of every incoming frame. 0 goes to processSolicited and 1 to processUnsolicited;
 * any other value is read and ignored.
 */
private final static int RESPONSE_SOLICITED = 0;
private final static int RESPONSE_UNSOLICITED = 1;

/**
 * Volumes for SoundPool indexed by buzzer level. playBeep uses entries 1 to 3, so level 2 plays at
 * 0.66 on both channels; level 0 never plays.
 */
private static final float BEEP_VOL[] = new float[]{0.0f,0.33f,0.66f,1.0f};
/**
 * Sound ID returned by SoundPool.load in initSoundPool; it is meaningful only while mSoundPool is
 * non-null.
 */
private int mBeepSound;
private SoundPool mSoundPool;
/**
 * Plays notification sound files. Its error listener sets it to null, and resetPlayer creates a
 * new one on next use.
 */
private MediaPlayer mp;
private AudioManager am;
private Vibrator vs;
private NotificationManager nm;
private ClipboardManager clipboardManager;

/**
 * Copy of the latest scanned barcode, including any appended suffix, replaced on each unsolicited
 * 1000 event; static and public, so every instance sees the same array.
 */
public static byte []s_barcode_data;


/* Disable the BCR on screen off and restore its previous state on screen on */
BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	// Scanner status as it was when the screen last went off. It is first read when the receiver
	// object is built, and it defaults to true if the property is absent.
	boolean sPreviousStatus = SystemProperties.getBoolean("anydata.bcr.status", true);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("misccomm", "Misccomm received Intent: " + intent.getAction());
		// On screen on, the scanner is re-enabled only if it was enabled before the screen went
		// off; a null result means no reply Message is delivered.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			if (sPreviousStatus) {
			    BCREnable(null);
			}
		}
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Read before BCRDisable so the status from before the screen went off is what screen
			// on restores.
			sPreviousStatus = SystemProperties.getBoolean("anydata.bcr.status", true);//get current status
			BCRDisable(null);//disable BCR
		}
	}
};


/**
 * The order matters here. The sender thread must be started before its Looper is fetched, and the
 * receiver begins connecting at once. Until it connects, mSocket stays null and every send() fails
 * its request with code 100.
 */
public misccomm(Context context) {
	// init Wakelock
	PowerManager pm = (PowerManager) context
			.getSystemService(Context.POWER_SERVICE);
	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MISCCOMMJ");
	// Without this, each acquireWakeLock call would need its own release; with it, one release in
	// releaseWakeLockIfDone or the timeout handler clears them all.
	mWakeLock.setReferenceCounted(false);
	// The property overrides DEFAULT_WAKE_LOCK_TIMEOUT; acquireWakeLock schedules
	// EVENT_WAKE_LOCK_TIMEOUT this many milliseconds after each send.
	mWakeLockTimeout = SystemProperties.getInt(PROPERTY_WAKE_LOCK_TIMEOUT,
			DEFAULT_WAKE_LOCK_TIMEOUT);
	mRequestMessagesPending = 0;
	mRequestMessagesWaiting = 0;

	// creat Sender handler and Receiver socket
	mSenderThread = new HandlerThread("Sender");
	mSenderThread.start();

	Looper looper = mSenderThread.getLooper();
	mSender = new Sender(looper);
	mReceiver = new Receiver();
	mReceiverThread = new Thread(mReceiver, "Receiver");
	mReceiverThread.start();

	mContext = context;
	mMsrConfig = new MsrConfiguration();

	// Must run before the icon check below, which reads sConfig.mShowIcon.
	loadAllConfig();
	// Sets up the MediaPlayer, AudioManager and Vibrator that triggerAction uses for scan
	// feedback.
	initSoundTools(context);
	nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
	clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

    // The icon appears only if the config enables it and at least one of the two scanner hardware
    // properties equals 1.
    if(sConfig.mShowIcon > 0 && (SystemProperties.getInt("anydata.hw.1d",0) == 1
    		                    ||SystemProperties.getInt("anydata.hw.2d",0) == 1)){
       showBCRIcon();
    }

	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_SCREEN_ON);
	filter.addAction(Intent.ACTION_SCREEN_OFF);
	// Screen on and off broadcasts drive mIntentReceiver, which toggles the scanner through
	// BCREnable and BCRDisable.
	context.registerReceiver(mIntentReceiver, filter);
}

/**
 * Reads one frame: a 4-byte big-endian length followed by that many payload bytes. The length
 * prefix goes into buffer[0..3] and is then overwritten by the payload starting at offset 0. It
 * returns the payload length, or -1 if the stream ends part way through.
 */
private static int readMessage(InputStream is, byte[] buffer)
		throws IOException {
	int countRead;
	int offset;
	int remaining;
	int messageLength;

	int temp;

	// First, read in the length of the message

	offset = 0;
	// The length prefix is always exactly 4 bytes, matching the dataLength header written by
	// Sender.
	remaining = 4;
	do {
		// InputStream.read may return fewer bytes than requested, so offset and remaining move by
		// the count actually read until the field is complete.
		temp = is.read(buffer, offset, remaining);

		if (temp < 0) {
			logej("Hit EOS reading message length");
			return -1;
		}

		offset += temp;
		remaining -= temp;
	} while (remaining > 0);

	// Big-endian decode: bytes 00 00 01 2C give 256 + 44 = 300.
	messageLength = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16)
			| ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);

	// then read the message

	offset = 0;
	// A zero length still makes one zero-byte read, which returns 0 under the InputStream
	// contract, so the loop ends and 0 is returned as an empty payload.
	remaining = messageLength;
	do {
		temp = is.read(buffer, offset, remaining);

		if (temp < 0) {
			logej("Hit EOS reading message.  messageLength=" + messageLength
					+ " remaining=" + remaining);
			return -1;
		}

		offset += temp;
		remaining -= temp;
	} while (remaining > 0);

	return messageLength;
}

/*****************************************************************************
 * Interface for Call
 ******************************************************************************/

@Override
public BCRConfig getConfig(){
	return sConfig;
}

@Override
public void scanner_set_trig(Message result){
	// Every command method follows this pattern: obtain a Request with a request code and the
	// reply Message, write its arguments into request.mp, then send(). The code also selects how
	// processSolicited parses the reply; code 1 expects none.
	Request request = Request.obtain(1, result);
	
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void smartcard_get_info(byte[] data ,Message result){
	
	Request request = Request.obtain(2, result);
	
	if (misccommLog.isLoggable(Log.DEBUG)) {
		// The byte[] argument resolves to the reqLog(Request, Object) overload, so the data is
		// formatted with command.retToString.
		reqLog(request, data);
	}
	
	// Code 2 replies are parsed as a raw byte array by responseRaw.
	request.mp.writeByteArray(data);
	send(request);
}

/********** BCR ************/
@Override
public void BCRSetDefault(String str, Message result) {
	Request request = Request.obtain(34, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	// Code 34 expects an empty reply, so the caller learns only success or an error code.
	request.mp.writeString(str);
	send(request);
}

@Override
public void BCRSetOutputMode(int mode, Message result) {
	Request request = Request.obtain(35, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(mode);
	send(request);
}

@Override
public int BCRGetOutputMode() {
	// Returns the cached setting. It changes only through BCRConfig, not when BCRSetOutputMode's
	// reply arrives.
	return sConfig.mOutputMode;
}

@Override
public void BCRTriggerPress(Message result) {
	// Trigger press (37) and release (38) both expect empty replies.
	Request request = Request.obtain(37, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}


@Override
public void BCRTriggerRelease(Message result) {
	Request request = Request.obtain(38, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}


@Override
public void BCRSetBuzzerStatus(int status, Message result) {
	Request request = Request.obtain(39, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(status);
	send(request);
}

@Override
public int BCRGetBuzzerStatus() {
	// This same level selects the BEEP_VOL entry in playBeep and the stream volume in
	// setBuzzerVolume.
	return sConfig.mBuzzerVolume;
}

@Override
public void BCRReadBarcode(Message result) {
	// Code 41 replies are parsed as a raw byte array and delivered to the result Message as
	// AsyncResult.result.
	Request request = Request.obtain(41, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void BCRSetReadMode(int mode, Message result) {
	Request request = Request.obtain(42, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(mode);
	send(request);
}

@Override
public int BCRGetReadMode() {
	return sConfig.mReadMode;
}

@Override
public void BCRSetReadTimeOption(int time, Message result) {
	Request request = Request.obtain(44, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(time);
	send(request);
}

@Override
public int BCRGetReadTimeOption() {
	return sConfig.mReadTime;
}

@Override
public void BCRSetNegativeBarcode(int flag, Message result) {
	Request request = Request.obtain(46, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(flag);
	send(request);
}

@Override
public int BCRGetNegativeBarcode() {
	return sConfig.mFlag;
}

@Override
public void BCRSetRedundancy(int mode, Message result) {
	Request request = Request.obtain(48, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(mode);
	send(request);
}

@Override
public int BCRGetRedundancy() {
	return sConfig.mRedundancy;
}

@Override
public void BCRSetMarginCheck(int mode, Message result) {
	Request request = Request.obtain(50, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(mode);
	send(request);
}

@Override
public int BCRGetMarginCheck() {
	return sConfig.mMargin;
}

@Override
public void BCRGetFirmwareVersion(Message result) {
	// Code 52 replies are parsed as a String by responseString.
	Request request = Request.obtain(52, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void BCRGetModuleType(Message result) {
	// Code 53 replies are parsed as an Integer by responseInt.
	Request request = Request.obtain(53, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void BCRGetLibraryVersion(Message result) {
	Request request = Request.obtain(54, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void BCRSendCommand(String command, Message result) {
	Request request = Request.obtain(55, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeString(command);
	send(request);
}

@Override
public void BCRSetPrefixChar(byte[] data, Message result) {
	Request request = Request.obtain(56, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeByteArray(data);
	send(request);
}

@Override
public byte[] BCRGetPrefixChar() {
	return sConfig.mPrefixByte;
}

@Override
public void BCRSetSuffixChar(byte[] data, Message result) {
	Request request = Request.obtain(58, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeByteArray(data);
	send(request);
}

@Override
public byte[] BCRGetSuffixChar() {
	return sConfig.mSuffixByte;
}

@Override
public void BCRSetReadableCode(int index, int data, Message result) {
	Request request = Request.obtain(3, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	// The leading 2 equals the number of ints written after it (index and data), just as
	// BCRSetBarcodeLength writes 3 before its three ints.
	request.mp.writeInt(2);
	request.mp.writeInt(index);
	request.mp.writeInt(data);
	send(request);
}

@Override
public int BCRGetReadableCode(int index) {
	// Reads the cached array directly; an index outside its bounds throws
	// ArrayIndexOutOfBoundsException.
	return sConfig.mReadableCode[index];
}

@Override
public void BCRSetAllReadable(int data, Message result) {
	Request request = Request.obtain(5, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(data);
	send(request);
}

@Override
public int BCRGetAllReadable() {
	return sConfig.mAllReadable;
}

@Override
public void BCRSetBarcodeLength(int index, int offset, int data,
		Message result) {
	Request request = Request.obtain(6, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(3);
	request.mp.writeInt(index);
	request.mp.writeInt(offset);
	request.mp.writeInt(data);
	send(request);
}

@Override
public int BCRGetBarcodeLength(int index, int offset) {
	// Two-dimensional cache, first by index and then by offset; both must be within the array's
	// bounds.
	return sConfig.mLength[index][offset];
}

@Override
public void BCRSetGS1Conversion(boolean on, Message result) {
	Request request = Request.obtain(8, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	// The boolean is sent as an int, 1 for true and 0 for false.
	request.mp.writeInt(on ? 1 : 0);
	send(request);
}

@Override
public int BCRGetGS1Conversion() {
	return sConfig.mGS1Conversion;
}

@Override
public void BCRSetUPCOption(UPC_Option option, Message result) {
	Request request = Request.obtain(10, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	// Parcels carry no field names, so the order of these seven writes is the wire layout;
	// reordering them changes what each value means.
	request.mp.writeInt(option.UPC_A_CD_transmission);
	request.mp.writeInt(option.UPC_A_LeadingZero);
	request.mp.writeInt(option.UPC_A_Conversion);
	request.mp.writeInt(option.UPC_E_CD_transmission);
	request.mp.writeInt(option.UPC_E_LeadingZero);
	request.mp.writeInt(option.UPC_E_Conversion);
	request.mp.writeInt(option.UPC_E1_Conversion);

	send(request);
}

@Override
public UPC_Option BCRGetUPCOption() {
	return sConfig.mUPCOption;
}

@Override
public void BCRSetEANOption(EAN_Option option, Message result) {
	Request request = Request.obtain(12, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}

	// Fixed-order layout again: the seven EAN fields are written in exactly this sequence.
	request.mp.writeInt(option.EAN8_CD_transmission);
	request.mp.writeInt(option.EAN13_CD_transmission);
	request.mp.writeInt(option.EAN_ISBN_Conversion);
	request.mp.writeInt(option.EAN_ISSN_Conversion);
	request.mp.writeInt(option.EAN_ISMN_Conversion);
	request.mp.writeInt(option.EAN13_Forced_AddOn1);
	request.mp.writeInt(option.EAN13_Forced_AddOn2);

	send(request);
}

@Override
public EAN_Option BCRGetEANOption() {
	return sConfig.mEANOption;
}

@Override
public void BCRSetCODE39Option(CODE39_Option option, Message result) {
	Request request = Request.obtain(14, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.CODE39_Full_ASCII_Conversion);
	request.mp.writeInt(option.CODE39_ITPHARM_Conversion);
	request.mp.writeInt(option.CODE39_CD_Check);
	request.mp.writeInt(option.CODE39_CD_Transmission);
	request.mp.writeInt(option.CODE39_STSP_Transmission);
	request.mp.writeInt(option.CODE39_LeadingA_Transmission);

	request.mp.writeInt(option.CODE39_Concatenation);

	send(request);
}

@Override
public CODE39_Option BCRGetCODE39Option() {
	return sConfig.mCODE39Option;
}

@Override
public void BCRSetCODABAROption(CODABAR_Option option, Message result) {
	Request request = Request.obtain(16, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.CODABAR_ABCCX_Conversion);
	request.mp.writeInt(option.CODABAR_CD_Check);
	request.mp.writeInt(option.CODABAR_CD_Transmission);
	request.mp.writeInt(option.CODABAR_Space_Insertion);
	request.mp.writeInt(option.CODABAR_STSP_Transmission);

	send(request);
}

@Override
public CODABAR_Option BCRGetCODABAROption() {
	return sConfig.mCODABAROption;
}

@Override
public void BCRSetCODE25SOption(CODE25S_Option option, Message result) {
	Request request = Request.obtain(18, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.CODE25S_CD_Transmission);
	request.mp.writeInt(option.CODE25S_CD_Check);
	request.mp.writeInt(option.CODE25S_Space_Check);
	request.mp.writeInt(option.CODE25S_SCODE_Conversion);

	send(request);
}

@Override
public CODE25S_Option BCRGetCODE25SOption() {
	return sConfig.mCODE25SOption;
}

@Override
public void BCRSetCODE128Option(CODE128_Option option, Message result) {
	Request request = Request.obtain(20, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.CODE128_Conversion);
	request.mp.writeInt(option.CODE128_Concatenation);
	send(request);
}

@Override
public CODE128_Option BCRGetCODE128Option() {
	return sConfig.mCODE128Option;
}

@Override
public void BCRSetIATAOption(IATA_Option option, Message result) {
	Request request = Request.obtain(22, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.IATA_CD_Check);
	request.mp.writeInt(option.IATA_CD_Transmission);

	send(request);
}

@Override
public IATA_Option BCRGetIATAOption() {
	return sConfig.mIATAOption;
}

@Override
public void BCRSetMSIOption(MSI_Option option, Message result) {
	Request request = Request.obtain(24, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.MSI_CD_Check);
	request.mp.writeInt(option.MSI_CD_Transmission);

	send(request);
}

@Override
public MSI_Option BCRGetMSIOption() {
	return sConfig.mMSIOption;
}

@Override
public void BCRSetUKOption(UK_Option option, Message result) {
	Request request = Request.obtain(26, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.UK_CD_transmission);
	request.mp.writeInt(option.UK_Space_Insertion);
	request.mp.writeInt(option.UK_X_Conversion);

	send(request);
}

@Override
public UK_Option BCRGetUKOption() {
	return sConfig.mUKOption;
}

@Override
public void BCRSetTELEPENOption(TELEPEN_Option option, Message result) {
	Request request = Request.obtain(28, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.TELEPEN_Conversion);

	send(request);
}

@Override
public TELEPEN_Option BCRGetTELEPENOption() {
	return sConfig.mTELEPENOption;
}

@Override
public void BCRSetCODE11Option(CODE11_Option option, Message result) {
	Request request = Request.obtain(30, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.CODE11_CD_Check);
	request.mp.writeInt(option.CODE11_CD_Transmission);
	send(request);
}

@Override
public CODE11_Option BCRGetCODE11Option() {
	return sConfig.mCODE11Option;
}

@Override
public void BCRSetKOREANPAOption(KOREANPA_Option option, Message result) {
	Request request = Request.obtain(32, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(option.KOREANPA_CD_Transmission);
	request.mp.writeInt(option.KOREANPA_Transmit_Dash);
	request.mp.writeInt(option.KOREANPA_UpsideDown_Reading);

	send(request);
}

@Override
public KOREANPA_Option BCRGetKOREANPAOption() {
	return sConfig.mKOREANPAOption;
}

/**
 * Backup current settings.
 * 
 * @param path
 *            the profile directory
 */
@Override
public boolean BCRBackupSettings(String path) {
	// Purely local: the BCRConfig object writes its own settings, and no socket request is made.
	return sConfig.backup(path);
}

/**
 * Restore backup settings.
 * 
 * @param path
 *            the profile path
 */
@Override
public boolean BCRRestoreSettings(String path) {
	return sConfig.restore(path);
}

@Override
public void BCREnable(Message result){
	// Also called by mIntentReceiver with a null result on screen on; code 62 expects an empty
	// reply.
	Request request = Request.obtain(62, result);
	if(misccommLog.isLoggable(Log.DEBUG)){
		reqLog(request);
	}
	send(request);
}

@Override
public void BCRDisable(Message result){
	// Code 63 is sent with a null result by mIntentReceiver on screen off.
	Request request = Request.obtain(63, result);
	if(misccommLog.isLoggable(Log.DEBUG)){
		reqLog(request);
	}
	send(request);
}

@Override
public void BCRGetStatus(Message result){
	// Code 64 replies are parsed as an Integer status.
	Request request = Request.obtain(64, result);
	if(misccommLog.isLoggable(Log.DEBUG)){
		reqLog(request);
	}
	send(request);
}

private void loadAllConfig() {
	// Fetches the shared singleton and loads it from BCRConfig.BCRCONFIG_PATH, which replaces any
	// settings a previous instance loaded.
	sConfig = BCRConfig.getInstance();
	sConfig.loadBCRConfig(BCRConfig.BCRCONFIG_PATH);
}

private void sendSimulateKeyCodeData(byte[] data) {
	// A null result means no reply Message is delivered when code 65 succeeds.
	Request request = Request.obtain(65, null);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeByteArray(data);
	send(request);
}

@Override
public void setMsrEnable(Message result) {
    Request request = Request.obtain(66, result);
    if(misccommLog.isLoggable(Log.DEBUG)) {
        reqLog(request);
    }
    send(request);
}

@Override
public void setMsrDisable(Message result) {
    Request request = Request.obtain(67, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void getMsrStatus(Message result) {
    Request request = Request.obtain(68, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void msrOpen(Message result) {
	Request request = Request.obtain(69, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void msrClose(Message result) {
	Request request = Request.obtain(70, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void setMsrCommand(Message result) {
	Request request = Request.obtain(71, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void getMsrCommand(Message result) {
	Request request = Request.obtain(72, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void setMsrPrefixSuffix(int type, String prefsuff, Message result) {
	Request request = Request.obtain(73, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	// Written as type first, then the string; both values travel in this order.
	request.mp.writeInt(type);
	request.mp.writeString(prefsuff);
	send(request);
}

@Override
public void setMsrOutputMode(int t1dec,
		int t2dec, int t3dec, byte t1pre, byte t1suf, byte t2pre, byte t2suf,
		byte t3pre, byte t3suf, int order, Message result) {
	Request request = Request.obtain(74, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(t1dec);
	request.mp.writeInt(t2dec);
	request.mp.writeInt(t3dec);
	// Each byte is widened to an int in the parcel; responseMsrOutputMode reads the same ten
	// values back in this order and narrows them with casts.
	request.mp.writeInt(t1pre);
	request.mp.writeInt(t1suf);
	request.mp.writeInt(t2pre);
	request.mp.writeInt(t2suf);
	request.mp.writeInt(t3pre);
	request.mp.writeInt(t3suf);
	request.mp.writeInt(order);
	send(request);
}

@Override
public void setMsrMrb(int mode, boolean readerPower,
		boolean buzzer, Message result) {
	Request request = Request.obtain(75, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(mode);
	// Both booleans are sent as 1 or 0 ints after mode, the same order responseMsrMrb reads them.
	if (readerPower) {
		request.mp.writeInt(1);
	} else {
		request.mp.writeInt(0);
	}
	if (buzzer) {
		request.mp.writeInt(1);
	} else {
		request.mp.writeInt(0);
	}
	send(request);
}

@Override
public void setMsrKeymap(byte[] keymap, Message result) {
	Request request = Request.obtain(76, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeByteArray(keymap);
	send(request);
}

@Override
public void setMsrDefault(Message result) {
	Request request = Request.obtain(77, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void getMsrFirmwareVersion(Message result) {
	Request request = Request.obtain(78, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void getMsrOutputMode(Message result) {
	Request request = Request.obtain(79, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void getMsrFix(int t, Message result) {
	// Code 80 replies are parsed as a String.
	Request request = Request.obtain(80, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeInt(t);
	send(request);
}

@Override
public void getMsrMrb(Message result) {
	// Code 81 replies are parsed into an MsrMrbInfo by responseMsrMrb.
	Request request = Request.obtain(81, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void setMsrCmd(byte[] cmd, Message result) {
	Request request = Request.obtain(82, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeByteArray(cmd);
	send(request);
}

@Override
public void readMsrDataCmd(Message result) {
	Request request = Request.obtain(83, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void backupMsrConfigCmd(String path, Message result) {
	Request request = Request.obtain(84, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	// Code 84 carries a path string and expects an empty reply; code 85 below is the same for
	// restore.
	request.mp.writeString(path);
	send(request);
}

@Override
public void restoreMsrConfigCmd(String path, Message result) {
	Request request = Request.obtain(85, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeString(path);
	send(request);
}

@Override
public MsrConfiguration getMsrConfig() {
	return mMsrConfig;
}

/********** Smartcard ************/
@Override
public void setSmartcardEnable(Message result) {
    // Smartcard enable (86) and disable (87) expect empty replies; status (88) and open (89)
    // expect an Integer.
    Request request = Request.obtain(86, result);
    if(misccommLog.isLoggable(Log.DEBUG)) {
        reqLog(request);
    }
    send(request);
}

@Override
public void setSmartcardDisable(Message result) {
    Request request = Request.obtain(87, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void getSmartcardStatus(Message result) {
    Request request = Request.obtain(88, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void smartcardOpen(Message result) {
	Request request = Request.obtain(89, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void smartcardClose(Message result) {
	Request request = Request.obtain(90, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	send(request);
}

@Override
public void setSmartcardCmd(byte[] cmd, Message result) {
	// Code 91 replies come back as a raw byte array.
	Request request = Request.obtain(91, result);
	if (misccommLog.isLoggable(Log.DEBUG)) {
		reqLog(request);
	}
	request.mp.writeByteArray(cmd);
	send(request);
}

/*****************************************************************************
 * Request Sender
 ******************************************************************************/

class Sender extends Handler implements Runnable {

	/**
	 * Frame header reused for every send; only handleMessage, which runs on the sender thread,
	 * writes it.
	 */
	byte[] dataLength = new byte[4];

	public Sender(Looper looper) {
		super(looper);
	}
	
	@Override
	public void run() {

	}

	/**
	 * For EVENT_SEND, it lists the request before writing so a fast reply can be matched. It then
	 * moves one count from pending to waiting and writes the header plus the marshalled parcel. On
	 * failure it errors and releases the request only if it was still listed or never counted.
	 * That way, a request already failed by clearRequestsList is not answered twice.
	 */
	@Override
	public void handleMessage(Message msg) {
		Request req = (Request) msg.obj;
		switch (msg.what) {
		case EVENT_SEND:
			// Records whether the pending count was already decremented, so the check after the
			// try does not decrement it a second time.
			boolean alreadySubtracted = false;
			try {
				LocalSocket s;
				s = mSocket;

				// The socket can drop between send() and here. The request fails with code 100,
				// and because the return is inside the try, the finally still runs the wake lock
				// check.
				if(s == null) {
					req.onError(100, null);
					req.release();
					if (mRequestMessagesPending > 0)
						mRequestMessagesPending--;
					return;
				}

				// Added before the write so a reply arriving right after it is found by serial in
				// processSolicited.
				synchronized (mRequestsList) {
					mRequestsList.add(req);
					mRequestMessagesWaiting++;
				}

				if (mRequestMessagesPending > 0)
					mRequestMessagesPending--;
				alreadySubtracted = true;

				byte[] data;
				data = req.mp.marshall();
				// The parcel is recycled and cleared once marshalled, so each Request's parcel is
				// consumed by a single send.
				req.mp.recycle();
				req.mp = null;

				// A frame over 2048 bytes is thrown as a RuntimeException; the handler below fails
				// the request with code 1.
				if(data.length > MAX_COMMAND_BYTES) {
					throw new RuntimeException("Parcel larger than max bytes allowed! "
                                                          + data.length);
				}

				// parcel length in big endian
				dataLength[0] = dataLength[1] = 0;
				// Only the low two bytes are set, which is enough because the size check keeps the
				// length under 65536. For example, 300 bytes gives 00 00 01 2C, which readMessage
				// decodes back to 300.
				dataLength[2] = (byte) ((data.length >> 8) & 0xff);
				dataLength[3] = (byte) ((data.length) & 0xff);

				// The header and payload go out as two writes on the same stream, in the order
				// readMessage expects.
				s.getOutputStream().write(dataLength);
				s.getOutputStream().write(data);

			} catch (IOException ex) {
				logej("IOException: ex=" + ex);
				// A non-null find means the request was still waiting, so it is failed here. A
				// null find after counting means the Receiver already cleared it.
				if ((findAndRemoveRequestFromList(req.mSerial) != null) || !alreadySubtracted) {
					req.onError(100, null);
					req.release();
				}
			} catch (RuntimeException exc) {
				logej("Uncaught exception: exc = " + exc);
				if ((findAndRemoveRequestFromList(req.mSerial) != null) || !alreadySubtracted) {
					req.onError(1, null);
					req.release();
				}
			} finally {
				// Runs on every path, including the early return, so the lock can drop once both
				// counters are zero.
				releaseWakeLockIfDone();
			}
			if (alreadySubtracted == false && mRequestMessagesPending > 0) {
				mRequestMessagesPending--;
			}
			break;

		// Fires mWakeLockTimeout ms after the most recent acquire if the counters never reached
		// zero. It zeroes both counters and releases the lock but leaves mRequestsList alone, so
		// late replies still match their serials.
		case EVENT_WAKE_LOCK_TIMEOUT:
			// Haven't heard back from the last request. Assume we'ved
			// disconnected, and reset.

			synchronized (mWakeLock) {
				if (mWakeLock.isHeld()) {

					if (mRequestMessagesWaiting != 0) {
						// reset the count of messages waiting for replies
						logj("NOTE: mReqWaiting is NOT 0 but"
								+ mRequestMessagesWaiting
								+ " at TIMEOUT, reset! There still msg waitng for response");

						// Later removals in findAndRemoveRequestFromList will not go below zero,
						// so this reset cannot be pushed negative by replies that arrive
						// afterwards.
						mRequestMessagesWaiting = 0;

						if (misccommLog.isLoggable(Log.DEBUG)) {
							int count;
							synchronized (mRequestsList) {
								count = mRequestsList.size();
								logj("WAKE_LOCK_TIMEOUT mRequestList=" + count);

								Request rr;

								for (int i = 0; i < count; i++) {
									rr = mRequestsList.get(i);
									reqLog(rr);
								}
							}
						}
					}

					if (mRequestMessagesPending != 0) {
						logej("ERROR: mReqPending is NOT 0 but"
								+ mRequestMessagesPending
								+ " at TIMEOUT, reset!");
						mRequestMessagesPending = 0;
					}

					mWakeLock.release();
				}
			}

		default:
			break;
		}
	}
}

/*****************************************************************************
 * responder
 ******************************************************************************/
class Receiver implements Runnable {

	/**
	 * Sized to MAX_COMMAND_BYTES (2048) and reused for every frame read on this thread.
	 */
	byte[] buffer;

	Receiver() {
		buffer = new byte[MAX_COMMAND_BYTES];
	}

	/**
	 * Loops forever. It connects, retrying every SOCKET_OPEN_RETRY_MILLIS on failure, then reads
	 * frames until end of stream or an error. After that it closes the socket, resets serials,
	 * fails every waiting request with code 100 and connects again.
	 */
	@Override
	public void run() {
		int retryCount = 0;
		String rilSocket = "misccommd";

		try {
			for (;;) {
				LocalSocket s = null;
				LocalSocketAddress l;

				try {
					s = new LocalSocket();
					// The name is looked up in the reserved socket namespace.
					l = new LocalSocketAddress(rilSocket,
							LocalSocketAddress.Namespace.RESERVED);
					s.connect(l);
				} catch (IOException ex) {
					try {
						// Closes the socket that failed to connect before the next attempt builds
						// a fresh one.
						if (s != null) {
							s.close();
						}
					} catch (IOException ex2) {

					}

					// don't print an error message after the the first time
					// or after the 8th time

					if (retryCount == 8) {
						// Attempt 0 and those after the 8th are silent. Attempts 1 to 7 log the
						// exception, and attempt 8 logs once that retries will continue quietly.
						logj("Couldn't find '" + rilSocket
								+ "' socket after " + retryCount
								+ " times, continuing to retry silently");
					} else if (retryCount > 0 && retryCount < 8) {
						logj("Couldn't find '" + rilSocket
								+ "' socket; retrying after timeout : ex = "
								+ ex);
					}

					try {
						// Waits 4 seconds between attempts; an interrupt only cuts that wait
						// short.
						Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
					} catch (InterruptedException er) {
					}

					retryCount++;
					continue;
				}

				// Reset so that a later disconnect starts the retry logging over again.
				retryCount = 0;

				// Publishing the socket here is what lets send() and the Sender start accepting
				// requests.
				mSocket = s;
				logj("Connected to '" + rilSocket + "' socket");

				int length = 0;

				try {
					InputStream is = mSocket.getInputStream();

					for (;;) {
						Parcel p;

						length = readMessage(is, buffer);

						// -1 means the daemon closed the stream; the loop is left and the
						// disconnect cleanup below runs.
						if (length < 0) {
							// End-of-stream reached
							break;
						}

						p = Parcel.obtain();
						// Rebuilds the parcel from exactly length bytes of the shared buffer, then
						// rewinds to read from the start.
						p.unmarshall(buffer, 0, length);
						p.setDataPosition(0);

						// Replies, unsolicited handling, sound, clipboard and paste injection all
						// run on this Receiver thread.
						processResponse(p);
						p.recycle();
					}
				} catch (IOException ex) {
					logj(rilSocket + "' socket closed: ex = " + ex);
				} catch (Throwable tr) {
					// Any other failure while reading or processing also ends this connection and
					// goes through the same cleanup.
					logej("Uncaught exception read length=" + length
							+ "Exception:" + tr.toString());
				}

				logj("Disconnected from '" + rilSocket + "' socket");

				try {
					mSocket.close();
				} catch (IOException ex) {
				}

				// Nulled so that new send() calls fail at once with code 100 while reconnecting.
				mSocket = null;
				// Serial numbering restarts with each connection, and the list is cleared just
				// after, so no old request can match a serial from the new connection.
				Request.resetSerial();

				// Clear request list on close
				clearRequestsList(100, false);
			}
		} catch (Throwable tr) {
			logej("Uncaught exception: tr=" + tr);
		}
	}
}

/******************************** LOW LEVEL ***********************************/

/**
 * Acquires a wakelock until a corresponding release is called. A timeout is
 * set to avoid holding acquiring the wakelock forever (and draining the
 * battery) if a bug causes the corresponding release call to be missed or
 * delayed indefinitely.
 * 
 * The wakelock is used to ensure the device doesn't get suspended while
 * waiting for a response.
 */
private void acquireWakeLock() {
	// Each send increments the pending count and restarts the timeout, so the timer measures from
	// the latest request, not the first.
	synchronized (mWakeLock) {
		mWakeLock.acquire();
		mRequestMessagesPending++;

		// Removing any queued timeout first keeps at most one EVENT_WAKE_LOCK_TIMEOUT in the
		// queue.
		mSender.removeMessages(EVENT_WAKE_LOCK_TIMEOUT);
		Message msg = mSender.obtainMessage(EVENT_WAKE_LOCK_TIMEOUT);
		mSender.sendMessageDelayed(msg, mWakeLockTimeout);
	}
}

/**
 * Releases the wakelock if there are no pending requests and messages waiting
 * for responses are returned.
 */
private void releaseWakeLockIfDone() {
	synchronized (mWakeLock) {
		// Releases only when nothing is pending or waiting, and cancels the timeout as well. It is
		// called after every send attempt and after every incoming frame.
		if (mWakeLock.isHeld()
				&& (mRequestMessagesPending == 0)
				&& (mRequestMessagesWaiting == 0)) {
			mSender.removeMessages(EVENT_WAKE_LOCK_TIMEOUT);
			mWakeLock.release();
		}
	}
}

/**
 * Fails every waiting request with the given error, empties the list and zeroes the waiting count.
 * It leaves the pending count and the wake lock unchanged; loggable controls the debug dump.
 */
private void clearRequestsList(int error, boolean loggable) {
	Request rr;
	int count;
	synchronized (mRequestsList) {
		count = mRequestsList.size();

		if (misccommLog.isLoggable(Log.DEBUG) && loggable)
			logj("WAKE_LOCK_TIMEOUT  mReqPending=" + mRequestMessagesPending
					+ " mRequestList=" + count);

		for (int i = 0; i < count; i++) {
			rr = mRequestsList.get(i);

			if (misccommLog.isLoggable(Log.DEBUG) && loggable) {
				logj(i + ": [" + rr.mSerial + "] "
						+ command.requestToString(rr.mRequest));
			}

             // Each request gets its error and is released while the list lock is held, before the
             // list is emptied.
             rr.onError(error, null);
             rr.release();
		}

		mRequestsList.clear();
		mRequestMessagesWaiting = 0;
	}
}

/**
 * Searches linearly by serial and removes the first match, lowering the waiting count but never
 * below zero. Returns null if the request was already cleared or was never listed.
 */
private Request findAndRemoveRequestFromList(int serial) {
	Request rr;
	synchronized (mRequestsList) {
		for (int i = 0, count = mRequestsList.size(); i < count; i++) {
			rr = mRequestsList.get(i);

			if (rr.mSerial == serial) {
				mRequestsList.remove(i);
				if(mRequestMessagesWaiting > 0)
				mRequestMessagesWaiting--;
				return rr;
			}
		}
	}
	return null;
}

private void send(Request rr) {
	// The field is read once into a local so the null check and the decision use the same value.
	LocalSocket s = mSocket;
	if (s == null) {
		// Fails at once without touching the wake lock or the counters.
		rr.onError(100, null);
		rr.release();
		return;
	}

	Message msg = mSender.obtainMessage(EVENT_SEND, rr);

	// The lock is taken and the pending count raised before the message is posted, so the Sender's
	// decrement matches an increment made here.
	acquireWakeLock();

	msg.sendToTarget();
}

/**
 * Process responses or commands
 */
private void processResponse(Parcel p) {
	int type;
	// The first int selects the handler. For any other value the rest of the parcel is skipped,
	// but the wake lock check below still runs.
	type = p.readInt();

	if (type == RESPONSE_UNSOLICITED) {
		processUnsolicited(p);
	} else if (type == RESPONSE_SOLICITED) {
		processSolicited(p);
	}

	releaseWakeLockIfDone();
}

private void processSolicited(Parcel p) {
	int serial;
	int error;

	// After the type comes the serial this reply answers, then its error code, where 0 means
	// success.
	serial = p.readInt();
	error = p.readInt();

	Request rr;

	// Removal also lowers the waiting count, which lets releaseWakeLockIfDone drop the lock once
	// all replies are in.
	rr = findAndRemoveRequestFromList(serial);

	// Happens, for example, when a reply arrives for a request already cleared on disconnect.
	if (rr == null) {
		logej("Unexpected solicited response! sn: " + serial + " error: "
				+ error);
		return;
	}

	// process responses here
	Object ret = null;

	// An error reply with no payload left skips parsing and passes null. An error reply that has
	// payload is still parsed so onError can carry it.
	if (error != 0 && p.dataAvail() <= 0) {
		ret = null;
	} else {
		try {
			// The request code chosen by the sending method fixes the payload shape: empty, int,
			// raw bytes, string, or one of the two MSR structures. For example, a 41 reply is read
			// with createByteArray and a 53 reply with readInt.
			switch (rr.mRequest) {
			case 1:
			case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
			case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
			case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26:
			case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34:
			case 35:
			case 37:
			case 38:
			case 39:
			case 42:
			case 44:
			case 46:
			case 48:
			case 50:
			case 55:
			case 56:
			case 58:
			case 60:
			case 61:
			case 62:
			case 63:
			case 65:
			case 66:
			case 67:
			case 69: case 70: case 71: case 72: case 73: case 74: case 75: case 76:
			case 77:
			case 84:
			case 85:
			case 86:
			case 87:
			case 90: {
				ret = responseVoid(p);
				break;
			}

			case 36:
			case 40:
			case 43:
			case 45:
			case 47:
			case 49:
			case 51:
			case 53:
			case 64:
			case 68:
			case 88:
			case 89: {
				ret = responseInt(p);
				break;
			}
				
			case 2:
			case 41:
			case 82:
			case 83:
			case 91: {
				ret = responseRaw(p);
				break;
			}

			case 52:
			case 54:
			case 57:
			case 59:
			case 78:
			case 80: {
				ret = responseString(p);
				break;
			}

			case 79: {
				ret = responseMsrOutputMode(p);
				break;

			}
			case 81: {
				ret = responseMsrMrb(p);
				break;
			}

			// A code with no case throws here, and the catch below sends it back to the caller as
			// an exception instead of a result.
			default:
				throw new RuntimeException("Unrecognized solicited response: "
						+ rr.mRequest);
			}
		}
		catch (Throwable tr) {
			// Exceptions here usually mean invalid responses
			resLog(rr, "exception, possible invalid response");

			if (rr.mResult != null) {
				// A parse failure reaches the caller as AsyncResult.exception, and the daemon's
				// error code is not passed on.
				AsyncResult.forMessage(rr.mResult, null, tr);
				rr.mResult.sendToTarget();
			}
			rr.release();
			return;
		}
	}

	if (error != 0) {
		// Error replies go through Request.onError with whatever payload was parsed, and no
		// success result is sent.
		rr.onError(error, ret);

		rr.release();
		return;
	}
	if (misccommLog.isLoggable(Log.DEBUG)) {
		resLog(rr, ret);
	}

	// A null mResult means no one asked for a reply, so the request is only released.
	if (rr.mResult != null) {
		AsyncResult.forMessage(rr.mResult, ret, null);
		rr.mResult.sendToTarget();
	}
	rr.release();
}

/********** unsol internal **********/
private Object appendSuffix(byte[] data) {
	byte[] subData;
	// Copies data and appends up to 4 configured suffix bytes, stopping at the first zero byte.
	// For example, 5 data bytes with a suffix whose third byte is 0 give a 7-byte result; a suffix
	// with no zero adds all 4.
	int leng = data.length;
	
	// the suffix ends at its first zero byte, at most 4 bytes are appended
	int suffixLength = 4;
	if (sConfig.mSuffixByte != null) {
		for (int i=0;i<4;i++) {
	  	    if (sConfig.mSuffixByte[i]==0) {
				suffixLength = i;
				break;
			}
		}
	}

	subData = new byte[leng + suffixLength];
	if (leng > 0)
		System.arraycopy(data, 0, subData, 0, leng);

	if (suffixLength > 0)
		System.arraycopy(sConfig.mSuffixByte, 0, subData, leng, suffixLength);

	return subData;
}

/**
 * Injects a Ctrl+V key down and then key up through the input manager service, waiting for each to
 * finish. This makes the focused view paste the clipboard text that processUnsolicited has just
 * set.
 */
private final void sendPasteMessage(){
	long now   = SystemClock.uptimeMillis();
	KeyEvent  CtrlVDown  = new KeyEvent(now, now, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_V,0,KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON); //'V' for PC keyboard
	// The input service binder is looked up again on every call.
	IInputManager	mIWm = IInputManager.Stub.asInterface(ServiceManager.getService("input"));
	KeyEvent  CtrlVUp  =new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON); // CTRL-Up

	try{
		     mIWm.injectInputEvent(CtrlVDown, InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
		     mIWm.injectInputEvent(CtrlVUp, InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);

	}catch(RemoteException e){
		       // A failed injection is only printed, so the text stays on the clipboard without
		       // being pasted.
		       e.printStackTrace();
	}
}

@Override
public byte[] getBarcodeData(){
        // Returns the shared array itself, so a caller that changes it changes what every other
        // caller sees.
        return s_barcode_data;
}
/********* unsolicited events ************/

private void processUnsolicited(Parcel p) {
	Object ret = null;
	// Unsolicited frames carry the event code right after the type, with no serial or error code.
	int response = p.readInt();

	try {
		switch (response) {
		case 1000:
			// Code 1000 carries the barcode bytes, which get the configured suffix appended before
			// delivery.
			ret = responseRaw(p);
			ret = appendSuffix((byte[])ret);
			break;
			
		case 1001:
			// Code 1001 has no payload to read; only its arrival matters.
			ret = responseVoid(p);
			unsljLogMore(response, "scanner state changed!");
			break;

		default:
			throw new RuntimeException("Unrecognized unsol response: "
					+ response);
		}
	} catch (Throwable tr) {
		// Parse failures are logged and the event is dropped, with no feedback or delivery.
		logej("Exception processing unsol response: " + response
				+ "Exception:" + tr.toString());
		return;
	}
	
	switch(response) {
	case 1000:
	    // Sound or vibration feedback runs before delivery on every barcode event, whatever the
	    // output mode.
	    triggerAction();
            int leng = ((byte[])ret).length;
            s_barcode_data = new byte[leng];
            // The copy kept here for getBarcodeData is separate from the array passed on to the
            // clipboard or registrant.
            System.arraycopy((byte[])ret, 0, s_barcode_data, 0, leng);
            // Mode 3 only places the text on the clipboard, and mode 2 also injects a paste. Any
            // other mode notifies mScannerDataRegistrant with the bytes as AsyncResult.result.
            if(sConfig.mOutputMode == 3){
		   // new String(byte[]) decodes with the platform default charset.
		   String clipboardStr = new String((byte[]) ret);
                   clipboardManager.setText(clipboardStr);
            }
            else if(sConfig.mOutputMode == 2){
                   String clipboardStr = new String((byte[])ret);
                   clipboardManager.setText(clipboardStr);
                   sendPasteMessage();
            }
	    else{
	           if (misccommLog.isLoggable(Log.DEBUG)) {
	                   unsljLogRet(response, ret);
	           }
	           mScannerDataRegistrant.notifyRegistrant(new AsyncResult(null, ret, null));
	    }

	    break;
	    
	case 1001:
		// Re-posts the icon so its ticker text shows the scanner's current enabled or disabled
		// state.
		if (sConfig.mShowIcon > 0 && (SystemProperties.getInt("anydata.hw.1d",0) == 1 
		                             || SystemProperties.getInt("anydata.hw.2d",0) == 1)) {
			showBCRIcon();
		}
		return;
	}
}

private Object responseVoid(Parcel p) {
	// Consumes nothing from the parcel; the reply carries no data.
	return null;
}

private Object responseRaw(Parcel p) {
	byte[] data = null;
	// createByteArray reads an int length followed by that many bytes, the layout
	// Parcel.writeByteArray produces.
	data = p.createByteArray();
	return data;
}

private Object responseString(Parcel p) {
	String retStr = null;

	retStr = p.readString();

	return retStr;
}

private Object responseInt(Parcel p) {
	int status = 0;

	// The int is boxed to Integer for AsyncResult.result.
	status = p.readInt();

	return status;
}

// Get MsrOutputMode
private Object responseMsrOutputMode(Parcel p) {
	// Reads the ten ints in the order setMsrOutputMode writes them. The last seven are narrowed to
	// byte, so values above 127 wrap; for example, 200 becomes -56.
	MsrOutputModeInfo d;
	d = new MsrOutputModeInfo();

	d.track1Decode = p.readInt();
	d.track2Decode = p.readInt();
	d.track3Decode = p.readInt();
	d.track1Start = (byte) p.readInt();
	d.track1End = (byte) p.readInt();
	d.track2Start = (byte) p.readInt();
	d.track2End = (byte) p.readInt();
	d.track3Start = (byte) p.readInt();
	d.track3End = (byte) p.readInt();
	d.order = (byte) p.readInt();

	return d;
}

// Get Mrb
private Object responseMsrMrb(Parcel p) {
	MsrMrbInfo d;
	d = new MsrMrbInfo();

	// Reads mode, reader power and buzzer in the same order setMsrMrb sends them.
	d.mode = p.readInt();
	d.readerStatus = p.readInt();
	d.buzzerStatus = p.readInt();
	return d;
}

/********** User Layer Event Log **********/
/**
 * Note: This is a static method
 */
static private void logej(String message) {
	// Static so that readMessage, which is also static, can log; the output is the same as logj.
	misccommLog.logd("[misccomm] " + message);
}

/**
 * Log a message
 */
private void logj(String message) {
	misccommLog.logd("[misccomm] " + message);
}

/**
 * Log command requests, with serial number
 */
private void reqLog(Request rr) {
	// Request logs use ">" for outgoing lines and "<" for replies, each prefixed by the serial
	// string.
	logj(rr.serialString() + "> " + command.requestToString(rr.mRequest));
}

/**
 * Log command request with String, with serial number
 */
private void reqLog(Request rr, String what) {
	logj(rr.serialString() + "> " + command.requestToString(rr.mRequest) + ": " + what);
}

/**
 * Log command request with returned Object, with serial number
 */
private void reqLog(Request rr, Object ret) {
	// Also picked for any non-String second argument, such as the byte[] in smartcard_get_info.
	logj(rr.serialString() + "> " + command.requestToString(rr.mRequest) + " "
			+ command.retToString(rr.mRequest, ret));
}

/**
 * Log command response, with serial number
 */
private void resLog(Request rr, String result) {
	logj(rr.serialString() + "< " + command.requestToString(rr.mRequest) + ": "
			+ result);
}

/**
 * Log command response, with returned Object and serial number
 */
private void resLog(Request rr, Object ret) {
	logj(rr.serialString() + "< " + command.requestToString(rr.mRequest) + " "
			+ command.retToString(rr.mRequest, ret));
}

/**
 * Log UnSolicited command, without serial number
 */
private void unsljLog(int response) {
	logj("[UNSL]< " + command.requestToString(response));
}

/**
 * Log UnSolicited command with String, without serial number
 */
private void unsljLogMore(int response, String more) {
	logj("[UNSL]< " + command.requestToString(response) + " " + more);
}

/**
 * Log UnSolicited command with returned Object, without serial number
 */
private void unsljLogRet(int response, Object ret) {
	logj("[UNSL]< " + command.requestToString(response) + " "
			+ command.retToString(response, ret));
}

/**
 * Play beep sound depending on the buzzer volume setting
 */
public void playBeep(){
   // Skips when there is no SoundPool or the level is 0. Levels 1 to 3 take their volume from
   // BEEP_VOL, so level 1 plays at 0.33; any level above 3 plays at full 1.0.
   synchronized(this){
	if(mSoundPool != null && sConfig.mBuzzerVolume > 0){
		float volume = 1.0f;
		
		if((sConfig.mBuzzerVolume > 0) && (sConfig.mBuzzerVolume < BEEP_VOL.length))
		    volume = BEEP_VOL[sConfig.mBuzzerVolume];
		
		mSoundPool.play(mBeepSound , volume , volume, 0, 0, 1.0f);
	}
	else
	   Log.w("MISCCOMMJ", "Not beep");
      }
}

private void initSoundPool() {
	 synchronized(this) {
	        if (mSoundPool == null) {
	            // One stream at a time on the notification stream; a new play preempts the
	            // previous one.
	            mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
	            // Loads a platform raw resource. The returned ID is needed by playBeep, and the
	            // load finishes asynchronously.
	            mBeepSound = mSoundPool.load(mContext, R.raw.loaderror, 1);
	        } 
	 }
}

private void releaseSoundPool() {
	synchronized(this) {
	        if (mSoundPool != null) {
	            mSoundPool.release();
	            mSoundPool = null;
	        }
	 }
}

public void initSoundTools(Context context) {
	mp  = new MediaPlayer();
	mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {	
	 @Override
	 public boolean onError(MediaPlayer mp, int what, int extra) {
				 String error = "Unknown error";			 
				 switch(what) {
				 case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					 error = "Invalid media";
					 break;
				 case MediaPlayer.MEDIA_ERROR_SERVER_DIED:			 
					error = "Server failed";
					break;
				 case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					error = "Unable to play media";
					break;  
				 }
				 Log.d("", "play bcr beep error :" + error);	 
				 try{
					 mp.stop();
					}catch(IllegalStateException e){
				}
				mp.release();
				misccomm.this.mp = null;
				return false;
	  }
	});
    
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer arg0) {
			// Returns the player to the idle state so the next playSound can set a data source.
			resetPlayer();		  }
	});
    
    
    	am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	vs = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
}
   
public void playSound(String path) {
	 try {
		 // Resets first because setDataSource is only valid in the idle state. prepare() is
		 // synchronous, so the calling thread, the Receiver for barcode events, blocks until the
		 // file is ready.
		 resetPlayer();
		 mp.setDataSource(path);
		 mp.prepare();
		 mp.start();  
	}catch(Exception e){
    	  e.printStackTrace();
      }
}

public void resetPlayer() {	
	// Recreates the player if the error listener released it and set it to null.
	if(mp == null)
    	mp  = new MediaPlayer();
	mp.reset();	
}

public void setBuzzerVolume(){
	// Forces normal ringer mode, then maps buzzer level 0 to 3 onto the music stream volume. With
	// a maximum of 15 that gives 0, 5, 10 and 15; with 16, integer division gives 0, 5, 10 and 16.
	// Other levels leave the volume unchanged.
	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	if(sConfig.mBuzzerVolume == 0)
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND );
	else if(sConfig.mBuzzerVolume == 1)
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3, AudioManager.FLAG_PLAY_SOUND );
	else if(sConfig.mBuzzerVolume == 2)
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3*2, AudioManager.FLAG_PLAY_SOUND );
	else if(sConfig.mBuzzerVolume == 3)
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND );
}

public void triggerAction(){

	// Mode 0 plays the sound file, mode 1 vibrates for 100 ms, and mode 2 vibrates for 200 ms and
	// plays the file. Other modes give no feedback, and the file plays only if a path is
	// configured.
	if (sConfig.mNotificationMode == 0 ) {
		/* set buzzer volume */
		setBuzzerVolume();
		if(sConfig.mNotificationFilepath != null &&  sConfig.mNotificationFilepath != ""){
			  playSound(sConfig.mNotificationFilepath);
		}
	}else if(sConfig.mNotificationMode == 1){
		vs.vibrate(100);
		
	}else if(sConfig.mNotificationMode == 2){
		/* set buzzer volume */
		setBuzzerVolume();
		vs.vibrate(200);
		
		if(sConfig.mNotificationFilepath != null &&  sConfig.mNotificationFilepath != ""){
		  playSound(sConfig.mNotificationFilepath);
		}
	}
}

public void releaseSound() {
	// Releases the current player; playSound needs mp to be non-null afterwards, since only
	// resetPlayer recreates it.
	mp.release();
}

@Override
public void setBCRIconState(boolean state) {
	// true posts the notification icon and false cancels it.
	if(true == state)
	   showBCRIcon();
	else
	   removeBCRIcon();	        
}

public void showBCRIcon() {
	CharSequence tickerText = null;
	logj("showBCRIcon");
	
	// The ticker text reflects the scanner status property, which is treated as enabled when
	// unset.
	if(true == SystemProperties.getBoolean("anydata.bcr.status", true))
	      tickerText = mContext.getText(com.melbevio.xpressentry.R.string.BCR_enabled);
	else
	  tickerText = mContext.getText(com.melbevio.xpressentry.R.string.BCR_disabled);
	        
	Intent myIntent = new Intent("android.settings.BCR_SETTINGS");
	myIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
	// Tapping the notification opens the settings app's BCRSettings activity in a new task.
	myIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bcr.BCRSettings"));
	
	Notification notification = new Notification(com.melbevio.xpressentry.R.drawable.stat_sys_bcr, tickerText,System.currentTimeMillis());        
	// Request code 0 and flags 0, so repeated calls get back the same matching PendingIntent.
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, myIntent, 0);
	notification.setLatestEventInfo(mContext,mContext.getText(com.melbevio.xpressentry.R.string.bcr_notification_title),tickerText, contentIntent);

	// Uses ID 0, so each call replaces the earlier icon and removeBCRIcon cancels that same ID.
	nm.notify(0 , notification);
}

public void removeBCRIcon() {
	nm.cancel(0);
}

}
