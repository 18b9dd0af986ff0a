/*
 * Turns scanner data events from the command interface into system broadcasts. The constructor
 * passes itself and EVENT_NEW_SCANNER_DATA to setOnScannerData, and handleMessage unwraps the
 * AsyncResult of each message with that what. On success, handleScannerData puts the byte array
 * into an android.intent.action.scanner.data intent, which is sent only to receivers holding
 * android.permission.RECEIVE_SCANNER. An exception is only logged. dispose passes the handler to
 * unSetOnScannerData.
 */
package com.android.internal.misccomm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.android.internal.util.HexDump;

/**
 * Broadcasts scanner data received from the command interface.
 *
 * {@hide}
 */
final class misccommDispatch extends Handler {

    /**
     * Milliseconds that each broadcast holds the wake lock. The timed acquire releases itself
     * after this long, which is why dispatch never calls release.
     */
    private static final int WAKE_LOCK_TIMEOUT = 2000;

    private static final int EVENT_NEW_SCANNER_DATA = 1;

    //***** Instance Variables
    private Context mContext;
    private CommandBase mCommandsInterface;
    private PowerManager.WakeLock mWakeLock;

    //***** Constructors
    protected misccommDispatch(Context context, CommandBase misccmd) {
        super();

        mContext = context;
        mCommandsInterface = misccmd;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "scannerDispatch");
        // With reference counting, each dispatch call adds its own timed hold, so back-to-back
        // broadcasts keep the lock until the last 2000 ms hold runs out.
        mWakeLock.setReferenceCounted(true);

        mCommandsInterface.setOnScannerData(this, EVENT_NEW_SCANNER_DATA, null);

        if (misccommLog.isLoggable(Log.DEBUG)) {
            misccommLog.logd("[misccommDispatch] new misccommDispatch");
        }
    }

    public void dispose() {
        mCommandsInterface.unSetOnScannerData(this);
    }

    @Override
    public void handleMessage(Message msg) {
        AsyncResult ar;
        byte[] data;
        switch(msg.what) {
            case EVENT_NEW_SCANNER_DATA:
                ar = (AsyncResult)msg.obj;
                // On failure ar.result is not read and nothing is broadcast, so receivers see only
                // successful reads.
                if (ar.exception == null) {
                    data = (byte[]) ar.result;
                    handleScannerData(data);
                } else {
                    if (misccommLog.isLoggable(Log.ERROR))  {
                        misccommLog.loge("[misccommDispatch] "
                                + "Exception processing new scanner data. Exception:" + ar.exception);
                    }
                }
        }
    }

    private void handleScannerData(byte[] data) {
        if (misccommLog.isLoggable(Log.DEBUG)) {
            misccommLog.logd("[misccommDispatch] handleScannerData: data = " + HexDump.toHexString(data));
        }
        Intent intent = new Intent("android.intent.action.scanner.data");
        intent.putExtra("data", data);
        String SCANNER_DATA_RECEIVED_PERMISSION = "android.permission.RECEIVE_SCANNER";
        dispatch(intent, SCANNER_DATA_RECEIVED_PERMISSION);
    }

    void dispatch(Intent intent, String permission) {
        // The lock is taken before sendBroadcast so the device cannot fall asleep while the intent
        // is being handed off.
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        mContext.sendBroadcast(intent, permission);
    }
}
