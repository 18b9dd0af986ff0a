/*
 * Validates one badge, barcode or searched user off the main thread and turns the result into a
 * UserActivityObject that the current screen shows and, on most paths, queues for the server.
 * doInBackground reads reader, door and rule settings from the default SharedPreferences, finds
 * the user row (or, failing that, a door tag or a vehicle tag), applies facility code, licence,
 * anti-passback and permission checks for the global XPressEntry.g_Mode, and builds the request
 * name and message content. onPostExecute runs on the UI thread: it decides whether a form-field
 * prompt is due, then either hands the object to PIN, fingerprint or form-field validation or
 * enqueues a ServerRequest and shows the result. Both phases share the prefs and bundle fields,
 * and the global login state may be cleared when the logged-in user scans their own badge.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleScanStatusFragment;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.PinNeededRet;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.VerifyUserPermissionRet;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPEDoor;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.DateUtils;
import com.melbevio.xpressentry.util.Utils;

import org.joda.time.DateTime;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Takes at most one String argument, the raw scan; an empty argument list is treated as an empty
 * scan. A null result means the logged-in user was logged out and the activity finished, so
 * onPostExecute does nothing.
 */
public class UserValidationAsyncTask extends AsyncTask<String, Void, UserActivityObject> {

    private static void logD(Object msg) {
        Utils.logD(UserValidationAsyncTask.class, msg);
    }

    /**
     * Checked at the start of doInBackground, where a non-null value is returned without
     * validating again; doInBackground builds its result in a local variable of the same name.
     */
    private UserActivityObject uao = null;

    /**
     * Loaded in doInBackground and read again in onPostExecute, which reloads it if it is still
     * null.
     */
    private SharedPreferences prefs;

    /**
     * Every use goes through get(), so each call site sees the activity that started the task, or
     * null once it has been collected.
     */
    private WeakReference<Activity> activity;

    /**
     * Optional extras from the caller; the keys read are skip_logout, user_id, user_details,
     * is_driver_license, search, ErrorMsg, datatype and vehicle_type_id, plus the whole bundle for
     * the licence check.
     */
    private Bundle bundle;

    /**
     * The bundle may be null; every read of it below is guarded for that case.
     */
    public UserValidationAsyncTask(Activity activity, final Bundle bundle) {
        this.activity = new WeakReference<>(activity);
        this.bundle = bundle;
    }

    /**
     * Runs the whole validation in one pass: identify the card holder, check access for the mode,
     * then fill in the request fields. Exceptions inside the lookup are caught and logged, so a
     * failure still returns the partly filled object with whatever VUPR held at that point.
     */
    @Override
    protected UserActivityObject doInBackground(String... _badgeNo) {
        if (uao != null) {
            return uao;
        }
        XPEValidations uv = new XPEValidations();

        prefs = PreferenceManager.getDefaultSharedPreferences(activity.get());

        VerifyUserPermissionRet VUPR = new VerifyUserPermissionRet();
        // A missing setting reads as -1 for reader, door and verify zone, and
        // require_valid_badge_for_access defaults to true.
        int reader_id = prefs.getInt("reader_id", -1);
        int iDoorID = prefs.getInt("current_door_id", -1);
        int zone_id = prefs.getInt("current_verify_zone_id", -1);
        boolean require_valid_badge = prefs.getBoolean("require_valid_badge_for_access", true);
        // iMode starts as the global mode and is changed only by the direction choice below; it is
        // what gets verified and reported, while the switches still test g_Mode.
        Mode iMode = XPressEntry.g_Mode;
        // The raw scan text, kept as given for barcode lookups and for the error path near the
        // end.
        String _bn = _badgeNo.length > 0 ? _badgeNo[0] : "";
        String barcode_field = prefs.getString("barcode_lookup_field", "");
        String verification_methods = prefs.getString("verification_methods", "");

        // Decodes the raw scan into facility code, employee ID and badge number using the
        // preference settings; its fields are checked against null below.
        WiegandBadgeInput WBI = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, _bn, prefs);
        Cursor cursorUser = null;
        Cursor cursorVehicle = null;
        String err = "", ImagePath = "";
        String message = "";
        int userID = -1;
        int hostID = -1;
        boolean skipLogout = false;
        boolean skipUserNotFoundMessage = false;
        boolean checkLicense = false;
        boolean searched = false;


        // muster variables
        int zoneIDEntering = -1;

        // When both user_id and user_details are present, user_id wins and hostID stays -1.
        if (bundle != null) {
            if (bundle.containsKey("skip_logout")) {
                skipLogout = bundle.getBoolean("skip_logout");
            }
            if (bundle.containsKey("user_id")) {
                userID = bundle.getInt("user_id");
            } else if (bundle.containsKey("user_details")) {
                UserInfo uInfo = bundle.getParcelable("user_details");
                if (uInfo != null) {
                    userID = uInfo.getiID();
                    hostID = uInfo.getHostId();
                    DatabaseSingleton.get().findHostName(hostID);
                    ImagePath = "";
                }
            }
            if (bundle.containsKey("is_driver_license")) {
                checkLicense = bundle.getBoolean("is_driver_license");
            }
            if (bundle.containsKey("search")) {
                searched = bundle.getBoolean("search");
            }

            if (bundle.containsKey("ErrorMsg")) {
                err = bundle.getString("ErrorMsg", "");
            }
        }

