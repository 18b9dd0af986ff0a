/*
 * Validates a scanned badge in the background as the first step of a fingerprint check. It reads
 * reader, door and zone settings from default shared preferences, looks the badge up in the local
 * user table and decides whether the holder may pass. User dates are parsed with wide fallback
 * values, the entering zone is picked from the door's two zones by the global mode, and
 * anti-passback plus XPEValidations.VerifyUserPermission set the allow flag and result text.
 * Scanning the badge of the user currently logged in instead queues a LOGOUT request, clears the
 * login globals and opens the login screen.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.VerifyUserPermissionRet;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPEDoor;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.DateUtils;
import com.melbevio.xpressentry.util.MediaPlayerUtils;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

/**
 * Takes the raw badge number as its only parameter and yields a filled UserActivityObject, or null
 * when the scan logged the current user out.
 */
public class UserValidationFingerprintAsyncTask extends AsyncTask<String, Void, UserActivityObject> {
    /**
     * Held weakly so a running task does not keep the activity alive.
     */
    private WeakReference<Activity> activity;
    Context context;

    public UserValidationFingerprintAsyncTask(Activity context) {
        this.activity = new WeakReference<Activity>(context);
        // The application context is used for string resources, so get() must still return a live
        // activity when the task is built.
        this.context = this.activity.get().getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("view--", "onPreExecute");

    }

    @Override
    protected UserActivityObject doInBackground(String... params) {
        Log.e("view--", "doInBackground");

        Cursor cursorUserTable = null;
        String sTemp = "";

        XPEValidations v = new XPEValidations();

        boolean bIsAllow = false;
        String sInvalidReason = "";
        // Preferences are read through the activity, so it must still exist when the background
        // work starts; -1 marks an unset reader, door or zone.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.get());
        int iReaderID = preferences.getInt("reader_id", -1);
        int iDoorID = preferences.getInt("current_door_id", -1);
        int iVerifyZoneID = preferences.getInt("current_verify_zone_id", -1);

        // Local copy of the mode: in auto entry/exit it becomes the resolved direction, while the
        // switches below keep testing the global mode.
        Mode g_Mode = XPressEntry.g_Mode;

        String sBadgeNo = params[0];
        boolean bIsRequireValidBadge = preferences.getBoolean("require_valid_badge_for_access", true);

        WiegandBadgeInput badgeInput = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, sBadgeNo, preferences);

        UserActivityObject userObject = new UserActivityObject(Mode.MODE_ENTRY, badgeInput);

        String verificationMethodString = preferences.getString("verification_methods", "");

        //use badge number from card (choose first)
        if (badgeInput.getEmployeeID().equals("-1")) {
            // An employee ID of "-1" keeps the scanned number unless the decoded badge number is
            // usable; any other employee ID always takes the decoded badge number.
            if (!userObject.getBadgeNo().equals("-1"))
                sBadgeNo = userObject.getBadgeNo();
        } else
            sBadgeNo = userObject.getBadgeNo();

