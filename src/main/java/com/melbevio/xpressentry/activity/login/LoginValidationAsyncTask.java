/*
 * Checks a scanned badge against the local user tables. If the user may log in, it queues a LOGIN
 * request for the server and records the user in XPressEntry's logged-in globals. onPreExecute
 * loads preferences on the UI thread before doInBackground reads them. doInBackground returns true
 * only when every check passes; onPostExecute then opens the activity for the saved mode, or
 * otherwise shows the invalid-badge state.
 */
package com.melbevio.xpressentry.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melbevio.xpressentry.activity.enroll.EnrollActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.VerifyUserPermissionRet;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.MediaPlayerUtils;

public class LoginValidationAsyncTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Held for the whole run; the result handler uses it for views, navigation and finish.
     */
    private Activity activity;

    /**
     * Preference object variable
     **/
    SharedPreferences prefs;


    public LoginValidationAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    }

    @Override
    protected Boolean doInBackground(String... strings) {
        Boolean ret = false;
        Cursor cursor = null;
        int iUserID = -1;
        String sBadgeNo;

        VerifyUserPermissionRet ver = new VerifyUserPermissionRet();
        XPEValidations validations = new XPEValidations();

        sBadgeNo = strings[0];
        // The raw string is parsed with the ICLASS_READER source and the preferences; a null
        // result leads to an empty badge number below.
        WiegandBadgeInput wiegandBadgeInput = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, sBadgeNo, prefs);
        UserActivityObject ua = new UserActivityObject(Mode.MODE_ENTRY, wiegandBadgeInput);
        UserActivityObject currentUA = new UserActivityObject(Mode.MODE_ENTRY, wiegandBadgeInput);

        // With no parsed input the badge is empty. An employee ID of "-1" keeps the raw string
        // unless ua holds a badge other than "-1". Otherwise ua's badge is used. For example, raw
        // 00123 with employee ID -1 and ua badge -1 stays 00123.
        if (wiegandBadgeInput != null) {
            if (wiegandBadgeInput.getEmployeeID().equals("-1")) {
                if (!ua.getBadgeNo().equals("-1")) {
                    sBadgeNo = ua.getBadgeNo();
                }
            } else
                sBadgeNo = ua.getBadgeNo();
        } else
            sBadgeNo = "";

        // With facility lookup on, a null parse leaves cursor null and the task fails. Without it,
        // the badge chosen above is also written back to ua before the row is loaded.
        if (prefs.getBoolean("lookup_user_by_badge_and_facility", false)) {
            if (wiegandBadgeInput != null)
                cursor = validations.FindUserRowFromBadgeNumberAndFacilityCode(sBadgeNo, wiegandBadgeInput.getFacilityCode());
        } else {
            cursor = validations.FindUserRowFromBadgeNumber(sBadgeNo);
            ua.setBadgeNo(sBadgeNo);
        }

        try {
            // Only the first matching row is used, even if the lookup returns several.
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                iUserID = cursor.getInt(cursor.getColumnIndex("user_id"));

                ua.setCursorUser(cursor, prefs);

                // The invalid column must be exactly empty and UserCanLogin must agree for this
                // user id. If either fails, ret stays false and no request is queued.
                if (cursor.getString(cursor.getColumnIndex("invalid")).equals("") && validations.UserCanLogin(iUserID)) {

                    //SETUP REQUEST FOR LOGIN
                    ServerSync sync = new ServerSync(activity);
                    ServerRequest req = new ServerRequest();
                    req.setRequestName("LOGIN");
                    req.setUserId(ua.getUserID());
                    req.setDoorID(XPressEntry.getInstance().getCurrentDoorId());
                    req.setReaderID(XPressEntry.getInstance().getReaderId());
                    req.setBadgeNo(sBadgeNo);
                    req.setMode(Mode.MODE_LOGIN);
                    req.setHostName("");

                    // The request is queued here and the logged-in globals are set right after. A
                    // later exception in this block, such as a non-numeric gender in parseInt,
                    // still returns false with both already done.
                    sync.enqueueRequest(req);
                    XPressEntry.g_iLoggedUserID = ua.getUserID();
                    XPressEntry.g_sLoggedBadgeNo = ua.getBadgeNo();

                    // Gender and handheld-admin state are stored only when the gender filter is
                    // on. An empty or null gender leaves the previous g_iLoggedUserGender in
                    // place.
                    if (XPressEntry.getInstance().enableGenderFilter()) {
                        if (ua.getGender() != null && !ua.getGender().isEmpty())
                            XPressEntry.g_iLoggedUserGender = Integer.parseInt(ua.getGender());
                        XPressEntry.g_bLoggedUserHandheldAdmin = DatabaseSingleton.get().isUserHandHeldAdmin(ua.getUserID());
                    }

                    ret = true;
                }
            }
        } catch (Exception e) {
            // Any exception is written to the crash report file and logged, and the task reports
            // failure.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("LoginValidationDoInB", e.toString());
        } finally {
            // Reached on every path, including after an exception.
            if (cursor != null)
                cursor.close();

        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // The saved iMode preference picks the next screen, with -1 as the default when none
            // is stored.
            Mode mode = Mode.integerToMode(prefs.getInt("iMode", -1));
            // Modes not listed here open nothing and leave the login screen in place, though the
            // success sound still plays.
            switch (mode) {
                case MODE_ENTRY:
                case MODE_EXIT:
                case MODE_ENTRY_ITEM:
                case MODE_EXIT_ITEM:
                case MODE_AUTO_ENTRY_EXIT:
                case MODE_VERIFICATION:
                    activity.startActivity(new Intent(activity, EntryExitVerifyActivity.class));
                    activity.finish();
                    break;
                case MODE_MUSTER:
                    activity.startActivity(new Intent(activity, MusterActivity.class));
                    activity.finish();
                    break;
                case MODE_EVENTS:
                    activity.startActivity(new Intent(activity, EventActivity.class));
                    activity.finish();
                    break;
                case MODE_ENROLLMENT:
                    activity.startActivity(new Intent(activity, EnrollActivity.class));
                    activity.finish();
                    break;
                case MODE_FREEDOM_ENTRY:
                case MODE_FREEDOM_EXIT:
                    activity.startActivity(new Intent(activity, FreedomActivity.class));
                    activity.finish();
                    break;

                case MODE_MULTI_USER_ENTRY:
                case MODE_MULTI_USER_EXIT:
                    activity.startActivity(new Intent(activity, MultiUserEntryActivity.class));
                    activity.finish();
                    break;
            }
            XPressEntry.getInstance().playReaderValidationSound(1);

        } else {
            XPressEntry.getInstance().playReaderValidationSound(2);
            // The red state is shown on any activity, but the reset timer is armed only when the
            // host is a LoginActivity.
            LoginActivity.invalidBadgeUI(activity);
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).setTimer();
            }
        }
    }

    private void fireTone(int toneToFire) {
        MediaPlayerUtils.getInstance().playSound(activity, toneToFire);
    }

}