        UserActivityObject uao = new UserActivityObject(XPressEntry.g_Mode, WBI);
        // A null WBI is checked as an empty facility code against the configured verification
        // methods.
        boolean bValidFacilityCode = XPEValidations.CheckFacilityCodes(WBI != null ? WBI.getFacilityCode() : "", verification_methods);
        // An invalid facility code clears the user and WBI and resets userID, so BadgeNo below
        // becomes empty and the user lookup is skipped unless the scan is a barcode.
        if (!bValidFacilityCode) {
            uao.setActivityResultText("INVALID FACILITY CODE");
            uao.setCursorUser(null, prefs);
            uao.setImageLocation(ImagePath);
            WBI = null;
            userID = -1;


        }
        // With WBI present, an employee ID of "-1" means the decoder found no employee number;
        // then the raw scan is used if the object's badge number is also "-1", otherwise the
        // object's badge number. Example: employee ID "-1", object badge "-1", raw "A12" gives
        // BadgeNo "A12".
        String BadgeNo = WBI != null ? (WBI.getEmployeeID().equals("-1") ? (uao.getBadgeNo().equals("-1") ? _bn : uao.getBadgeNo()) : uao.getBadgeNo()) : "";

        // A decoded badge of "none" in any case is treated as no badge.
        if (BadgeNo.toLowerCase().equals("none")) {
            BadgeNo = "";
        }
        // A scan counts as a barcode only when the caller marked datatype BARCODE and a barcode
        // lookup field is configured; otherwise it goes through the badge paths.
        boolean isBarcode = bundle != null && bundle.containsKey("datatype") ? "BARCODE".equals(bundle.getString("datatype")) && !barcode_field.equals("") : false;

        // Lookup order: a known user id (from search) first, then badge plus facility code if that
        // setting is on, then the barcode field, then the badge number alone.
        if (isBarcode || bValidFacilityCode) {
            // When the badge is empty the user is found by id alone; otherwise the id and badge
            // must match together.
            if (userID > 0) { // Find User row, if the user id is know i.e from search criteria
                if (BadgeNo.isEmpty())
                    cursorUser = uv.FindUserRowFromUserId(userID);
                else
                    cursorUser = uv.FindUserRowFromUserIdAndBadgeNo(userID, BadgeNo);
            } else { // Find User Row only from badge data / input
                // Needs WBI for its facility code, so after an invalid facility code this path is
                // skipped even when the setting is on.
                if (prefs.getBoolean("lookup_user_by_badge_and_facility", false) && WBI != null)
                    cursorUser = uv.FindUserRowFromBadgeNumberAndFacilityCode(BadgeNo, WBI.getFacilityCode());
                else if (isBarcode) {
                    cursorUser = uv.findUserRowByBarcodeField(_bn, barcode_field);
                    uao.setBadgeNo(_bn);
                } else {
                    cursorUser = uv.FindUserRowFromBadgeNumber(BadgeNo);
                    uao.setBadgeNo(BadgeNo);
                }
            }
        }
        try {
            Date ExpiryDate = null, ActivationDate = null;
            Date EndDateTime = null, StartDateTime = null;
            // Only the first matching row is used; an empty or null cursor falls through to the
            // door-tag, vehicle and unknown-user handling.
            if (cursorUser != null && cursorUser.moveToFirst()) {

                // For an id-only lookup there is no badge, so the badge's invalid column is not
                // read and an empty reason is passed on.
                String sInvalid = BadgeNo.isEmpty() ? "" : cursorUser.getString(cursorUser.getColumnIndex("invalid"));

                // A null or unparsable date column falls back to an open range: activation
                // 1900-1-1 and expiry 2099-1-1, so the missing value does not cause a denial by
                // date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    ExpiryDate = sdf.parse(cursorUser.getString(cursorUser.getColumnIndex("expiration_date")));
                } catch (Exception e) {
                    ExpiryDate = sdf.parse("2099-1-1");
                }
                try {
                    ActivationDate = sdf.parse((cursorUser.getString(cursorUser.getColumnIndex("activation_date"))));
                } catch (Exception ex) {
                    ActivationDate = sdf.parse("1900-1-1");
                }
                // Start and end columns go through DateUtils; on any failure they fall back to the
                // same wide range, parsed with a day-first pattern.
                sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                try {
                    EndDateTime = DateUtils.getDateTime(cursorUser.getString(cursorUser.getColumnIndex("end_date")), true).toDate();
                } catch (Exception ex) {
                    EndDateTime = sdf.parse("1-1-2099");
                }
                try {
                    StartDateTime = DateUtils.getDateTime(cursorUser.getString(cursorUser.getColumnIndex("start_date")), true).toDate();
                } catch (Exception ex) {
                    StartDateTime = sdf.parse("1-1-1900");
                }

                // A userID of zero or less means the user came from the badge, so the id is taken
                // from the row; a searched user instead gets a fresh WBI and result object built
                // from BadgeNo.
                if (userID <= 0) { // entering badge
                    userID = cursorUser.getInt(cursorUser.getColumnIndex("user_id"));
                    cursorUser.getInt(cursorUser.getColumnIndex("badge_id"));
                } else {
                    WBI = XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, BadgeNo, prefs);
                    uao = new UserActivityObject(XPressEntry.g_Mode, WBI);
                    uao.setBadgeNo(BadgeNo);
                    uao.setCursorUser(cursorUser, prefs);
                }

