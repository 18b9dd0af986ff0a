/*
 * Drives XPEValidations.VerifyUserPermission through a table of verification_methods strings, each
 * row giving the badge, mode, door, facility code and the outcome expected. setUp builds on the
 * database SiteData.load returns: it adds two timezones with their intervals, swaps group 1's zone
 * timezones, gives group 2 a holiday spanning today and expires user 2's group membership, so each
 * check has someone to deny. The verify helper turns the returned VerifyUserPermissionRet into one
 * string, either the denial reason or "granted" with any warning. Preferences written partway
 * through switch on the access count, vehicle and random challenge checks, and later calls see
 * them, so the order of the assertions matters.
 */
package com.melbevio.xpressentry.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.melbevio.xpressentry.SiteData;
import com.melbevio.xpressentry.db.CoreDatabase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks verification_methods switches on, walked as a table through VerifyUserPermission. */
@RunWith(RobolectricTestRunner.class)
public class XPEValidationsTest {

    /**
     * These are a day either side of class loading, so the span from PAST to FUTURE covers the
     * moment each check runs. verify takes them as activation, expiration, start and end.
     */
    private static final DateTime PAST = DateTime.now().minusDays(1);
    private static final DateTime FUTURE = DateTime.now().plusDays(1);
    /**
     * verify subtracts 1000 to get the user id, so ALICE is user 1, BOB is user 2 and CAROL is
     * user 3.
     */
    private static final String ALICE = "1001", BOB = "1002", CAROL = "1003";

    private CoreDatabase db;
    private XPEValidations validations;

    @Before
    public void setUp() {
        // Each test gets a fresh database, and the updates further down change rows it already
        // holds.
        db = SiteData.load("");
        // Joda prints the characters that are not pattern letters literally, so every time lands
        // on the fixed date 1900-01-01 and only the clock part varies.
        String hhmm = "1900-01-01 HH:mm:ss";
        // Staff enters zone 2 only in an hour that has not begun; zone 1 is open all day with a warning
        SiteData.row(db, "timezones", "id", 1, "name", "Later");
        SiteData.row(db, "timezones", "id", 2, "name", "All day", "issues_warning", 1, "warning_message", "Closing soon");
        // The interval starts one hour from now and ends two hours from now, so the present moment
        // lies outside timezone 1 on every day of the week.
        SiteData.row(db, "timezone_intervals", "id", 1, "timezone_id", 1, "start_time", DateTime.now().plusHours(1).toString(hhmm),
                "end_time", DateTime.now().plusHours(2).toString(hhmm), "monday", 1, "tuesday", 1, "wednesday", 1,
                "thursday", 1, "friday", 1, "saturday", 1, "sunday", 1);
        // The interval covers the whole day on every day, so timezone 2 always holds and only its
        // warning shows.
        SiteData.row(db, "timezone_intervals", "id", 2, "timezone_id", 2, "start_time", "1900-01-01 00:00:00",
                "end_time", "1900-01-01 23:59:59", "monday", 1, "tuesday", 1, "wednesday", 1, "thursday", 1,
                "friday", 1, "saturday", 1, "sunday", 1);
        // 3 - zone_id swaps the numbers: zone 1 gets timezone 2 and zone 2 gets timezone 1.
        db.ExecuteNonQuery("UPDATE groups_zones SET timezone_id = 3 - zone_id WHERE group_id = 1");
        // Yard (Carol) has a holiday today; Bob's Staff membership has expired
        SiteData.row(db, "holidays", "id", 1, "name", "Today", "start_date", PAST.toString("yyyy-MM-dd HH:mm:ss"),
                "end_date", FUTURE.toString("yyyy-MM-dd HH:mm:ss"));
        // This ties holiday 1, which runs from PAST to FUTURE, to group 2.
        SiteData.row(db, "groups_holidays", "id", 1, "group_id", 2, "holiday_id", 1);
        ContentValues expired = new ContentValues();
        expired.put("expiration_date", "2020-01-01 00:00:00");
        // This sets a past expiration only on the groups_users rows of user 2, who is BOB.
        db.update("groups_users", expired, "user_id=?", new String[]{"2"});
        validations = new XPEValidations();
    }

