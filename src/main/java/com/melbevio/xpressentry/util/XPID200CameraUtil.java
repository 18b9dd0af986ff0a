/*
 * Checks and switches off the built-in barcode scanner on XPID200 devices by reading scanner-open
 * flags from two content providers and sending broadcast intents. IsXPID200BarcodeOff is one retry
 * step. If both flags are off, it resets the shared counter and returns true. Otherwise it closes
 * the scanner, waits 300 ms, invokes the given method again reflectively and returns false. The
 * counter is XPressEntry.g_iLoopCount, global state that carries across attempts; too many
 * failures reset it and throw.
 */
package com.melbevio.xpressentry.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melbevio.xpressentry.classes.XPressEntry;

import java.lang.reflect.Method;

public class XPID200CameraUtil {
    private static final String TAG = "XPID200CameraUtil";
    private static final String ACTION_CLOSE_SCAN = "com.rfid.CLOSE_SCAN";
    private static final String ACTION_STOP_SCAN = "com.rfid.STOP_SCAN";
    private static final String ACTION_SCAN_INIT = "com.rfid.SCAN_INIT";
    private static final String ACTION_SET_SCAN_MODE = "com.rfid.SET_SCAN_MODE";
    static BroadcastReceiver barcodeRcvr;

    /**
     * On devices other than the XPID200, returns true at once and leaves the counter untouched.
     */
    public static boolean IsXPID200BarcodeOff(
            Context context,
            Method method,
            Object object,
            Object[] parameters) throws Exception {

        boolean bResult = true;
        if (XPressEntry.IsXPID200()) {

            if (checkScannerState(context)) {
                Log.d(TAG, "IsXPID200BarcodeOff: Camera is good to turn on. Barcode OFF");
                XPressEntry.g_iLoopCount = 0;
                return true;
            }

            XPressEntry.g_iLoopCount++;

            // Each failed check adds one to the counter: starting from 0, the tenth failure leaves
            // it at 10 and passes, and the eleventh makes it 11, resets it and throws.
            if (XPressEntry.g_iLoopCount > 10) {
                Log.d(TAG, "IsXPID200BarcodeOff: loop count exceeded");
                XPressEntry.g_iLoopCount = 0;
                throw new Exception("Loop count exceeded!");
            }

            Log.d(TAG, "IsXPID200BarcodeOff: Barcode is on, need to turn off!");
            CloseXPID200Barcode(context);

            try {
                // Blocks the calling thread for 300 ms between the close broadcasts and the retry.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(TAG, "IsXPID200BarcodeOff: ", e);
            }

            try {
                if (parameters != null) {
                    method.invoke(object, parameters);
                } else {
                    // setAccessible is called only in the no-argument branch, so a method invoked
                    // with parameters must already be accessible.
                    method.setAccessible(true);
                    method.invoke(object);
                }
            } catch (Exception e) {
                Log.e(TAG, "IsXPID200BarcodeOff: ", e);
                // A failed retry re-initialises the scanner, and false is still returned.
                RestartXPID200Barcode(context);
            }

            bResult = false;
        }
        return bResult;
    }

    private static void CloseXPID200Barcode(Context context) {

        if (XPressEntry.IsXPID200()) {
            Intent intentStopScan = new Intent();
            intentStopScan.setAction(ACTION_STOP_SCAN);
            context.sendBroadcast(intentStopScan);

            Intent intentCloseScan = new Intent();
            intentCloseScan.setAction(ACTION_CLOSE_SCAN);
            context.sendBroadcast(intentCloseScan);
        }
    }

    /**
     * Unlike RestartXPID200Barcode, this sends the init broadcast without checking the device
     * type.
     */
    public static void InitXPID200Barcode(Context context) {
        Intent intentInitScan = new Intent();
        intentInitScan.setAction(ACTION_SCAN_INIT);
        context.sendBroadcast(intentInitScan);
    }

    public static void RestartXPID200Barcode(Context context) {

        if (XPressEntry.IsXPID200()) {
            Intent intentInitScan = new Intent();
            intentInitScan.setAction(ACTION_SCAN_INIT);
            context.sendBroadcast(intentInitScan);

            Intent intentSetScan = new Intent();
            intentSetScan.setAction(ACTION_SET_SCAN_MODE);
            intentSetScan.putExtra("mode", 0);
            context.sendBroadcast(intentSetScan);
        }
    }

    /**
     * Reads the first column of the first row from each provider with Boolean.parseBoolean, so
     * only "true" in any case counts as open; a null cursor counts as closed.
     */
    private static boolean checkScannerState(Context context) {
        Log.d(TAG, "checkScannerState: start");
        ContentResolver cr = context.getContentResolver();
        Cursor curSor = null;
        curSor = cr.query(Uri.parse("content://cn.hhw.cm60provider/user"), null,
                null, null, null);
        boolean openFlag = false;

        if (curSor == null) {
            openFlag = false;
        } else {
            curSor.moveToNext();
            openFlag = Boolean.parseBoolean(curSor.getString(0));
            curSor.close();
        }

        Cursor curSor2 = cr.query(Uri.parse("content://cn.hhw.n6703provider/user"),
                null, null, null, null);
        boolean openFlag2 = false;

        if (curSor2 == null) {
            openFlag2 = false;
        } else {
            curSor2.moveToNext();
            openFlag2 = Boolean.parseBoolean(curSor2.getString(0));
            curSor2.close();
        }

        Log.d(TAG, "checkScannerState: openFlag = " + openFlag + " openFlag2 = " + openFlag2);


        // For example, flags false and true give false, and the caller then closes the scanner and
        // retries.
        return (!openFlag && !openFlag2) ;
    }


}
