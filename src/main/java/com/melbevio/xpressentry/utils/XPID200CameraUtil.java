/*
 * Frees the camera on a device where XPressEntry.IsXPID200() is true by checking the barcode
 * scanner's state and closing the scanner with broadcast intents when it is open.
 * IsXPID200BarcodeOff reads two content providers through checkScannerState; if either reports the
 * scanner open, it broadcasts stop and close, pauses, and invokes the caller-supplied method by
 * reflection so the caller's open step runs again. The static XPressEntry.g_iLoopCount is shared
 * across calls and limits how many retries happen in a row. InitXPID200Barcode and
 * RestartXPID200Barcode send init broadcasts to bring the scanner back.
 */
package com.melbevio.xpressentry.utils;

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

    private static final String ACTION_CLOSE_SCAN = "com.rfid.CLOSE_SCAN";
    private static final String ACTION_SCAN_INIT = "com.rfid.SCAN_INIT";
    private static final String ACTION_SET_SCAN_MODE = "com.rfid.SET_SCAN_MODE";
    private static final String ACTION_STOP_SCAN = "com.rfid.STOP_SCAN";
    private static final String TAG = "XPID200CameraUtil";

    static BroadcastReceiver barcodeRcvr;

    /**
     * Returns true when the device check fails or the scanner is already closed, false when it had
     * to close the scanner. Counting from 0, the eleventh consecutive open result raises the count
     * to 11, which exceeds 10, so it resets to 0 and throws.
     */
    public static boolean IsXPID200BarcodeOff(Context context, Method method, Object instance, Object[] args) throws Exception {
        boolean bRC = true;
        if (XPressEntry.IsXPID200()) {
            if (checkScannerState(context)) {
                //We're clear, camera is good to turn on!!
                Log.d(TAG, "IsXPID200BarcodeOff: Camera is good to turn on. Barcode OFF");
                XPressEntry.g_iLoopCount = 0;
            } else {
                //We're gonna have to turn camera off + and return false to retry open dialog
                bRC = false;
                XPressEntry.g_iLoopCount++;
                if (XPressEntry.g_iLoopCount > 10) {
                    Log.d(TAG, "IsXPID200BarcodeOff: loop count exceeded");
                    XPressEntry.g_iLoopCount = 0;
                    throw new Exception("Loop count exceeded!");
                }

                Log.d(TAG, "IsXPID200BarcodeOff: Barcode is on, need to turn off!");
                CloseXPID200Barcode(context);

                try {
                    // Pauses the calling thread for 300 ms between the close broadcasts and the
                    // reflective retry.
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    Log.e(TAG, "IsXPID200BarcodeOff: ", ex);
                }

                try {
                    // With args the method is invoked with that array; without args it is made
                    // accessible first and invoked with no arguments.
                    if (args != null)
                        method.invoke(instance, args);
                    else {
                        method.setAccessible(true);
                        method.invoke(instance);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "IsXPID200BarcodeOff: ", ex);
                    // If the retry throws, the scanner is re-initialized and the method still
                    // returns false.
                    RestartXPID200Barcode(context);
                }
            }
        }
        return bRC;
    }

    //When leaving to avoid camera is on
    private static void CloseXPID200Barcode(Context context) {
        if (XPressEntry.IsXPID200()) {
            //Stop and close the scanner
            final Intent stop = new Intent();
            stop.setAction(ACTION_STOP_SCAN);
            context.sendBroadcast(stop);

            final Intent close = new Intent();
            close.setAction(ACTION_CLOSE_SCAN);
            context.sendBroadcast(close);
        }
    }

    //When entering to open camera
    public static void InitXPID200Barcode(Context context) {
        // Unlike RestartXPID200Barcode, this sends only the init action and does so without the
        // device check.
        Intent scan_init = new Intent();
        scan_init.setAction(ACTION_SCAN_INIT);
        context.sendBroadcast(scan_init);
    }


    //When entering to open barcode Camera
    public static void RestartXPID200Barcode(Context context) {
        if (XPressEntry.IsXPID200()) {
            final Intent init = new Intent();
            init.setAction(ACTION_SCAN_INIT);
            context.sendBroadcast(init);

            //Set scanner emulator mode to 0
            final Intent in = new Intent();
            in.setAction(ACTION_SET_SCAN_MODE);
            // Sets the scanner mode extra to 0 after the init broadcast.
            in.putExtra("mode", 0);
            context.sendBroadcast(in);
        }
    }

    private static boolean checkScannerState(Context context) {
        Log.d(TAG, "checkScannerState: start");
        boolean openFlag = false;
        boolean openFlag2 = false;
        ContentResolver r = context.getContentResolver();
        // Only the first column of the first row is read; Boolean.parseBoolean yields true only
        // for "true" in any case, and a null cursor leaves the flag false.
        Cursor cursor = r.query(Uri.parse("content://cn.hhw.cm60provider/user"), null, null, null, null);
        if (cursor != null) {
            cursor.moveToNext();
            openFlag = Boolean.parseBoolean(cursor.getString(0));
            cursor.close();
        }
        cursor = r.query(Uri.parse("content://cn.hhw.n6703provider/user"), null, null, null, null);
        if (cursor != null) {
            cursor.moveToNext();
            openFlag2 = Boolean.parseBoolean(cursor.getString(0));
            cursor.close();
        }
        Log.d(TAG, "checkScannerState: openFlag = " + openFlag + " openFlag2 = " + openFlag2);
        // Reports clear only when both providers say the scanner is not open.
        return !(openFlag || openFlag2);
    }
}