    @Test
    public void eachVerificationMethodDeniesForItsOwnReason() {
        // Where a row lists two methods, the expected text shows which denial comes out: for BOB
        // the reader denial wins over the expiration, and for ALICE the facility code wins over
        // zones. A door of -1 makes verify pass zone 2 for verification mode, and door 99 with no
        // methods is denied as DENY.
        Object[][] cases = {
                // methods, badge, mode, door, facility code, expected
                {"", ALICE, Mode.MODE_ENTRY, 1, "", "granted"},
                {"zones", CAROL, Mode.MODE_ENTRY, 1, "", "ACCESS DENIED TO ZONE"},
                {"zones", CAROL, Mode.MODE_EXIT, 1, "", "granted"},
                {"zones", CAROL, Mode.MODE_VERIFICATION, -1, "", "ACCESS DENIED TO ZONE"},
                {"readers", CAROL, Mode.MODE_ENTRY, 1, "", "ACCESS DENIED TO READER"},
                {"readers;group_user_expiration_date", BOB, Mode.MODE_ENTRY, 1, "", "ACCESS DENIED TO READER"},
                {"door_reader", ALICE, Mode.MODE_ENTRY, 1, "", "granted"},
                {"door_reader", ALICE, Mode.MODE_EXIT, 1, "", "ACCESS DENIED TO READER"},
                {"zones;times", ALICE, Mode.MODE_ENTRY, 1, "", "NOT AT THIS TIME"},
                {"zones;times;time_warnings", ALICE, Mode.MODE_EXIT, 1, "", "granted, warning Closing soon"},
                {"holidays", CAROL, Mode.MODE_EXIT, 1, "", "Not allowed on holidays"},
                {"check_date", CAROL, Mode.MODE_EXIT, 1, "", "Not allowed on holidays"},
                {"holidays", ALICE, Mode.MODE_EXIT, 1, "", "granted"},
                {"facility_codes(1;2)", ALICE, Mode.MODE_ENTRY, 1, "1", "granted"},
                {"facility_codes(1;2)", ALICE, Mode.MODE_ENTRY, 1, "7", "INVALID FACILITY CODE"},
                {"facility_codes(1;2);zones", ALICE, Mode.MODE_ENTRY, 1, "7", "INVALID FACILITY CODE"},
                {"", ALICE, Mode.MODE_ENTRY, 99, "", "DENY"},
        };
        for (Object[] c : cases) {
            // The message names the row's methods, badge and mode, so a failing row can be found.
            assertEquals(c[0] + " " + c[1] + " " + c[2], c[5],
                    verify((String) c[0], (String) c[1], (Mode) c[2], (int) c[3], (String) c[4], "", PAST, FUTURE, PAST, FUTURE));
        }
        String dates = "user_start_end_date;badge_activation_expiration_date";
        // The arguments run activation, expiration, start, end. Here start is FUTURE; in the
        // following lines end is PAST, then activation is FUTURE, then expiration is PAST, and
        // each gives its own reason.
        assertEquals("User Before Start Date", verify(dates, ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, FUTURE, FUTURE));
        assertEquals("User Past End Date", verify(dates, ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, PAST));
        assertEquals("Badge Not Activated", verify(dates, ALICE, Mode.MODE_ENTRY, 1, "", "", FUTURE, FUTURE, PAST, FUTURE));
        assertEquals("Badge Expired", verify(dates, ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, PAST, PAST, FUTURE));
        // A reason passed in as the invalid argument comes back as the denial even with no methods
        // enabled.
        assertEquals("Lost", verify("", ALICE, Mode.MODE_ENTRY, 1, "", "Lost", PAST, FUTURE, PAST, FUTURE));
        // An empty badge maps to user 1 in verify but is still refused for lacking a badge.
        assertEquals("Valid Badge Required", verify("", "", Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));

        // With a maximum of one, the first pass is granted and the second, for the same user and
        // door, is over the limit, so the count carries between calls.
        SiteData.prefs().edit().putString("user_access_count_validation_settings", "{\"max_access_count\":1}").apply();
        assertEquals("granted", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));
        assertEquals("Exceeded allowed access count", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));

        SiteData.prefs().edit().putBoolean("enable_vehicle_multi_scan", true).apply();
        // This is called directly so it can pass 5 where verify passes -1 as the fifteenth
        // argument. With vehicle multi-scan on, ALICE is denied for vehicle permission.
        VerifyUserPermissionRet vehicle = validations.VerifyUserPermission(1, "", -1, 1, Mode.MODE_ENTRY, 1, "", ALICE,
                true, "", PAST, FUTURE, PAST, FUTURE, 5, -1);
        assertEquals("NO VEHICLE PERMISSION", vehicle.sInvalidReason);

        // At 100 percent every verification is challenged, so the denial is certain.
        SiteData.prefs().edit().putBoolean("enable_random_challenge", true).putInt("random_challenge_pct", 100).apply();
        assertEquals("Random Challenge: Denied", verify("", ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));
    }

    @Test
    public void antiPassbackHoldsOnlyAPriorEntryWithinItsWindow() {
        String format = "yyyy-MM-dd HH:mm:ss";
        // These are UTC timestamps in the yyyy-MM-dd HH:mm:ss form, one minute and ten minutes
        // old.
        String minuteAgo = DateTime.now(DateTimeZone.UTC).minusMinutes(1).toString(DateTimeFormat.forPattern(format));
        String tenMinutesAgo = DateTime.now(DateTimeZone.UTC).minusMinutes(10).toString(DateTimeFormat.forPattern(format));
        // An entry one minute old is inside a 5-minute window and holds; at ten minutes it has
        // lapsed.
        assertTrue(validations.checkAntiPassback(true, true, minuteAgo, 5));
        assertFalse(validations.checkAntiPassback(true, true, tenMinutesAgo, 5));
        // A window of 0 holds the entry however old it is.
        assertTrue(validations.checkAntiPassback(true, true, tenMinutesAgo, 0));
        // If either flag is false, nothing is held.
        assertFalse(validations.checkAntiPassback(true, false, minuteAgo, 5));
        assertFalse(validations.checkAntiPassback(false, true, minuteAgo, 5));
    }

    @Test
    public void accessCountIsKeptPerDoor() {
        // Two uses are allowed, and they are counted per door because
        // validate_for_individual_access_type is true.
        SiteData.prefs().edit().putString("user_access_count_validation_settings",
                "{\"max_access_count\":2,\"access_type\":1,\"validate_for_individual_access_type\":true}").apply();
        assertEquals("granted", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));
        assertEquals("granted", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 2, "", "", PAST, FUTURE, PAST, FUTURE));
        assertEquals("granted", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));
        // the second pass at door 1 leaves door 2 at one use
        assertEquals("granted", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 2, "", "", PAST, FUTURE, PAST, FUTURE));
        // The third use of door 1 exceeds the maximum of two, and the grants before it show that
        // door 2's uses are counted apart.
        assertEquals("Exceeded allowed access count", verify("user_access_count", ALICE, Mode.MODE_ENTRY, 1, "", "", PAST, FUTURE, PAST, FUTURE));
    }

    private String verify(String methods, String badge, Mode mode, int door, String facility, String invalid,
                          DateTime activation, DateTime expiration, DateTime start, DateTime end) {
        // Badge 1001 gives user 1, and an empty badge also falls back to user 1.
        int user = badge.isEmpty() ? 1 : Integer.parseInt(badge) - 1000;
        // the zone the user is in (none yet) at a door, the zone to verify without one
        VerifyUserPermissionRet ret = validations.VerifyUserPermission(1, methods, door == -1 ? 2 : -1, door, mode, user, facility, badge,
                true, invalid, activation, expiration, start, end, -1, -1);
        // A denied result returns only its reason, so any warning on it goes unchecked.
        if (!ret.bIsVerified) {
            return ret.sInvalidReason;
        }
        return ret.bHasWarning ? "granted, warning " + ret.sWarningMessage : "granted";
    }
}