                // a scan by the logged in user logs them out, unless muster mode has auto logout disabled
                if (XPressEntry.g_iLoggedUserID != -1 && XPressEntry.g_iLoggedUserID == userID
                        && (XPressEntry.g_Mode != Mode.MODE_MUSTER || XPressEntry.getInstance().isMusterAutoLogoutEnabled())
                        && !skipLogout) {
                    String hostName = DatabaseSingleton.get().findHostName(hostID);
                    ServerSync serverSync = new ServerSync(activity.get().getApplicationContext());
                    ServerRequest serverRequest = new ServerRequest();
                    serverRequest.setRequestName("LOGOUT");
                    serverRequest.setUserId(userID);
                    serverRequest.setDoorID(iDoorID);
                    serverRequest.setReaderID(reader_id);
                    serverRequest.setBadgeNo(BadgeNo);
                    serverRequest.setMode(Mode.MODE_LOGIN);
                    serverRequest.setHostName(hostName);
                    serverSync.enqueueRequest(serverRequest);
                    XPressEntry.g_iLoggedUserID = -1;
                    XPressEntry.g_sLoggedBadgeNo = "";
                    activity.get().startActivity(new Intent(activity.get(), LoginActivity.class));
                    activity.get().finish();
                    return null;
                } else {
                    // Check What mode it is and maybe run through diff statements.
                    XPEDoor xpeDoor = new XPEDoor(iDoorID);
                    // The user's current zone is compared with the zone this scan enters to set
                    // the direction and the Entering flag.
                    int iUsersZoneID = DatabaseSingleton.get().findUserZoneID(userID);

                    String lastTime = DatabaseSingleton.get().findLastActivityTime(userID);

                    int softAntiPassbackInterval = prefs.getInt("soft_anti_passback_interval", 0);
                    boolean antiPassbackEnabled = prefs.getBoolean("anti_passback_enabled", false);
                    boolean softAntiPassbackEnabled = prefs.getBoolean("soft_anti_passback_enabled", false);
                    boolean antiPassbackIgnoreExit = prefs.getBoolean("anti_passback_ignore_exit", false);
                    String status_anti_passback = prefs.getString("status_anti_passback", "");
                    String status_soft_anti_passback = prefs.getString("status_soft_anti_passback", "");

                    // Sets the zone being entered from the door's two zones. Ordinal 12 picks the
                    // direction from where the user is: example, door zones 3 and 4 with the user
                    // in zone 4 gives entering zone 3 and iMode EXIT; the other listed ordinals
                    // use a fixed zone.
                    switch (XPressEntry.g_Mode.ordinal()) {
                        case 12:
                            if (iUsersZoneID == xpeDoor.iZoneID2) { // choose the most logical direction
                                uao.setZoneEnteringID(xpeDoor.iZoneID1);
                                iMode = Mode.MODE_EXIT;
                            } else {
                                uao.setZoneEnteringID(xpeDoor.iZoneID2);
                                iMode = Mode.MODE_ENTRY;
                            }
                            break;
                        case 1:
                        case 23:
                        case 26:
                        case 34:
                            uao.setZoneEnteringID(xpeDoor.iZoneID1);
                            break;
                        case 2:
                        case 22:
                        case 25:
                        case 33:
                            uao.setZoneEnteringID(xpeDoor.iZoneID2);
                            break;
                        default:
                            break;
                    }

                    // Copies the user row into the result object; this runs before the checks so
                    // names and details are present even on a denial.
                    uao.setCursorUser(cursorUser, prefs);
                    // True when the user's recorded zone is already the zone this scan enters;
                    // with the example above (zone 4, entering 3) it is false.
                    boolean Entering = iUsersZoneID == uao.getZoneEnteringID();

                    switch (XPressEntry.g_Mode.ordinal()) {

                        case 12:
                        case 22:
                        case 2:
                        case 25:
                        case 1:
                        case 23:
                        case 26:
                        case 33:
                        case 34:
                        {
                            // A licence problem denies at once; break leaves the switch, so
                            // VerifyUserPermission is not called and VUPR keeps the DENY set here.
                            if (checkLicense) {
                                if (!TextUtils.isEmpty(XPEValidations.checkLicenseValid(bundle))) {
                                    uao.setActivityResultText("Users License Expired");
                                    VUPR.bIsVerified = false;
                                    VUPR.sInvalidReason = "DENY";
                                    break;
                                }
                            }
                            // A failed anti-passback check denies only when Entering is true, and
                            // is not applied when the entering zone is an outside zone while
                            // anti_passback_ignore_exit is on. The break skips the permission
                            // check below.
                            if (antiPassbackEnabled) {
                                if (!uv.checkAntiPassback(softAntiPassbackEnabled, Entering, lastTime, softAntiPassbackInterval)) {
                                    if (!DatabaseSingleton.get().getZoneOutside(uao.getZoneEnteringID()) || !antiPassbackIgnoreExit) {
                                        if (Entering) {

                                            VUPR.bIsVerified = false;
                                            VUPR.sInvalidReason = "DENY";
                                            if (status_anti_passback == null || status_anti_passback.equals("")) {
                                                VUPR.sWarningMessage = "Access Denied AntiPassback Violation";
                                            } else {
                                                VUPR.sWarningMessage = status_anti_passback;
                                            }
                                            uao.setActivityResultText(VUPR.sWarningMessage);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Replaces VUPR with the full permission result, so any flags set
                            // earlier in this case are discarded; iMode carries any direction
                            // chosen above.
                            VUPR = uv.VerifyUserPermission(reader_id,
                                    verification_methods,
                                    iUsersZoneID,
                                    iDoorID,
                                    iMode,
                                    userID,
                                    WBI != null ? WBI.getFacilityCode() : "",
                                    BadgeNo,
                                    require_valid_badge,
                                    sInvalid,
                                    new DateTime(ActivationDate),
                                    new DateTime(ExpiryDate),
                                    new DateTime(StartDateTime),
                                    new DateTime(EndDateTime),
                                    bundle != null ? bundle.getInt("vehicle_type_id", -1) : -1,
                                    -1
                            );

                            // For an invalid facility code the user details and photo path are
                            // cleared from the result.
                            if (!VUPR.bIsVerified) {
                                if (VUPR.sInvalidReason.equals("INVALID FACILITY CODE")) {
                                    uao.setCursorUser(null, prefs);
                                    uao.setImageLocation("");
                                }
                                uao.setInvalidReasonText(VUPR.sInvalidReason, activity.get());
                                uao.setActivityResultText(VUPR.sInvalidReason);
                            } else {
                                // A warning from the permission check is reported as "WARN=" plus
                                // its message and keeps the scan allowed.
                                if (VUPR.bHasWarning) {
                                    uao.setActivityResultText("WARN=" + VUPR.sWarningMessage);
                                    uao.setsWarningMessage(VUPR.sWarningMessage);

                                } else {
                                    // With no other warning, a true result here keeps the scan
                                    // allowed but flags it with the soft anti-passback text,
                                    // either the configured status_soft_anti_passback or the
                                    // default.
                                    if (uv.checkAntiPassback(softAntiPassbackEnabled, Entering, lastTime, softAntiPassbackInterval)) {
                                        VUPR.bHasWarning = true;
                                        VUPR.bIsVerified = true;
                                        if (status_soft_anti_passback == null || status_soft_anti_passback.equals("")) {
                                            VUPR.sWarningMessage = "Soft AntiPassback";
                                        } else {
                                            VUPR.sWarningMessage = status_soft_anti_passback;
                                        }
                                        uao.setActivityResultText("WARN= " + VUPR.sWarningMessage);
                                        uao.setsWarningMessage(VUPR.sWarningMessage);
                                    } else {
                                        uao.setActivityResultText("ALLOW");
                                        // The date warning check runs only on a plain ALLOW and
                                        // only when a check_date_field column is configured.
                                        if (verification_methods != null && verification_methods.contains("check_date")) {
                                            String msg = prefs.getString("check_date_message", "");
                                            String col = prefs.getString("check_date_field", "");
                                            if (!col.equals("")) {
                                                uv.userWarningCheckDate(msg, col, uao, VUPR);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        break;
                        case 8:

                            // Ordinal 8 checks against the configured verify zone with no door,
                            // and its message carries the outcome and zone as a query-string
                            // fragment.
                            VUPR = uv.VerifyUserPermission(reader_id,
                                    verification_methods, zone_id,
                                    -1,
                                    XPressEntry.g_Mode,
                                    userID,
                                    WBI != null ? WBI.getFacilityCode() : "",
                                    BadgeNo,
                                    require_valid_badge,
                                    sInvalid,
                                    new DateTime(ActivationDate),
                                    new DateTime(ExpiryDate),
                                    new DateTime(StartDateTime),
                                    new DateTime(EndDateTime),
                                    bundle != null ? bundle.getInt("vehicle_type_id", -1) : -1,
                                    -1);
                            if (!VUPR.bIsVerified) {
                                message = VUPR.sInvalidReason + "&zone_id=" + zone_id;
                                uao.setActivityResultText(VUPR.sInvalidReason);
                            } else {
                                message = ("ACCESS GRANTED&zone_id=" + zone_id);
                                uao.setActivityResultText("ACCESS GRANTED");
                            }
                            break;
                        case 15:
                            // event mode: validate the scan against the current event
                            int event_id = prefs.getInt("current_event_id", -1);
                            // Without a current event VUPR stays at its initial values and the
                            // message stays empty.
                            if (event_id == -1) {
                                break;
                            }
                            VUPR = uv.ProcessEventScan(event_id, XPressEntry.g_bEventSingleScan, cursorUser);
                            if (!VUPR.bIsVerified) {
                                message = VUPR.sInvalidReason + "&event_id=" + event_id + "&zone_id=" + -1;
                                uao.setActivityResultText(VUPR.sInvalidReason);
                            } else {
                                message = "ALLOW&event_id=" + event_id;
                                uao.setActivityResultText("ACCESS GRANTED");
                            }
                            break;
                    }
                }
                // In muster mode the result text is always set to ALLOW for a found user, whatever
                // the checks above wrote.
                if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                    uao.setActivityResultText("ALLOW");
                }
            } else {
                // No user row: the badge may be a door tag, a vehicle tag, or unknown, tried in
                // that order.
                HashMap<Integer, String> altDoorDetails = DatabaseSingleton.get().GetDoorNameFromBadgeScanAndSetID(BadgeNo);

                // Door tags are honoured only in the listed entry, exit and multi-user modes; in
                // other modes a door tag falls through to the vehicle and unknown handling.
                if (altDoorDetails.size() > 0 && (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT || XPressEntry.g_Mode == Mode.MODE_ENTRY
                        || XPressEntry.g_Mode == Mode.MODE_EXIT || XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT)) {

                    // When the map holds several doors, the first key in its iteration order is
                    // used.
                    int doorID = (int) altDoorDetails.keySet().toArray()[0];
                    uao.setDoorName(altDoorDetails.get(doorID));
                    uao.setIsDoorTag(true);
                    uao.setActivityResultText("Switching Door: " + uao.getDoorName());
                    if (prefs == null) {
                        prefs = PreferenceManager.getDefaultSharedPreferences(activity.get());
                    }
                    // Saves the new door for later scans, then queues UPDATE_READER; the request
                    // carries the door id read at the start of this scan while its message names
                    // the new door.
                    prefs.edit().putInt("current_door_id", doorID).apply();
                    ServerSync serverSync = new ServerSync(activity.get().getApplicationContext());
                    ServerRequest serverRequest = new ServerRequest();
                    serverRequest.setRequestName("UPDATE_READER");
                    serverRequest.setDoorID(iDoorID);
                    serverRequest.setReaderID(reader_id);
                    serverRequest.setMode(XPressEntry.g_Mode);
                    serverRequest.setMessageContent("Door Changed: " + uao.getDoorName());
                    serverRequest.setSearch(searched);
                    serverSync.enqueueRequest(serverRequest);
                } else if ((cursorVehicle = findVehicleTag(uv, BadgeNo)) != null) {
                    // A vehicle tag: the vehicle is checked at this door on its own groups, with
                    // vehicles.invalid as its reason; VehicleEntryActivity then takes the driver.
                    uao.setVehicle(true);
                    DatabaseSingleton.get().setVehicleDetails(cursorVehicle, uao);
                    // The vehicle is checked with no user id, its vehicle_status as the invalid
                    // reason, fixed wide date ranges and its own vehicle id as the last argument.
                    VUPR = uv.VerifyUserPermission(reader_id, verification_methods, -1, iDoorID, iMode, -1,
                            WBI != null ? WBI.getFacilityCode() : "", BadgeNo, require_valid_badge,
                            cursorVehicle.getString(cursorVehicle.getColumnIndex("vehicle_status")),
                            new DateTime(1900, 1, 1, 0, 0), new DateTime(2099, 1, 1, 0, 0),
                            new DateTime(1900, 1, 1, 0, 0), new DateTime(2099, 1, 1, 0, 0), -1, uao.getVehicleId());
                    uao.setInvalidReasonText(VUPR.bIsVerified ? "" : VUPR.sInvalidReason, activity.get());
                    uao.setActivityResultText(VUPR.bIsVerified ? "ALLOW" : VUPR.sInvalidReason);
                } else {
                    // Marks the scan as an unknown user so the muster message below sends the
                    // badge number instead of a user id.
                    skipUserNotFoundMessage = true;
                    // After an invalid facility code the earlier INVALID FACILITY CODE text is
                    // kept rather than User Not Found.
                    if (bValidFacilityCode) {
                        uao.setActivityResultText("User Not Found");
                    }
                    uao.setFirstName(activity.get().getString(R.string.user));
                    uao.setLastName(activity.get().getString(R.string.unknown));
                    if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
                        message = "DENY&zone_id=" + zone_id;
                    } else if (XPressEntry.g_Mode == Mode.MODE_EVENTS) {
                        message = "Not Found&event_id=" + prefs.getInt("current_event_id", -1);
                    }
                }


            }

        } catch (Exception e) {
            // Errors are written to the crash report file and logged; the task still returns the
            // result object with the fields filled in below.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("UserValidation", e.toString());
        } finally {
            // Runs on every exit from the try, including the logout return, so neither cursor
            // stays open.
            if (cursorUser != null)
                cursorUser.close();
            if (cursorVehicle != null)
                cursorVehicle.close();
        }

        // A caller-supplied ErrorMsg overrides every earlier outcome: the scan is denied and
        // reported with the raw scan text and that message.
        if (!err.equals("")) {
            VUPR.bIsVerified = false;
            uao.setBadgeNo(_badgeNo.length > 0 ? _badgeNo[0] : "");
            uao.setActivityResultText(err);
        }


        // Copies the final VUPR outcome onto the result object on every path, so flags set by any
        // branch above reach onPostExecute.
        uao.setBAllow(VUPR.bIsVerified);
        uao.setHasWarning(VUPR.bHasWarning);
        uao.setsWarningMessage(VUPR.sWarningMessage);
        uao.setDoorID(iDoorID);
        uao.setReaderID(reader_id);
        uao.setiMode(iMode);

        // Sets the request name and message for the global mode; access modes send the result text
        // itself as the message.
        switch (XPressEntry.g_Mode) {
            case MODE_VERIFICATION:
                uao.setRequestName("VERIFY");
                uao.setMessageContent(message);
                break;

            case MODE_EVENTS:
                uao.setRequestName("EVENT");
                uao.setMessageContent(message);
                break;

            case MODE_AUTO_ENTRY_EXIT:
            case MODE_MULTI_USER_ENTRY:
            case MODE_ENTRY:
            case MODE_ENTRY_ITEM:
            case MODE_EXIT:
            case MODE_MULTI_USER_EXIT:
            case MODE_EXIT_ITEM:
            case MODE_FREEDOM_ENTRY:
            case MODE_FREEDOM_EXIT:
            case MODE_VEHICLE_ENTRY:
            case MODE_VEHICLE_EXIT:
                uao.setRequestName("ACCESS");
                uao.setMessageContent(uao.getActivityResultText());
                break;
            case MODE_MUSTER:

                // Muster scans report the zone from muster_to_zone_id, defaulting to 1, and no
                // door.
                zoneIDEntering = prefs.getInt("muster_to_zone_id", 1);

                String tmp = "&first_name=" + uao.getFirstName()
                        + "&last_name=" + uao.getLastName()
                        + "&zone_id=" + zoneIDEntering;
                // An unknown user is reported by badge number, with the card's FASC-N person
                // identifier as employee and alternate badge number when the CHUID is present.
                if (skipUserNotFoundMessage) {
                    tmp += "&use_badge_no_instead_of_user_id=1";
                    if (WBI != null && WBI.getCHUID() != null && WBI.getCHUID().FASCN != null)
                        tmp += "&employee_no=" + WBI.getCHUID().FASCN.PersonIdentifier +
                                "&alternate_badge_no=" + WBI.getCHUID().FASCN.PersonIdentifier;
                }
                message = tmp;

                uao.setDoorID(-1);
                uao.setRequestName("MUSTER");
                uao.setMessageContent(message);

                break;
            default:
                break;
        }
        return uao;
    }

    /**
     * Runs on the UI thread with the object from doInBackground; the form-field decision and the
     * validation step chosen here decide whether a request is queued.
     */
    @Override
    protected void onPostExecute(UserActivityObject userActivityObject) {
        super.onPostExecute(userActivityObject);

        // Null comes only from the logout path, where the activity has already been replaced.
        if (userActivityObject == null)
            return;

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity.get());
        }

        // This will check the date from the last form submission (historical)
        // if it is greater than the current time - the number of hours passed (from the num_hours parameter)
        // it will return true I.e pop up activity
        // If the prompt is limited to once daily, only the calendar day is compared.
        boolean bNeedsFormFieldDataOnEntry = false;

        boolean doFormFieldPromptAtEntry = prefs.getBoolean("enable_form_field_on_entry", false);
        boolean doFormFieldPromptAtExit = prefs.getBoolean("enable_form_field_on_exit", false);

        int disableFormFieldHours = prefs.getInt("disable_form_field_prompt_hours", 0);
        boolean disableFormFieldPromptDaily = prefs.getBoolean("prompt_form_field_once_daily", false);
        // The time since the last form submission is checked only when a prompt is enabled and an
        // hours or daily limit is set; otherwise the prompt is needed on every scan.
        if ((doFormFieldPromptAtEntry || doFormFieldPromptAtExit) && (disableFormFieldHours > 0 || disableFormFieldPromptDaily)) {
            // Looks through this user's queued activity for the latest timestamp among rows whose
            // message contains activity_form_data.
            Cursor cursor = DatabaseSingleton.get().getActivityQueueForUser("message_content, timestamp", userActivityObject.getUserID());
            Date lastQueueDate = null;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String messageContent = cursor.getString(cursor.getColumnIndex("message_content"));
                    String activityDateText = cursor.getString(cursor.getColumnIndex("timestamp"));
                    String formData = CoreDatabase.ParseURL(messageContent, "activity_form_data");
                    if (!TextUtils.isEmpty(formData)) {
                        Date date = DateUtils.from(activityDateText, false);
                        if (lastQueueDate == null) {
                            lastQueueDate = date;
                        } else if (date.compareTo(lastQueueDate) > 0) {
                            lastQueueDate = date;
                        }
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // Combines the queued date with the stored last form response, if any; with neither,
            // the prompt is needed.
            if (!userActivityObject.getsLastFormFieldResponse().equals("") || lastQueueDate != null) {
                Date currentDate = new Date(System.currentTimeMillis());
                // This will return the date regardless or null, it will be more recent.
                Date activityFormFieldEntry = !userActivityObject.getsLastFormFieldResponse().equals("") ? new Date() : null;
                if (!userActivityObject.getsLastFormFieldResponse().equals("")) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        activityFormFieldEntry = dateFormat.parse(userActivityObject.getsLastFormFieldResponse());
                    } catch (ParseException e) {
                        activityFormFieldEntry = null;
                    }
                }

                // When both dates exist the later one is used; when only the stored response
                // exists it is used alone.
                if (lastQueueDate != null && activityFormFieldEntry != null) {
                    // keep the more recent of the two dates
                    Log.d("TGAGAG", lastQueueDate.toString());
                    Log.d("TGAGAG", activityFormFieldEntry.toString());
                    lastQueueDate = lastQueueDate.compareTo(activityFormFieldEntry) > 0 ? lastQueueDate : activityFormFieldEntry;
                } else if (lastQueueDate == null) {
                    // if they are both null, they should be null anyways. no queue date so this value will come back null;
                    lastQueueDate = activityFormFieldEntry;
                }

                if (lastQueueDate != null) {
                    Log.d("TGAGAG", currentDate.toString());
                    Log.d("TGAGAG", lastQueueDate.toString());

                    // Whole hours since the last submission, rounded down: 7 hours 59 minutes with
                    // a limit of 8 gives 7, so no prompt on hours alone.
                    long diff = currentDate.getTime() - lastQueueDate.getTime();
                    long diffHours = diff / 1000 / 60 / 60;
                    if (diffHours >= disableFormFieldHours)
                        bNeedsFormFieldDataOnEntry = true;
                    // The daily limit replaces the hours result: the prompt is needed only when
                    // the last submission was on a different calendar day in the default time
                    // zone.
                    if (disableFormFieldPromptDaily) {
                        Calendar activityFormFieldCal = Calendar.getInstance();
                        activityFormFieldCal.setTime(lastQueueDate);
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(currentDate);
                        if (currentCal.get(Calendar.YEAR) != activityFormFieldCal.get(Calendar.YEAR)
                                || currentCal.get(Calendar.DAY_OF_YEAR) != activityFormFieldCal.get(Calendar.DAY_OF_YEAR)) {
                            bNeedsFormFieldDataOnEntry = true;
                        } else {
                            bNeedsFormFieldDataOnEntry = false;
                        }
                    }
                }

            } else {
                bNeedsFormFieldDataOnEntry = true;
            }

        } else {
            // no prompt limit is configured, so the form field is always needed
            bNeedsFormFieldDataOnEntry = true;
        }

        // The search flag is copied onto the result so the screen and the request can tell a
        // searched user from a scanned one.
        boolean search = false;
        if (bundle != null && bundle.containsKey("search")) {
            search = bundle.getBoolean("search");
        }

        // Multi-user screens get the form-field flag and show the result; no request is queued in
        // this method on this path.
        if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
            userActivityObject.setbFormFieldRequired(bNeedsFormFieldDataOnEntry);
            userActivityObject.setHostName(DatabaseSingleton.get().findHostName(userActivityObject.getHostID()));
            userActivityObject.setSearched(search);
            loadResultFragment(userActivityObject);
        } else if (uao == null && (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM)) {
            userActivityObject.setHostName(DatabaseSingleton.get().findHostName(userActivityObject.getHostID()));
            userActivityObject.setSearched(search);
            loadResultFragment(userActivityObject);
        } else if (userActivityObject.isVehicle() || XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT) {
            // A vehicle tag and its driver are queued by VehicleEntryActivity with the pair's outcome.
            userActivityObject.setHostName(DatabaseSingleton.get().findHostName(userActivityObject.getHostID()));
            userActivityObject.setSearched(search);
            loadResultFragment(userActivityObject);
        } else if (userActivityObject.getIsDoorTag()) {
            LocalBroadcastManager.getInstance(activity.get()).sendBroadcast(new Intent(XPressEntry.ACTION_UPDATED_DOOR));
        } else {
            userActivityObject.setHostName(DatabaseSingleton.get().findHostName(userActivityObject.getHostID()));
            userActivityObject.setSearched(search);

            final ServerSync serverSync = new ServerSync(activity.get().getApplicationContext());
            boolean bNeedsPin = false;
            final String verification_methods = prefs.getString("verification_methods", "");

            // A PIN check error denies the scan and replaces its result text, which also stops the
            // secondary validation below.
            if (verification_methods.contains("pin_check")) {
                PinNeededRet ret = XPressEntry.getInstance().isCheckingPinForUserAndDoor(userActivityObject, verification_methods);
                bNeedsPin = ret.bRet;
                if (ret.bError) {
                    userActivityObject.setActivityResultText(ret.sErr);
                    userActivityObject.setBAllow(false);
                }
            }
            boolean bCheckingFingerprints = verification_methods.contains("fingerprints");
            verification_methods.contains("iris_check");

            // Extra validation applies only to allowed scans, with fingerprints first, then PIN,
            // then the form field; the form field is asked only in exactly ENTRY or EXIT mode.
            // Denied scans skip to the request below.
            if ((bNeedsPin == true || bCheckingFingerprints || (doFormFieldPromptAtEntry && bNeedsFormFieldDataOnEntry && XPressEntry.g_Mode == Mode.MODE_ENTRY) || (doFormFieldPromptAtExit && bNeedsFormFieldDataOnEntry && XPressEntry.g_Mode == Mode.MODE_EXIT)) && userActivityObject.isAllowed()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("uao", userActivityObject);
                if (bCheckingFingerprints == true) {
                    // Without a fingerprint device the scan is only logged: no request is queued
                    // and no result is shown.
                    if (AndroidDeviceType.DEVICE_TYPE.fp != null) {
                        XPressEntry.broadcast(IntentAction.FINGERPRINT_VERIFY_USER.toIntent().putExtras(bundle));
                    } else {
                        logD("cannot check fingerprints, fingerprint bundle is null!");
                    }
                } else if (bNeedsPin == true) {
                    XPressEntry.broadcast(IntentAction.VERIFY_USER_PIN.toIntent().putExtras(bundle));
                } else {
                    userActivityObject.setSearched(search);
                    // The form-field step opens secondary validation on EntryExitVerifyActivity
                    // with the object in the bundle.
                    loadResultFragment(bundle);
                    XPressEntry.g_bEnteringFormFieldValidation = false;
                }
            } else {
                // Queues the access request from the fields set in doInBackground, then shows the
                // result; denied scans are queued here as well.
                ServerRequest serverRequest = new ServerRequest();
                serverRequest.setRequestName(userActivityObject.getRequestName());
                serverRequest.setUserId(userActivityObject.getUserID());
                serverRequest.setDoorID(userActivityObject.getDoorID());
                serverRequest.setReaderID(userActivityObject.getReaderID());
                serverRequest.setBadgeNo(userActivityObject.getBadgeNo());
                serverRequest.setMode(userActivityObject.getiMode());
                serverRequest.setMessageContent(userActivityObject.getMessageContent());
                serverRequest.setRawBadgeData(userActivityObject.getRawScan());
                serverRequest.setSearch(userActivityObject.getSearched());
                serverRequest.setHostName(userActivityObject.getHostName());
                serverSync.enqueueRequest(serverRequest);
                loadResultFragment(userActivityObject);
            }

        }


    }

    /**
     * Picks the display method by the activity's type, testing vehicle results before other
     * EntryExitVerifyActivity results. For any other activity, or once the activity has been
     * collected, nothing is shown.
     */
    private void loadResultFragment(UserActivityObject userActivityObject) {
        if (activity.get() instanceof EntryExitVerifyActivity && userActivityObject.isVehicle()) {
            ((EntryExitVerifyActivity) activity.get()).showVehicleDriverResult(userActivityObject, VehicleScanStatusFragment.VEHICLE_SCAN_RESULT);
        } else if (activity.get() instanceof EntryExitVerifyActivity) {
            (((EntryExitVerifyActivity) activity.get())).showUserResult(userActivityObject);
        } else if (activity.get() instanceof MusterActivity) {
            (((MusterActivity) activity.get())).showUserResult(userActivityObject);
        } else if (activity.get() instanceof EventActivity) {
            (((EventActivity) activity.get())).showUserResult(userActivityObject);
        } else if (activity.get() instanceof MultiUserEntryActivity) {
            (((MultiUserEntryActivity) activity.get())).showDetails(userActivityObject);
        } else if (activity.get() instanceof EntryExitItemActivity) {
            (((EntryExitItemActivity) activity.get())).showDetails(userActivityObject);
        } else if (activity.get() instanceof VehicleEntryActivity) {
            ((VehicleEntryActivity) activity.get()).showDriverDetails(userActivityObject, VehicleScanStatusFragment.DRIVER_SCAN_RESULT);
        }
    }

    /**
     * With vehicle multi-scan on, a badge no user holds in Entry or Exit mode may be a vehicle tag.
     * Returns the vehicle row, or null.
     */
    private Cursor findVehicleTag(XPEValidations uv, String tagNo) {
        // Vehicle tags are looked up only with vehicle multi-scan on and the global mode exactly
        // ENTRY or EXIT.
        if (!XPressEntry.getInstance().enableVehicleMultiScan() || (XPressEntry.g_Mode != Mode.MODE_ENTRY && XPressEntry.g_Mode != Mode.MODE_EXIT))
            return null;
        Cursor cursor = uv.findVehicleFromVehiclesTagNumber(tagNo);
        // An empty cursor is closed and dropped, so a non-null result is always positioned on its
        // first row for the caller.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Only EntryExitVerifyActivity opens secondary validation; on any other activity the bundle is
     * ignored.
     */
    private void loadResultFragment(Bundle bundle) {
        if (activity.get() instanceof EntryExitVerifyActivity) {
            (((EntryExitVerifyActivity) activity.get())).openSecondaryValidation(bundle);
        }
    }

}
