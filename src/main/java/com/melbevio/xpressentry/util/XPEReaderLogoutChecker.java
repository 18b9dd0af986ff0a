/*
 * Decides, when a badge is scanned at a reader, whether it belongs to the user already logged into
 * the device and, if so, asks on screen whether to log that user out or scan as usual. checkLogout
 * runs a chain of early exits that each call onProceedScan. Only when checkForBadgeLogout builds a
 * LOGOUT ServerRequest does it show a dialog, whose buttons route to onSkipLogout or
 * onLogoutDevice. The callback sits in a field of the singleton, so a later checkLogout call
 * replaces the callback an open dialog will report to.
 */
package com.melbevio.xpressentry.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;

public class XPEReaderLogoutChecker {
    /**
     * Set on every checkLogout call and read when a dialog button is pressed.
     */
    ScanConfirmCallback scanConfirmCallback;
    private static XPEReaderLogoutChecker mInstance;

    private XPEReaderLogoutChecker() {
    }

    public static XPEReaderLogoutChecker getInstance() {
        if (mInstance == null) {
            mInstance = new XPEReaderLogoutChecker();
        }
        return mInstance;
    }

    /**
     * The caller gets onProceedScan at once on any early exit; otherwise the result arrives later
     * through one of the dialog buttons.
     */
    public void checkLogout(String badgeData, Context context, ScanConfirmCallback callback) {

        this.scanConfirmCallback = callback;

        // check if disable login feature is enabled
        if (XPressEntry.getInstance().isLoginDisabled()) {
            this.scanConfirmCallback.onProceedScan();
            return;
        }

        // check if confirm logout feature is enabled
        if (!XPressEntry.getInstance().isConfirmReaderLogout()) {
            this.scanConfirmCallback.onProceedScan();
            return;
        }

        // check if badge data is null
        if (badgeData == null) {
            this.scanConfirmCallback.onProceedScan();
            return;
        }

        // check if user is logged to reader
        ServerRequest logoutServerRequest = checkForBadgeLogout(badgeData, context);
        if (logoutServerRequest == null) {
            this.scanConfirmCallback.onProceedScan();
            return;
        }

        showConfirmDialog(logoutServerRequest, context);
    }

    /**
     * The button labelled scan maps to onSkipLogout and the one labelled logout to onLogoutDevice
     * with the prepared request; setCancelable(false) stops back presses and outside taps from
     * closing the dialog without a choice.
     */
    private void showConfirmDialog(ServerRequest logoutServerRequest, Context context) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
        confirmDialog.setTitle(context.getString(R.string.app_name));
        confirmDialog.setCancelable(false);
        confirmDialog.setMessage(R.string.confirm_reader_logout_message);
        confirmDialog.setPositiveButton(R.string.scan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanConfirmCallback.onSkipLogout();
            }
        });
        confirmDialog.setNegativeButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanConfirmCallback.onLogoutDevice(logoutServerRequest);
            }
        });
        confirmDialog.show();
    }

    private ServerRequest checkForBadgeLogout(String sBadge, Context context) {
        if (sBadge == null) {
            return null;
        }
        Cursor crUser = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        XPEValidations objValidations = new XPEValidations();
        String sVerificationModes = prefs.getString("verification_methods", "");
        WiegandBadgeInput wbi = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, sBadge, prefs);
        UserActivityObject userActivityObject = new UserActivityObject(XPressEntry.g_Mode, wbi);
        String sBadgeNumber = "";

        boolean bFacilityCodesValid = false;
        // When the badge cannot be decoded the facility code is checked as an empty string; if the
        // check fails crUser stays null and the method returns null.
        bFacilityCodesValid = XPEValidations.CheckFacilityCodes(wbi != null ? wbi.getFacilityCode() : "", sVerificationModes);

        // If the decoded employee ID is "-1", the raw scan string is kept unless the activity
        // object has a badge number other than "-1". For example, employee "-1" with badge number
        // "-1" looks up the raw string. Otherwise the activity object's badge number is used.
        if (wbi != null) {
            if (wbi.getEmployeeID().equals("-1")) {
                if (!userActivityObject.getBadgeNo().equals("-1")) {
                    sBadge = userActivityObject.getBadgeNo();
                }
            } else {
                sBadge = userActivityObject.getBadgeNo();
            }
        } else {
            sBadge = "";
        }

        // "none" in any letter case becomes an empty badge number.
        sBadgeNumber = sBadge.equalsIgnoreCase("none") ? "" : sBadge;

        if (bFacilityCodesValid) {
            boolean bLookupByFacility = prefs.getBoolean("lookup_user_by_badge_and_facility", false);
            if (bLookupByFacility && wbi != null) {
                crUser = objValidations.FindUserRowFromBadgeNumberAndFacilityCode(sBadgeNumber, wbi.getFacilityCode());
            } else {
                crUser = objValidations.FindUserRowFromBadgeNumber(sBadgeNumber);
            }
        }

        try {
            if (crUser != null) {
                if(crUser.moveToFirst()) {
                    int userID = crUser.getInt(crUser.getColumnIndexOrThrow("user_id"));
                    // -1 means nobody is logged in, so a user whose ID is -1 never matches.
                    if (XPressEntry.g_iLoggedUserID != -1 && XPressEntry.g_iLoggedUserID == userID) {
                        if (XPressEntry.g_Mode != Mode.MODE_MUSTER) {
                            int readerId = prefs.getInt("reader_id", -1);
                            int currentDoor = prefs.getInt("current_door_id", -1);
                            String currentHostName = DatabaseSingleton.get().findHostName(-1);
                            ServerRequest _logout = new ServerRequest();
                            _logout.setRequestName("LOGOUT");
                            _logout.setUserId(userID);
                            _logout.setDoorID(currentDoor);
                            _logout.setReaderID(readerId);
                            _logout.setBadgeNo(sBadgeNumber);
                            // The request always carries MODE_LOGIN, whatever the current g_Mode
                            // is.
                            _logout.setMode(Mode.MODE_LOGIN);
                            _logout.setHostName(currentHostName);
                            return _logout;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Lookup exceptions are written to the crash file and logcat, and the method then
            // returns null.
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("GetUserDetailsFromBadgeScan", ex.toString());
        } finally {
            // Runs on every path, including the early return of the logout request.
            if (crUser != null) {
                crUser.close();
            }
        }
        return null;
    }

    public interface ScanConfirmCallback {
        void onProceedScan();
        void onLogoutDevice(ServerRequest logoutRequest);
        void onSkipLogout();
    }
}