        // Look up the user by badge number and facility code or just badge
        // number based on setting
        if (preferences.getBoolean("lookup_user_by_badge_and_facility", false)) {
            // Only the badge-only lookup writes the chosen number back into the user object.
            cursorUserTable = v.FindUserRowFromBadgeNumberAndFacilityCode(sBadgeNo, badgeInput.getFacilityCode());
        } else {
            cursorUserTable = v.FindUserRowFromBadgeNumber(sBadgeNo);
            userObject.setBadgeNo(sBadgeNo);
        }
        try {
            // A null or empty cursor falls through to the "User Not Found" branch.
            if ((null != cursorUserTable) && (cursorUserTable.getCount() > 0)) {
                DateTime dtUserEffectiveDate, dtUserExpirateDate, dtUserStartDate, dtUserEndDate;
                int iUserID;
                int iBadgeAdmin;
                int iUserHostID;
                String dbInvalid = "";

                cursorUserTable.moveToFirst();

                iUserID = cursorUserTable.getInt(cursorUserTable.getColumnIndex("user_id"));
                iBadgeAdmin = cursorUserTable.getInt(cursorUserTable.getColumnIndex("badge_id"));
                iUserHostID = cursorUserTable.getInt(cursorUserTable.getColumnIndex("host_id"));

                dbInvalid = cursorUserTable.getString(cursorUserTable.getColumnIndex("invalid"));
                // The start and end dates keep their time of day only when this verification
                // method is configured.
                boolean isTimeValidationRequired = verificationMethodString.contains("user_start_end_time");
                try {
                    // A missing or unparsable start date falls back to an early fixed date, so bad
                    // data never blocks on this check; the other dates follow the same pattern.
                    dtUserStartDate = DateUtils.getDateTime(cursorUserTable.getString(cursorUserTable.getColumnIndex("start_date")), isTimeValidationRequired);
                    if (dtUserStartDate == null) {
                        dtUserStartDate = DateUtils.formatterStandard.parseDateTime("1900-01-01 00:00:00");
                    }
                } catch (Exception ex) {
                    dtUserStartDate = DateUtils.formatterStandard.parseDateTime("1900-01-01 00:00:00");
                }
                try {
                    dtUserEndDate = DateUtils.getDateTime(cursorUserTable.getString(cursorUserTable.getColumnIndex("end_date")), isTimeValidationRequired);
                    if (dtUserEndDate == null) {
                        dtUserEndDate = DateUtils.formatterStandard.parseDateTime("2199-01-01 00:00:00");
                    } else if (!isTimeValidationRequired) {
                        // When the end date has no time of day, it is moved to the next midnight
                        // so the whole last day still counts as valid.
                        dtUserEndDate = dtUserEndDate.plusDays(1);
                    }
                } catch (Exception ex) {
                    dtUserEndDate = DateUtils.formatterStandard.parseDateTime("2199-01-01 00:00:00");
                }
                try {
                    // Activation and expiration dates are always parsed with their time, whatever
                    // the setting.
                    dtUserEffectiveDate = DateUtils.getDateTime(cursorUserTable.getString(cursorUserTable.getColumnIndex("activation_date")), true);
                    if (dtUserEffectiveDate == null) {
                        dtUserEffectiveDate = DateUtils.formatterStandard.parseDateTime("1900-01-01 00:00:00");
                    }
                } catch (Exception ex) {
                    dtUserEffectiveDate = DateUtils.formatterStandard.parseDateTime("1900-01-01 00:00:00");
                }
                try {
                    dtUserExpirateDate = DateUtils.getDateTime(cursorUserTable.getString(cursorUserTable.getColumnIndex("expiration_date")), true);
                    if (dtUserExpirateDate == null) {
                        dtUserExpirateDate = DateUtils.formatterStandard.parseDateTime("2199-01-01 00:00:00");
                    }
                } catch (Exception ex) {
                    dtUserExpirateDate = DateUtils.formatterStandard.parseDateTime("2199-01-01 00:00:00");
                }

                String hostName = DatabaseSingleton.get().findHostName(iUserHostID);
                // Scanning the badge of the user already logged in acts as a logout toggle.
                if ((XPressEntry.g_iLoggedUserID != -1) && (XPressEntry.g_iLoggedUserID == iUserID)) {
                    ServerSync serverSync = new ServerSync(activity.get().getApplicationContext());
                    ServerRequest request = new ServerRequest();

                    request.setRequestName("LOGOUT");
                    request.setUserId(iUserID);
                    request.setDoorID(iDoorID);
                    request.setReaderID(iReaderID);
                    request.setBadgeNo(sBadgeNo);
                    request.setMode(Mode.MODE_LOGIN);
                    request.setHostName(hostName);
                    serverSync.enqueueRequest(request);

                    XPressEntry.g_iLoggedUserID = -1;
                    XPressEntry.g_sLoggedBadgeNo = "";
                    // The login screen is opened and this activity finished; returning null leaves
                    // the caller with no access result.
                    Intent intent = new Intent(activity.get(), LoginActivity.class);
                    activity.get().startActivity(intent);
                    activity.get().finish();
                    return null;

                }
                XPEDoor door = new XPEDoor(iDoorID);
                int iUserZoneID = DatabaseSingleton.get().findUserZoneID(iUserID);
                // Zone 1 is outside and zone 2 inside. With iZoneID1=3 and iZoneID2=7, a user now
                // in 7 enters 3 as an EXIT, and a user anywhere else enters 7 as an ENTRY.
                switch (XPressEntry.g_Mode) {
                    case MODE_AUTO_ENTRY_EXIT:
                        if (iUserZoneID == door.iZoneID2) {
                            userObject.setZoneEnteringID(door.iZoneID1);
                            g_Mode = Mode.MODE_EXIT;
                        } else {
                            userObject.setZoneEnteringID(door.iZoneID2);
                            g_Mode = Mode.MODE_ENTRY;
                        }
                        break;
                    case MODE_ENTRY:
                        userObject.setZoneEnteringID(door.iZoneID2);
                        break;
                    case MODE_EXIT:
                        userObject.setZoneEnteringID(door.iZoneID1);
                        break;
                    default:
                        break;
                }

                boolean isLastEntityUpdateRequired = !preferences.getBoolean("anti_passback_ignore_exit", false);
                // Loads the user's fields from the current cursor row before any checks.
                userObject.setCursorUser(cursorUserTable, preferences);
                switch (XPressEntry.g_Mode) {
                    case MODE_AUTO_ENTRY_EXIT:
                    case MODE_ENTRY:
                    case MODE_EXIT:
                        if (preferences.getBoolean("anti_passback_enabled", false)) {
                            // A user whose current zone already equals the zone being entered is
                            // denied; the break leaves the switch, so the permission check is
                            // skipped.
                            if (iUserZoneID == userObject.getZoneEnteringID()) {
                                userObject.setActivityResultText("Access Denied AntiPassback Violation");
                                bIsAllow = false;
                                sInvalidReason = context.getString(R.string.DENY);
                                break;
                            }
                        }
                        String facilityCode = badgeInput.getFacilityCode();
                        // Gets the resolved local mode, not the global one, together with the
                        // parsed or fallback dates.
                        VerifyUserPermissionRet verifyUserPermissionRet = v.VerifyUserPermission(iReaderID, verificationMethodString, iUserZoneID, iDoorID, g_Mode,
                                iUserID, facilityCode, sBadgeNo, bIsRequireValidBadge, dbInvalid, dtUserEffectiveDate,
                                dtUserExpirateDate, dtUserStartDate, dtUserEndDate, -1, -1);
                        bIsAllow = verifyUserPermissionRet.bIsVerified;
                        sInvalidReason = verifyUserPermissionRet.sInvalidReason;

                        if (!bIsAllow) {
                            userObject.setActivityResultText(sInvalidReason);
                        } else {
                            // A passed badge check is marked with this text instead of a final
                            // allow text; in entry and exit modes it becomes the message content.
                            userObject.setActivityResultText("Check_FP");
                        }
                        break;
                }
                // Muster mode only overrides the text; the allow flag stays false.
                if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                    userObject.setActivityResultText("ALLOW");
                }

            } else {
                // Unknown users get placeholder names; sTemp holds a mode-specific message, and
                // only the verification form is used further down.
                userObject.setActivityResultText("User Not Found");
                userObject.setFirstName(context.getString(R.string.user));
                userObject.setLastName(context.getString(R.string.unknown));
                if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
                    sTemp = "DENY&zone_id=" + iVerifyZoneID;

                } else if (XPressEntry.g_Mode == Mode.MODE_EVENTS) {
                    sTemp = "Not Found&event_id=" + preferences.getInt("current_event_id", -1);
                }
            }
            if (cursorUserTable != null) {
                cursorUserTable.close();
            }
        } catch (Exception e) {

            // Any failure is written to the crash file and the object is still returned; bIsAllow
            // keeps whatever value it had when the exception was thrown.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));

            Log.e("UserVal Do In Backg", e.toString());
            if (cursorUserTable != null) {
                cursorUserTable.close();
            }
            cursorUserTable = null;
            // The cursor was already closed above and set to null, so the finally block skips it
            // here.
            sTemp = "";
        } finally {
            if (cursorUserTable != null) {
                cursorUserTable.close();
            }
        }
        // These fields are set on every path that reaches here, whether the user was found or not.
        userObject.setBAllow(bIsAllow);
        userObject.setDoorID(iDoorID);
        userObject.setReaderID(iReaderID);
        userObject.setiMode(g_Mode);
        // Only entry, exit and verification modes get a request name and message; other modes
        // leave both unset.
        switch (XPressEntry.g_Mode) {
            case MODE_AUTO_ENTRY_EXIT:
            case MODE_ENTRY:
            case MODE_EXIT:
                userObject.setRequestName("ACCESS");
                userObject.setMessageContent(userObject.getActivityResultText());
                break;
            case MODE_VERIFICATION:
                userObject.setRequestName("VERIFY");
                userObject.setMessageContent(sTemp);
                break;
            default:
                break;
        }

        return userObject;
    }

    @Override
    protected void onPostExecute(UserActivityObject userActivityObject) {
        // Adds nothing to the base behaviour, so the result is not acted on here.
        super.onPostExecute(userActivityObject);
    }

    /**
     * Plays the given sound type through the shared MediaPlayerUtils instance, using the activity
     * held by the weak reference.
     */
    private void fireTone(int type) {
        MediaPlayerUtils.getInstance().playSound(activity.get(), type);
    }

}
