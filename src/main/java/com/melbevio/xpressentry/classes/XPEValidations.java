/*
 * Decides whether a scanned user, vehicle or event attendee may pass by querying the local core
 * database through a chain of checks. VerifyUserPermission runs its steps in a fixed order, and
 * most of them run only when their keyword appears in the sPermissionChecks text. Once a step
 * clears bIsVerified, the method either returns at once or the later steps skip themselves. The
 * timezone helpers each build a joined query and hand its cursor to validateTimezone, which walks
 * and closes it. UserHasHoliday and the timezone step share the field bHolidayTimezone, so the
 * holiday step has to run before the timezone step within one call. Alongside these sit event-list
 * scans, anti-passback timing, a per-user access counter that writes to the database, a license
 * bundle check, and lookup methods that return cursors without closing them.
 */
package com.melbevio.xpressentry.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.event.EventModel;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * An instance fetches the core database once and keeps bHolidayTimezone between the holiday step
 * and the timezone step of VerifyUserPermission, so calls that share one instance also share that
 * flag.
 */
public class XPEValidations
{
    /**
     * Marks a missing door, reader or zone id. GetReaderFromDoorAndMode returns it when no door
     * row is found, and VerifyUserPermission skips the door lookup when iDoorID equals it. Vehicle
     * and zone ids elsewhere are compared with the literal -1, which is the same value.
     */
    private final int INVALID_ID = -1;
    private CoreDatabase coreDatabase;
    /**
     * Set to true by UserHasHoliday when a current holiday has a time interval covering now, and
     * the timezone step then skips its own checks. VerifyUserPermission clears it only in the
     * holidays step and in the branch that skips the timezone step, so in a call where neither
     * runs it keeps whatever value the previous call left.
     */
    private boolean bHolidayTimezone = false;

    public XPEValidations()
    {
        // Every query in this class goes through this one database handle, taken from the
        // singleton when the instance is built.
        coreDatabase = DatabaseSingleton.get().getCoreDB();
    }

    /**
     * Grants access from the timezones assigned directly to the user through timezones_users, with
     * no reader or zone involved. A row grants when today's weekday column is nonzero, the current
     * time of day lies inside start_time..end_time, and one of three things holds: date ranges are
     * off, a range bound is empty, or the time of day also lies inside the range bounds. The walk
     * stops at the first granting row; no rows, or no granting row, gives false.
     * VerifyUserPermission uses this as the last fallback of its timezone step.
     */
    private boolean UserHasPermissionAtThisTime(int iUserID)
    {
        // Builds the weekday column name, for example monday, with Locale.US so the name matches
        // the table column whatever the device language is.
        String sDayOfWeek = new DateTime().dayOfWeek().getAsText(Locale.US).toLowerCase();
        DateTime now = DateTime.now();
        boolean bRet = false;
        // The LEFT JOIN to timezone_dates repeats an interval once per date row of its timezone,
        // so each copy is tested on its own with a different date range.
        Cursor cursor = coreDatabase.GetDataRowsBySQL("SELECT * from timezone_intervals INNER JOIN timezones_users on timezones_users.timezone_id = timezone_intervals.timezone_id LEFT JOIN timezones on timezone_intervals.timezone_id = timezones.id LEFT JOIN timezone_dates on timezone_intervals.timezone_id = timezone_dates.timezone_id WHERE timezones_users.user_id = " + iUserID);
        try
        {
            // With a null cursor or no rows the do-while is never entered and false is returned.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                {
                    // A zero in today's column means the interval does not apply today, so the row
                    // is skipped without reading its times.
                    int iDay = cursor.getInt(cursor.getColumnIndex(sDayOfWeek));
                    if (iDay != 0)
                    {
                        final String sFormat = "yyyy-MM-dd HH:mm:ss";
                        String sStartTime = cursor.getString(cursor.getColumnIndex("start_time"));
                        String sEndTime = cursor.getString(cursor.getColumnIndex("end_time"));
                        // Only the time of day of each value matters here, because
                        // timeBetweenOtherTimes drops the date part of the stored start_time and
                        // end_time strings. A malformed string makes DateTime.parse throw, which
                        // leaves this method after the finally block has closed the cursor.
                        boolean bIsVerified = timeBetweenOtherTimes(
                                now,
                                DateTime.parse(sStartTime, DateTimeFormat.forPattern(sFormat)),
                                DateTime.parse(sEndTime, DateTimeFormat.forPattern(sFormat)));
                        if (bIsVerified)
                        {
                         /*       Timezone_dates validation with Timezone_Intervals*/
                            final boolean dateRangeEnabled = cursor.getInt(cursor.getColumnIndex("enable_date_ranges")) != 0;
                            if (dateRangeEnabled)
                            {
                                String startDateStr = cursor.getString(cursor.getColumnIndex("start_date"));
                                String endDateStr = cursor.getString(cursor.getColumnIndex("end_date"));
                                if (!TextUtils.isEmpty(startDateStr) && !TextUtils.isEmpty(endDateStr))
                                {
                                    // The date range is tested with the same time-of-day helper,
                                    // so only the clock parts of start_date and end_date are
                                    // compared and their calendar days take no part;
                                    // validateTimezone instead compares full date-times. With both
                                    // bounds at 00:00:00 the window is that single second.
                                    if (timeBetweenOtherTimes(
                                            now,
                                            DateTime.parse(startDateStr, DateTimeFormat.forPattern(sFormat)),
                                            DateTime.parse(endDateStr, DateTimeFormat.forPattern(sFormat))))
                                    {
                                        bRet = true;
                                    }
                                } else
                                {
                                    // Date ranges are enabled but a bound is missing, so the row
                                    // is treated as having no date restriction and grants.
                                    bRet = true;
                                }
                            } else
                            {
                                bRet = true;
                            }
                        }
                    }
                } while (cursor.moveToNext() != false && bRet == false);
            }
        } finally
        {
            // Closes the cursor on every exit, including a parse exception thrown inside the loop.
            if (cursor != null)
                cursor.close();
        }
        return bRet;
    }

    /**
     * Compares the seconds since the start of each value's own day, so dates are ignored and both
     * ends are inclusive. Example: start 08:00:00 is 28800, end 17:00:00 is 61200, and now
     * 12:30:00 is 45000, which lies between them and gives true. An interval whose end is earlier
     * than its start, such as 22:00 to 06:00, gives a start of 79200 above an end of 21600, so no
     * time of day can satisfy it.
     */
    private boolean timeBetweenOtherTimes(DateTime now, DateTime startTime, DateTime endTime)
    {
        Seconds nowSeconds = Seconds.secondsBetween(now.withTimeAtStartOfDay(), now);
        Seconds startTimeSeconds = Seconds.secondsBetween(startTime.withTimeAtStartOfDay(), startTime);
        Seconds endTimeSeconds = Seconds.secondsBetween(endTime.withTimeAtStartOfDay(), endTime);

        if (nowSeconds.getSeconds() >= startTimeSeconds.getSeconds() && nowSeconds.getSeconds() <= endTimeSeconds.getSeconds())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Walks and closes the cursor produced by one of the timezone queries. It reports whether any
     * row grants access now, plus the warning of a granting row that has one. A row with a null
     * tzname, where the LEFT JOINs found no timezone, grants without further tests. Other rows
     * grant when today's weekday flag is set, the time of day is inside the interval, and either
     * date ranges are off or now lies strictly inside the range. Once m_bRet is true no later row
     * clears it; a null or empty cursor gives an all-false result.
     */
    private TimeZoneRet validateTimezone(Cursor cursor)
    {
        String sDayOfWeek = new DateTime().dayOfWeek().getAsText(Locale.US).toLowerCase();
        DateTime now = DateTime.now();
        TimeZoneRet ret = new TimeZoneRet(false, false, "");

        try
        {
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                {
                    // a date-range match applies to the current row only
                    boolean timeZoneDateResctricted = false;
                    String timezoneName = "";
                    // TextUtils.isEmpty is also true for null, so the whole condition reduces to
                    // the column being SQL NULL. A tzname stored as empty text does not take this
                    // shortcut and goes through the weekday test.
                    if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("tzname"))) && cursor.isNull(cursor.getColumnIndex("tzname")))
                    {
                        ret.m_bRet = true; //no timezone selected then no timezone restrictions to check
                        // In a do-while, continue jumps to the loop condition, so moveToNext still
                        // runs and the walk moves to the next row instead of repeating this one.
                        continue;
                    }

                    // Rows whose weekday flag is zero are skipped entirely, so their warning is
                    // never read either.
                    int iDay = cursor.getInt(cursor.getColumnIndex(sDayOfWeek));
                    if (iDay != 0)
                    {
                        final String sFormat = "yyyy-MM-dd HH:mm:ss";
                        String sStartTime = cursor.getString(cursor.getColumnIndex("start_time"));
                        String sEndTime = cursor.getString(cursor.getColumnIndex("end_time"));
                        DateTime timeZoneStart = DateTime.parse(sStartTime, DateTimeFormat.forPattern(sFormat));
                        DateTime timeZoneEnd = DateTime.parse(sEndTime, DateTimeFormat.forPattern(sFormat));

                        // Unlike UserHasPermissionAtThisTime, an enabled range with an empty bound
                        // leaves timeZoneDateResctricted false, so such a row can never grant.
                        final boolean dateRangeEnabled = cursor.getInt(cursor.getColumnIndex("enable_date_ranges")) != 0;

                        if (dateRangeEnabled)
                        {
                            String startDateStr = cursor.getString(cursor.getColumnIndex("start_date"));
                            String endDateStr = cursor.getString(cursor.getColumnIndex("end_date"));
                            if (!TextUtils.isEmpty(startDateStr) && !TextUtils.isEmpty(endDateStr))
                            {
                                DateTime timeZoneDateStart = DateTime.parse(startDateStr, DateTimeFormat.forPattern(sFormat));
                                DateTime timezoneDateEnd = DateTime.parse(endDateStr, DateTimeFormat.forPattern(sFormat));
                                // Compares full date-times with strict bounds, so a now equal to
                                // the range start or end does not count as inside.
                                if (now.isAfter(timeZoneDateStart) && now.isBefore(timezoneDateEnd))
                                {
                                    timeZoneDateResctricted = true;
                                }
                            }
                        }

                        timezoneName = cursor.getString(cursor.getColumnIndex("tzname"));
                        String currentTime = DateFormat.getTimeInstance().format(Calendar.getInstance().getTime());
                        boolean warning = cursor.getInt(cursor.getColumnIndex("issues_warning")) != 0;
                        boolean timeZoneTimeRestricted = timeBetweenOtherTimes(now, timeZoneStart, timeZoneEnd);
                        // && binds tighter than ||, so this reads as: time-of-day match and (range
                        // enabled and matched, or range disabled).
                        if (timeZoneTimeRestricted && (dateRangeEnabled && timeZoneDateResctricted || !dateRangeEnabled))
                        {
                            ret.m_bRet = true;
                            if (warning)
                            {
                                ret.m_bWarning = true;
                                ret.m_sWarning = cursor.getString(cursor.getColumnIndex("warning_message"));
                                // Only a granting row with a warning stops the walk. A grant
                                // without a warning keeps scanning, so a later row that also
                                // grants can still attach its warning message.
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext() != false);
            }
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Checks reader-level timezones reached through the user's groups; every group that links the
     * user to the reader contributes rows. A link whose timezone_id has no interval gives a row
     * with a null tzname, which validateTimezone treats as unrestricted. If the user has no group
     * on this reader there are no rows and the result is false.
     */
    private TimeZoneRet UserHasGroupWithPermissionToReaderAtThisTime(int iUserID, int iReaderID)
    {
        // The tzname alias gives validateTimezone a fixed column to test, and select * brings in
        // the weekday flags, interval times, date range and warning columns it reads. The
        // deleted_at test sits in the ON clause, so soft-deleted date rows drop out without
        // removing the interval row they would have joined.
        String sql = "SELECT timezones.name as tzname, * from groups_users " +
                "INNER JOIN groups_readers " +
                "on groups_readers.group_id = groups_users.group_id " +
                "LEFT JOIN timezone_intervals " +
                "on timezone_intervals.timezone_id = groups_readers.timezone_id " +
                "LEFT JOIN timezones " +
                "on timezone_intervals.timezone_id = timezones.id " +
                "LEFT JOIN timezone_dates " +
                "on timezones.id = timezone_dates.timezone_id " +
                "AND timezone_dates.deleted_at IS NULL " +
                "WHERE groups_users.user_id = " + iUserID + " and groups_readers.reader_id=" + iReaderID;
        Cursor cursor = coreDatabase.GetDataRowsBySQL(sql);

        return validateTimezone(cursor);
    }


    /**
     * Same check as the reader variant, for the groups that link the user to a zone through
     * groups_zones.
     */
    private TimeZoneRet UserHasGroupWithPermissionToZoneAtThisTime(int iUserID, int iZoneID)
    {

        String sql = "SELECT timezones.name as tzname, * from groups_users " +
                "INNER JOIN groups_zones " +
                "on groups_zones.group_id = groups_users.group_id " +
                "LEFT JOIN timezone_intervals " +
                "on timezone_intervals.timezone_id = groups_zones.timezone_id " +
                "LEFT JOIN timezones on timezone_intervals.timezone_id = timezones.id " +
                "LEFT JOIN timezone_dates on timezones.id = timezone_dates.timezone_id AND timezone_dates.deleted_at IS NULL " +
                "WHERE groups_users.user_id = " + iUserID + " and groups_zones.zone_id=" + iZoneID;


        Cursor cursor = coreDatabase.GetDataRowsBySQL(sql);

        return validateTimezone(cursor);
    }

    /**
     * Checks zone timezones assigned to the user directly through users_zones.
     * VerifyUserPermission calls it only after the group-level zone check has failed to grant.
     */
    private TimeZoneRet UserHasPermissionToZoneAtThisTime(int iUserID, int iZoneID)
    {
        String sql = "SELECT timezones.name as tzname, * from users_zones LEFT JOIN timezone_intervals " +
                "on timezone_intervals.timezone_id = users_zones.timezone_id " +
                "LEFT JOIN timezones on timezone_intervals.timezone_id = timezones.id " +
                "LEFT JOIN timezone_dates on timezones.id = timezone_dates.timezone_id AND timezone_dates.deleted_at IS NULL " + //hook up the user zones to the timezone tables
                "WHERE users_zones.user_id = " + iUserID + " and users_zones.zone_id=" + iZoneID;

        Cursor cursor = coreDatabase.GetDataRowsBySQL(sql);

        return validateTimezone(cursor);
    }

    /**
     * Returns true when the zone row exists and the user reaches that zone either through a group
     * in groups_zones or directly through users_zones. Passing -1 as the zone id grants when the
     * user has any zone at all by either route, but only if the zones lookup for id -1 still found
     * a row. Every membership row is visited even after a match, and a missing zone row gives
     * false.
     */
    private boolean UserHasPermissionForZone(int iUserID, int iZoneID)
    {
        Cursor zoneCursor = coreDatabase.GetDataRowsBySQL("select * from zones where id=" + iZoneID);
        Cursor cursor = null;
        Cursor cursor2 = null;
        try
        {
            // On an Android cursor isAfterLast is true for an empty result, so this test means the
            // zone row exists.
            if (zoneCursor != null && !zoneCursor.isAfterLast())
            {
                String query = "SELECT z.id as zone_id, z.zone_outside" +
                        " from users INNER JOIN groups_users on groups_users.user_id = " +
                        "users.id " +
                        " INNER JOIN groups on groups_users.group_id = groups.id " +
                        " INNER JOIN groups_zones on groups_zones.group_id = groups_users.group_id " +
                        " INNER JOIN zones z on z.id = groups_zones.zone_id " +
                        " WHERE users.id = " + iUserID;

                cursor = coreDatabase.GetDataRowsBySQL(query);
                // On an empty result moveToFirst just returns false. The getCount guard below
                // keeps the read-then-advance loop from reading a row that is not there.
                cursor.moveToFirst();
                boolean hasPermission = false;
                if (cursor.getCount() > 0)
                {
                    if (iZoneID == -1)
                    {
                        hasPermission = true;
                    }
                    // Reads the current row first and advances afterwards, so the loop depends on
                    // the count guard above to ensure at least one row.
                    while (true)
                    {
                        int iZoneIdColumn = cursor.getColumnIndex("zone_id");
                        if (cursor.getInt(iZoneIdColumn) == iZoneID)
                        {
                            hasPermission = true;
                        }
                        if (!cursor.moveToNext())
                            break;
                    }
                }

                //Look through zones that apply to individual users
                String userQuery = "SELECT z.id as zone_id, z.zone_outside" +
                        " from users INNER JOIN users_zones on users_zones.user_id = " +
                        "users.id " +
                        " INNER JOIN zones z on z.id = users_zones.zone_id " +
                        " WHERE users.id = " + iUserID + " AND users_zones.deleted_at IS NULL";

                // Direct assignments ignore users_zones rows that are soft-deleted. This result
                // can only raise hasPermission and never clears a group-level grant.
                cursor2 = coreDatabase.GetDataRowsBySQL(userQuery);
                cursor2.moveToFirst();
                if (cursor2.getCount() > 0)
                {
                    if (iZoneID == -1)
                    {
                        hasPermission = true;
                    }
                    while (true)
                    {
                        int iZoneIdColumn = cursor2.getColumnIndex("zone_id");
                        if (cursor2.getInt(iZoneIdColumn) == iZoneID)
                        {
                            hasPermission = true;
                        }
                        if (!cursor2.moveToNext())
                            break;
                    }
                }


                // Returning from inside the try still runs the finally block, which closes all
                // three cursors.
                return hasPermission;

            }
        } finally
        {
            if (zoneCursor != null)
                zoneCursor.close();

            if (cursor != null)
                cursor.close();

            if (cursor2 != null)
                cursor2.close();
        }

        // Reached only when the zone lookup returned null or no row.
        return false; //user has no permission for this zone
    }

    /**
     * Returns true when a holiday of one of the user's groups blocks access now. Each holiday's
     * start and end are parsed and moved to this year when repeat_yearly is set, and now must lie
     * strictly between them. A current holiday with both interval times blocks only when the time
     * of day is outside that interval; when it is inside, the method sets bHolidayTimezone and
     * returns false. A current holiday without interval times blocks. The first current holiday
     * decides, and later rows are not examined.
     */
    private boolean UserHasHoliday(int userId)
    {
        Cursor holidaysCursor = null;
        boolean returnValue = false;
        DateTime now = DateTime.now();

        try
        {

            // The join conditions filter out soft-deleted memberships, group-holiday links,
            // holidays and intervals. The LEFT JOIN keeps holidays that have no timezone interval,
            // with null start_time and end_time. A holiday whose timezone has several intervals
            // appears once per interval.
            String holidaysQuery = "SELECT h.id as holiday_id, h.start_date, h.end_date, h.repeat_yearly " +
                    ", ti.start_time , ti.end_time" +
                    " FROM users " +
                    " INNER JOIN groups_users gu on gu.user_id = users.id AND gu.deleted_at IS NULL " +
                    " INNER JOIN groups_holidays gh on gh.group_id=gu.group_id AND gh.deleted_at IS NULL" +
                    " INNER JOIN holidays h on gh.holiday_id = h.id AND h.deleted_at IS NULL" +
                    " LEFT JOIN timezone_intervals ti on gh.timezone_id = ti.timezone_id AND ti.deleted_at IS NULL" +
                    " WHERE users.id = " + userId;
            holidaysCursor = coreDatabase.GetDataRowsBySQL(holidaysQuery);
            // Positions on the first row before the count test, because the read-then-advance loop
            // below needs the count to be above zero.
            holidaysCursor.moveToFirst();
            if (holidaysCursor.getCount() > 0)
            {
                while (true)
                {
                    String startDate = holidaysCursor.getString(holidaysCursor.getColumnIndex("start_date"));
                    String endDate = holidaysCursor.getString(holidaysCursor.getColumnIndex("end_date"));

                    String startTime = holidaysCursor.getString(holidaysCursor.getColumnIndex("start_time"));
                    String endTime = holidaysCursor.getString(holidaysCursor.getColumnIndex("end_time"));

                    boolean repeatYearly = holidaysCursor.getInt(holidaysCursor.getColumnIndex("repeat_yearly")) != 0;

                    DateTime holidayStartDate = DateTime.parse(startDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    DateTime holidayEndDate = DateTime.parse(endDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    DateTime timeStartDate = null;
                    DateTime timeEndDate = null;
                    // The value is null or empty when the LEFT JOIN found no interval. The times
                    // then stay null, and the holiday blocks for its whole span.
                    if (startTime != null && !startTime.isEmpty())
                    {
                        timeStartDate = DateTime.parse(startTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    }

                    if (endTime != null && !endTime.isEmpty())
                    {
                        timeEndDate = DateTime.parse(endTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    }

                    // withYear keeps the month, day and clock time. A holiday whose span crosses
                    // the new year ends up with an end earlier than its start after both are
                    // moved, so now can never lie between them.
                    if (repeatYearly)
                    {
                        //Sets the date to be in the same year and then check.
                        holidayStartDate = holidayStartDate.withYear(now.getYear());
                        holidayEndDate = holidayEndDate.withYear(now.getYear());
                    }

                    // Strict bounds: the exact start and end instants are not inside the holiday.
                    if (now.isAfter(holidayStartDate) && now.isBefore(holidayEndDate))
                    {
                        if (timeStartDate != null && timeEndDate != null)
                        {
                            // Uses a fresh DateTime.now instead of now, but only the time of day
                            // is compared against the interval values.
                            if (timeBetweenOtherTimes(DateTime.now(), timeStartDate, timeEndDate))
                            {
                                // Access falls inside the holiday's own interval, so the holiday
                                // does not block and returnValue stays false. The flag tells
                                // VerifyUserPermission to skip the regular timezone step. Because
                                // of the break, later holiday rows are not examined, even ones
                                // that would block.
                                bHolidayTimezone = true; // This bool keeps track of if the holiday had a timezone associated
                                break;
                            } else
                            {
                                // The holiday has an interval but now is outside it, so access is
                                // blocked.
                                returnValue = true;
                                break;
                            }
                        } else
                        {
                            returnValue = true;
                            break;
                        }

                    }
                    if (!holidaysCursor.moveToNext())
                    {
                        break;
                    }
                }
            }
        } finally
        {
            if (holidaysCursor != null)
                holidaysCursor.close();
        }
        return returnValue;
    }

    /**
     * Reads a date-time from one user-defined field and, once now has reached it, puts
     * warningMessage on ret and returns true. checkDate must end with one closing character after
     * the field id. For example, in check_date(UDF12) the text between the first ( and the last
     * character is UDF12, and removing UDF leaves 12. No row, an empty value, or a value that does
     * not fit the MM/dd/yyyy hh:mm:ss a pattern gives false and leaves ret unchanged.
     */
    public boolean userWarningCheckDate(String warningMessage, String checkDate, UserActivityObject currentUser, VerifyUserPermissionRet ret)
    {

        // Without a ( indexOf gives -1, so the substring starts at index 0 and only the last
        // character is dropped.
        int start = checkDate.indexOf("(");

        String sUdfIds = checkDate.substring(start + 1, checkDate.length() - 1);

        sUdfIds = sUdfIds.replace("UDF", "");


        String sQuery = "Select value from users_udfs where user_id = " + currentUser.getUserID() + " AND UDF_ID = " + sUdfIds;
        boolean bRet = false;
        // try-with-resources closes the cursor on the early returns as well as at the end.
        try (Cursor cursor = coreDatabase.GetDataRowsBySQL(sQuery))
        {
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                int iIndex = cursor.getColumnIndex("value");

                String sValue = cursor.getString(iIndex);
                Log.d("SVALUE", sValue);

                if (sValue.equals(""))
                {
                    return false;
                }

                Date currentDate = new Date(System.currentTimeMillis());

                Date startDate;
                try
                {
                    // Parsed with the device locale and default time zone, so the AM/PM marker in
                    // the stored value must match that locale.
                    startDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault()).parse(sValue);
                } catch (ParseException e)
                {
                    return false;
                }
                if (startDate != null)
                {
                    Log.d("TGAGAG", currentDate.toString());
                    Log.d("TGAGAG", startDate.toString());
                    // Integer division truncates toward zero. A stored time 30 seconds in the
                    // future gives -30000 ms, then -30 s, then 0 minutes, which passes the test,
                    // so the warning can appear up to 59 seconds before the stored time.
                    long diff = currentDate.getTime() - startDate.getTime();
                    long diffMinutes = diff / 1000 / 60;
                    long diffDays = diffMinutes / 60 / 24;
                    if (diffMinutes >= 0)
                    {
                        ret.setHasWarning(true);
                        ret.sWarningMessage = warningMessage;
                        bRet = true;
                    }
                } else
                {
                    bRet = false;
                }

            }
        }

        return bRet;

    }

    /**
     * True when the query returns any row. The user must have a groups_users row with group_id
     * equal to iGroupID, and the join to groups must yield at least one row, since that join
     * condition tests only the constant.
     */
    private boolean UserHasPermissionForGroup(int iUserID, int iGroupID)
    {
        String sQuery = "SELECT groups.id from users " +
                "INNER JOIN groups_users on groups_users.user_id = users.id " +
                " INNER JOIN groups on groups_users.group_id = " + iGroupID +
                " WHERE users.id = " + iUserID;
        try (Cursor cursor = coreDatabase.GetDataRowsBySQL(sQuery))
        {
            return (cursor != null && cursor.getCount() != 0);
        }
    }

    /**
     * True when there is no user (-1), no positive duration, or no users_last_zone record for this
     * user and zone. Otherwise it is true only once at least iHours have passed since the stored
     * timestamp.
     */
    private boolean UserHasNotEnteredThisZoneWithinDuration(int iZoneID, int iUserID, int iHours)
    {
        if (iUserID != -1 && iHours > 0)
        {
            // SQLite's localtime modifier treats the stored value as UTC and converts it to device
            // local time, the same zone DateTime.now uses below.
            String sQuery = "SELECT datetime(current_zone_timestamp,'localtime') as timestamp from users_last_zone where user_id=" + iUserID + " AND zone_id=" + iZoneID + " LIMIT 1";
            try (Cursor cursor = coreDatabase.GetDataRowsBySQL(sQuery))
            {

                //If a timestamp for this zone exists
                if (cursor != null && cursor.getCount() > 0)
                {
                    String sTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                    DateTime lastUserZoneTimestamp = DateTime.parse(sTimestamp);
                    // The arguments are Period(hours, minutes, seconds, millis), so iHours 2 gives
                    // two hours, which is 7,200,000 ms as a standard duration.
                    final Period period = new Period(iHours, 0, 0, 0); //create a period to which the duration in hours will be set.
                    Period p = new Period(lastUserZoneTimestamp, DateTime.now());
                    Long durationValue = period.toStandardDuration().getMillis();
                    Long timeSinceLastEntry = p.toStandardDuration().getMillis();

                    // Example: a last entry 90 minutes ago gives 5,400,000 ms, below 7,200,000, so
                    // false. After exactly two hours the values are equal and the result is true.
                    return timeSinceLastEntry >= durationValue; //if the time since the last entry is >= the duration
                }
            }
        }
        return true;
    }

    /**
     * Counts links between any of the user's groups and the reader; the join to groups drops links
     * to group ids that have no groups row. No activation or expiration filtering is applied.
     */
    private boolean UserHasPermissionForReader(int iUserID, int iReaderID)
    {
        final int iCount = coreDatabase.ExecuteScalarQuery(
                "SELECT COUNT(*) from groups_readers " +
                        "INNER JOIN groups_users on groups_users.group_id = groups_readers.group_id " +
                        "INNER JOIN groups on " +
                        "groups.id = groups_readers.group_id " +
                        " WHERE user_id = " + iUserID + " AND reader_id = " + iReaderID);
        return iCount > 0;
    }

    /**
     * Same count as UserHasPermissionForReader, for groups that contain the vehicle.
     */
    private boolean VehicleHasPermissionForReader(int iVehicleID, int iReaderID)
    {
        final int iCount = coreDatabase.ExecuteScalarQuery(
                "SELECT COUNT(*) from groups_readers INNER JOIN groups_vehicles on groups_vehicles.group_id = groups_readers.group_id " +
                        "INNER JOIN groups on " +
                        "groups.id = groups_readers.group_id " +
                        " WHERE vehicle_id = " + iVehicleID + " AND reader_id = " + iReaderID);
        return iCount > 0;
    }

    /**
     * Like UserHasPermissionForReader, but a link only counts while its activation and expiration
     * allow it. A null or empty activation counts as already active, and a null or empty
     * expiration as never expiring. Activation is inclusive and expiration exclusive. SQLite's
     * datetime('now') is UTC, so stored values are compared as UTC times.
     */
    private boolean UserHasPermissionForReaderAndGroupsUsersActivationExpiration(int iUserID, int iReaderID)
    {

        final String query = "SELECT COUNT(*) from groups_readers " +
                "INNER JOIN groups_users on groups_users.group_id = groups_readers.group_id " +
                "INNER JOIN groups on " +
                "groups.id = groups_readers.group_id " +
                " WHERE user_id = " + iUserID + " AND reader_id = " + iReaderID +
                " AND (activation_date is null or activation_date = '' or datetime(activation_date) <= datetime('now')) and (expiration_date is null or expiration_date = '' or datetime(expiration_date) > datetime('now'))";

        final int iCount = coreDatabase.ExecuteScalarQuery(query);

        return iCount > 0;
    }

    /**
     * Vehicle counterpart of the reader check filtered by activation and expiration, going through
     * groups_vehicles.
     */
    private boolean VehicleHasPermissionForReaderAndGroupsVehiclesActivationExpiration(int iVehicleID, int iReaderID)
    {

        final String query = "SELECT COUNT(*) from groups_readers " +
                "INNER JOIN groups_vehicles on groups_vehicles.group_id = groups_readers.group_id " +
                "INNER JOIN groups on " +
                "groups.id = groups_readers.group_id " +
                " WHERE vehicle_id = " + iVehicleID + " AND reader_id = " + iReaderID +
                " AND (activation_date is null or activation_date = '' or datetime(activation_date) <= datetime('now')) and (expiration_date is null or expiration_date = '' or datetime(expiration_date) > datetime('now'))";

        final int iCount = coreDatabase.ExecuteScalarQuery(query);

        return iCount > 0;
    }

    /**
     * Grants when the user is on the event list in any of three ways, tried in order: a direct
     * events_users entry, the user's company in events_companies, or one of the user's groups in
     * events_groups. Each later query runs only when the earlier ones counted zero.
     */
    public boolean UserHasPermissionForEvent(int userId, int eventId)
    {

        int entryCount = 0;
        entryCount = coreDatabase.ExecuteScalarQuery("SELECT COUNT(users.id) from users " +
                "INNER JOIN events_users on events_users.user_id = users.id " +
                " WHERE user_id = " + userId + " AND event_id = " + eventId);

        //allow access if a manually entered visitor has been added to an eventlist
        //by setting the visitor's company to one of the eventlist companies, allow access
        if (entryCount == 0)
        {
            entryCount = coreDatabase.ExecuteScalarQuery("SELECT COUNT(users.id) from users " +
                    "INNER JOIN events_companies on events_companies.company_id = users.company_id " +
                    " WHERE users.id = " + userId + " AND event_id = " + eventId);
        }

        //allow access if the group the user belongs to is included in the eventlist
        if (entryCount == 0)
        {
            entryCount = coreDatabase.ExecuteScalarQuery("SELECT COUNT(users.id) from users " +
                    "INNER JOIN groups_users on groups_users.user_id = users.id " +
                    "INNER JOIN events_groups on events_groups.group_id = groups_users.group_id " +
                    " WHERE users.id = " + userId + " AND event_id = " + eventId);
        }

        return entryCount > 0;
    }

    /**
     * Same three-step lookup as the public UserHasPermissionForEvent; ProcessEventScan calls this
     * one.
     */
    private boolean userHasPermissionForEvent(int userId, int eventId)
    {

        int entryCount = 0;
        entryCount = coreDatabase.ExecuteScalarQuery("SELECT COUNT(users.id) from users " +
                "INNER JOIN events_users on events_users.user_id = users.id " +
                " WHERE user_id = " + userId + " AND event_id = " + eventId);

        //allow access if a manually entered visitor has been added to an eventlist
        //by setting the visitor's company to one of the eventlist companies, allow access
        if (entryCount == 0)
        {
            entryCount = coreDatabase.ExecuteScalarQuery("SELECT COUNT(users.id) from users " +
                    "INNER JOIN events_companies on events_companies.company_id = users.company_id " +
                    " WHERE users.id = " + userId + " AND event_id = " + eventId);
        }

        //allow access if the group the user belongs to is included in the eventlist
        if (entryCount == 0)
        {
            entryCount = coreDatabase.ExecuteScalarQuery("SELECT COUNT(users.id) from users " +
                    "INNER JOIN groups_users on groups_users.user_id = users.id " +
                    "INNER JOIN events_groups on events_groups.group_id = groups_users.group_id " +
                    " WHERE users.id = " + userId + " AND event_id = " + eventId);
        }

        return entryCount > 0;
    }

    /**
     * Entry modes, and every mode not listed in the switch including verification and muster, read
     * the door's entry reader; the four exit modes read its exit reader. A null cursor or a
     * missing door gives INVALID_ID. A door whose reader column is NULL gives 0, because an
     * Android SQLite cursor returns 0 from getInt on NULL.
     */
    private int GetReaderFromDoorAndMode(Mode iMode, int iDoorID)
    {
        String sQuery = "SELECT external_entry_reader_id AS reader_id FROM doors WHERE id = " + iDoorID;
        switch (iMode)
        {
            case MODE_EXIT:
            case MODE_MULTI_USER_EXIT:
            case MODE_EXIT_ITEM:
            case MODE_VEHICLE_EXIT:
                sQuery = "SELECT external_exit_reader_id AS reader_id FROM doors WHERE id = " + iDoorID;
                break;
        }

        int iRet = INVALID_ID;
        Cursor cursor = coreDatabase.GetDataRowsBySQL(sQuery);
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    iRet = cursor.getInt(cursor.getColumnIndex("reader_id"));
                }
            } finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        return iRet;
    }

    /**
     * Decides an event scan for the user on the cursor's current row, so the caller must position
     * userCursor first; the cursor is closed here before returning. Access needs an event-list
     * entry, then optionally no prior recorded entry, then room under the event's maximum user
     * count. The first step that fails sets the reason, and the later steps skip themselves.
     */
    public VerifyUserPermissionRet ProcessEventScan(int eventId, boolean bValidateForExistingEntry, Cursor userCursor)
    {
        VerifyUserPermissionRet verifyUserPermissionRet = new VerifyUserPermissionRet();
        verifyUserPermissionRet.bIsVerified = false;
        // DENY is only a starting value; both branches below replace it with a localized string.
        verifyUserPermissionRet.sInvalidReason = "DENY";
        verifyUserPermissionRet.iZoneID = INVALID_ID;
        final int userId = userCursor.getInt(userCursor.getColumnIndex("user_id"));

        verifyUserPermissionRet.bIsVerified = userHasPermissionForEvent(userId, eventId);

        if (verifyUserPermissionRet.bIsVerified)
        {
            verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.allow));
        } else
        {
            verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.not_on_event_list));
        }

        if (verifyUserPermissionRet.bIsVerified && bValidateForExistingEntry)
        {
            String sTimstamp = DatabaseSingleton.get().getEventLastTimestamp(userId, eventId);
            // Any non-empty last timestamp counts as a prior entry, whenever it was recorded.
            if (sTimstamp != null && !sTimstamp.equals(""))
            {
                verifyUserPermissionRet.bIsVerified = false;
                verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.prior_entry_recorded));
            }
        }

        if (verifyUserPermissionRet.bIsVerified)
        {

            EventModel eventModel = DatabaseSingleton.get().getEventMaxScanValidationEnabled(eventId);
            if (eventModel.isMaxUsersValidationEnabled()) //if the event allows a max number of users to be entered
            {
                int allowedUsersCount = DatabaseSingleton.get().getEventAllowedUsersCount(eventId);
                // A maximum of -1 means no limit even when the validation is on. Example: a
                // maximum of 50 with 50 allowed users already counted gives 50 >= 50, so the scan
                // is denied.
                if (eventModel.getMaxAllowedUsers() != -1 && allowedUsersCount >= eventModel.getMaxAllowedUsers())
                {
                    verifyUserPermissionRet.bIsVerified = false;
                    verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.maximum_users_entered));
                }
            }
        }

        userCursor.close();

        return verifyUserPermissionRet;
    }

    /**
     * Returns false whenever anti-passback is off or there is no prior entry. Otherwise, 0 minutes
     * gives true at once, and a positive value gives true while the current UTC time is before the
     * previous entry plus that many minutes. Example: a previous entry at 10:00:00 UTC with 15
     * minutes gives true until 10:15:00 and false from then on.
     */
    public boolean checkAntiPassback(boolean bValidateAntiPassback, boolean hasPriorEntry, String previousEntryTimestamp, int minutesToAllow)
    {

        if (bValidateAntiPassback && hasPriorEntry)
        {
            if (minutesToAllow == 0)
            {
                //user can instantly enter again
                return true;
            }
            //Determine if it is possible to enter
            String sFormat = "yyyy-MM-dd HH:mm:ss";
            // The stored timestamp carries no zone, so the formatter reads it as UTC to match the
            // UTC now below.
            DateTime lastEntry = DateTime.parse(previousEntryTimestamp, DateTimeFormat.forPattern(sFormat).withZoneUTC());
            lastEntry = lastEntry.plusMinutes(minutesToAllow);
            DateTime now = DateTime.now(DateTimeZone.UTC);


            return now.isBefore(lastEntry);
        } else
        {
            return false;
        }
    }

    /**
     * Runs the access checks for one scan and returns the verdict, the reason text, and the zone
     * id, which the door may replace. The steps are: random challenge, door zone, caller reason,
     * badge presence, user dates, badge dates, vehicle type, zone, reader, door reader, holidays,
     * times, facility codes, holiday date, access count. sPermissionChecks must not be null.
     * Keywords are found with contains, so a keyword that contains another as a substring turns on
     * both. iReaderID can be replaced by the door's reader, and that value carries into the later
     * steps.
     */
    public VerifyUserPermissionRet VerifyUserPermission(int iReaderID, String sPermissionChecks, int iZoneID,
                                                        int iDoorID, Mode iMode, int iUserID, String sFacilityCode,
                                                        String sBadgeNo, boolean bValidBadgeRequired, String sInvalidReason,
                                                        DateTime badgeActivation, DateTime badgeExpiration, DateTime userStartDate,
                                                        DateTime userEndDate, int vehicleTypeId, int iVehicleID)
    {
        VerifyUserPermissionRet verifyUserPermissionRet = new VerifyUserPermissionRet();
        verifyUserPermissionRet.bIsVerified = true;
        verifyUserPermissionRet.sInvalidReason = "DENY";
        verifyUserPermissionRet.iZoneID = iZoneID;

        // Random Challenge Check
        boolean bRandomChallengeEnabled = XPressEntry.prefs().getBoolean("enable_random_challenge", false);
        // The preferences are read on every call. nextInt(100) gives 0 to 99, so a percentage of
        // 25 denies the 25 outcomes 0 to 24, and 100 or more denies every scan.
        if (bRandomChallengeEnabled)
        {
            int iRandomChallengePct = XPressEntry.prefs().getInt("random_challenge_pct", 0);
            if (iRandomChallengePct > 0)
            {
                Random generator = new Random();
                int randomNumber = generator.nextInt(100);
                if (randomNumber < iRandomChallengePct)
                {
                    verifyUserPermissionRet.sInvalidReason = "Random Challenge: Denied";
                    verifyUserPermissionRet.bIsVerified = false;
                    return verifyUserPermissionRet;
                }
            }
        }

        if (iDoorID != INVALID_ID)
        {
            Cursor cursor = null;
            try
            {
                // Entry modes move the scan into the door's zone_2_id and exit modes into its
                // zone_1_id. Any other mode, or a missing door, denies with the reason DENY. An
                // exception is logged, and the method goes on with the verdict still true and the
                // zone id as passed in.
                cursor = coreDatabase.GetDataRows("doors", "id", String.valueOf(iDoorID));
                if (cursor == null)
                {
                    verifyUserPermissionRet.bIsVerified = false;
                    return verifyUserPermissionRet;
                }
                // From the initial position moveToNext lands on the first row; the count test that
                // follows catches an empty result.
                cursor.moveToNext();
                if (cursor.getCount() <= 0)
                {
                    verifyUserPermissionRet.bIsVerified = false;
                    return verifyUserPermissionRet;
                } else
                {
                    if (iMode == Mode.MODE_ENTRY || iMode == Mode.MODE_MULTI_USER_ENTRY || iMode == Mode.MODE_ENTRY_ITEM || iMode == Mode.MODE_VEHICLE_ENTRY)
                        verifyUserPermissionRet.iZoneID = cursor.getInt(cursor.getColumnIndex("zone_2_id"));
                    else if (iMode == Mode.MODE_EXIT || iMode == Mode.MODE_MULTI_USER_EXIT || iMode == Mode.MODE_EXIT_ITEM ||
                            iMode == Mode.MODE_VEHICLE_EXIT)
                    {
                        verifyUserPermissionRet.iZoneID = cursor.getInt(cursor.getColumnIndex("zone_1_id"));
                    } else
                    {
                        verifyUserPermissionRet.bIsVerified = false;
                        return verifyUserPermissionRet;
                    }
                }

            } catch (Exception e)
            {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                Log.d("VerifyUserPermission", e.toString());
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        // A non-empty reason from the caller denies outright with that reason, after the door step
        // has already set the zone id. When it is empty or null, the later steps start from that
        // empty or null reason until one of them sets it.
        verifyUserPermissionRet.sInvalidReason = sInvalidReason;
        if (!TextUtils.isEmpty(verifyUserPermissionRet.sInvalidReason))
        {
            verifyUserPermissionRet.sInvalidReason = verifyUserPermissionRet.sInvalidReason;
            verifyUserPermissionRet.bIsVerified = false;
            return verifyUserPermissionRet;
        }

        // Badge check
        if (TextUtils.isEmpty(sBadgeNo) && bValidBadgeRequired)
        {
            // Only an empty badge number together with bValidBadgeRequired denies; a non-empty
            // badge number is not checked against anything here.
            verifyUserPermissionRet.sInvalidReason = "Valid Badge Required";
            verifyUserPermissionRet.bIsVerified = false;
            return verifyUserPermissionRet;
        }

        boolean bCheckAll = false;

        //
        // User Start / End Date Check
        //
        DateTime dtNow = DateTime.now(DateTimeZone.UTC);
        // Both comparisons are strict, so a scan exactly at the start or end instant passes. The
        // values are compared as instants, so their zone does not matter.
        bCheckAll = !sPermissionChecks.isEmpty() && sPermissionChecks.contains("user_start_end_date");
        if (!bCheckAll)
        {
            // Nothing to check
        } else
        {

            if (dtNow.isBefore(userStartDate))
            {
                verifyUserPermissionRet.sInvalidReason = "User Before Start Date";
                verifyUserPermissionRet.bIsVerified = false;
                return verifyUserPermissionRet;
            } else if (dtNow.isAfter(userEndDate))
            {
                verifyUserPermissionRet.sInvalidReason = "User Past End Date";
                verifyUserPermissionRet.bIsVerified = false;
                return verifyUserPermissionRet;
            }
        }

        //
        //  Badge Activation / Expiration check
        //
        dtNow = DateTime.now(DateTimeZone.UTC);
        // Same strict instant comparison as the user date step, against the badge's activation and
        // expiration.
        bCheckAll = !sPermissionChecks.isEmpty() && sPermissionChecks.contains("badge_activation_expiration_date");
        if (!bCheckAll)
        {
            // Nothing to check
        } else
        {
            if (dtNow.isBefore(badgeActivation))
            {
                verifyUserPermissionRet.sInvalidReason = "Badge Not Activated";
                verifyUserPermissionRet.bIsVerified = false;
                return verifyUserPermissionRet;
            } else if (dtNow.isAfter(badgeExpiration))
            {
                verifyUserPermissionRet.sInvalidReason = "Badge Expired";
                verifyUserPermissionRet.bIsVerified = false;
                return verifyUserPermissionRet;
            }
        }

//check permission for vehicle type
        if (verifyUserPermissionRet.getbIsVerified() && XPressEntry.getInstance().enableVehicleMultiScan() && vehicleTypeId > 0)
        {
            // Runs only with vehicle multi-scan on and a positive vehicle type, and needs a
            // users_vehicle_types row that pairs the user with that type.
            verifyUserPermissionRet.bIsVerified = userHasPermissionForVehicleType(iUserID, vehicleTypeId);
            if (!verifyUserPermissionRet.getbIsVerified())
            {
                verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.no_vehicle_permission));
                return verifyUserPermissionRet;
            }
        }

        // Check if User has permission to enter this Zone

        if (sPermissionChecks.contains("zones"))
        {
            // Uses the zone id the door step may have set, which is not necessarily the iZoneID
            // argument. A failure sets the reason but does not return, so the later steps see
            // bIsVerified false and skip themselves.
            verifyUserPermissionRet.bIsVerified = UserHasPermissionForZone(iUserID, verifyUserPermissionRet.iZoneID);
            if (!verifyUserPermissionRet.bIsVerified)
            {
                // User not allowed to go into this zone
                verifyUserPermissionRet.sInvalidReason = "ACCESS DENIED TO ZONE";
            }
        } else
        {
            verifyUserPermissionRet.bIsVerified = true;
        }

        if (verifyUserPermissionRet.getbIsVerified())
        {
            // Check if User has permission to this zone AND reader ID
            if (sPermissionChecks.contains("readers"))
            {
                // With group_user_expiration_date present, group-reader links outside their
                // activation or expiration window no longer count.
                if (sPermissionChecks.contains("group_user_expiration_date")) //if the group_user expiration is checked, call the method that includes this check.
                {
                    verifyUserPermissionRet.bIsVerified = UserHasPermissionForReaderAndGroupsUsersActivationExpiration(iUserID, iReaderID);
                } else
                {
                    verifyUserPermissionRet.bIsVerified = UserHasPermissionForReader(iUserID, iReaderID);
                }
                if (!verifyUserPermissionRet.getbIsVerified())
                {
                    verifyUserPermissionRet.sInvalidReason = "ACCESS DENIED TO READER";
                }
            } else
            {
                verifyUserPermissionRet.bIsVerified = true;
            }
        }

        // Confirm if user has entry or exit permission for the door based on the Entry / Exit MODE If so, continue to later
        // check if user can use this reader or not
        if (verifyUserPermissionRet.getbIsVerified())
        {
            // Outside verification and muster modes, the reader is replaced by the door's entry or
            // exit reader, and the new iReaderID is what the timezone and access count steps see
            // later. A vehicle id other than -1 switches the check to the vehicle's group links.
            if (sPermissionChecks.contains("door_reader"))
            {
                if (iMode != Mode.MODE_VERIFICATION && iMode != Mode.MODE_MUSTER)
                { //if scanning using the verification mode it won't check for the door since it is not attached to one
                    iReaderID = GetReaderFromDoorAndMode(iMode, iDoorID);
                }

                if (sPermissionChecks.contains("group_user_expiration_date")) //if the group_user expiration is checked, call the method that includes this check.
                {
                    if (iVehicleID == -1)
                    {
                        verifyUserPermissionRet.bIsVerified = UserHasPermissionForReaderAndGroupsUsersActivationExpiration(iUserID, iReaderID);
                    } else
                    {
                        verifyUserPermissionRet.bIsVerified = VehicleHasPermissionForReaderAndGroupsVehiclesActivationExpiration(iVehicleID, iReaderID);
                    }
                } else
                {
                    if (iVehicleID == -1)
                    {
                        verifyUserPermissionRet.bIsVerified = UserHasPermissionForReader(iUserID, iReaderID);
                    } else
                    {
                        verifyUserPermissionRet.bIsVerified = VehicleHasPermissionForReader(iVehicleID, iReaderID);
                    }
                }
                if (!verifyUserPermissionRet.getbIsVerified())
                {
                    verifyUserPermissionRet.sInvalidReason = "ACCESS DENIED TO READER";
                }
            } else
            {
                verifyUserPermissionRet.bIsVerified = true;
            }
        }


        //Check for user holidays
        if (verifyUserPermissionRet.getbIsVerified())
        {
            // The flag is cleared before UserHasHoliday, so only this call's holiday result can
            // make the timezone step skip.
            if (!sPermissionChecks.isEmpty() && sPermissionChecks.contains("holidays"))
            {
                bHolidayTimezone = false; // reset the holiday timezone bool
                boolean bIsHoliday = UserHasHoliday(iUserID);
                verifyUserPermissionRet.bIsVerified = !bIsHoliday;
                if (!verifyUserPermissionRet.getbIsVerified())
                {
                    verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.not_allowed_on_holidays));
                }
            }
        }

        //Check for user timezones
        if (verifyUserPermissionRet.getbIsVerified())
        {
            // if holiday timezone is found then we don't want to run the user timezone.
            if (!sPermissionChecks.isEmpty() && sPermissionChecks.contains("times") && bHolidayTimezone == false)
            {
                //Case 1, Date, readers, zones, !door_reader
                //Case 2, Date, !readers, !zones, !door_reader
                //Case 3, Date,  readers, !zones, !door_reader
                //Case 4, Date, !readers, !zones, door_readers
                TimeZoneRet readerRet = new TimeZoneRet(false, false, "");
                // readerRet, groupRet and userRet start as results with no grant and no warning,
                // so a step that does not run adds nothing to the warning lookup below.
                TimeZoneRet groupRet = new TimeZoneRet(false, false, "");
                TimeZoneRet userRet = new TimeZoneRet(false, false, "");

                //Stays true when no reader check is requested.
                boolean bReaderCheckEmpty = !sPermissionChecks.contains("readers") && !sPermissionChecks.contains("door_reader");

                //True when no reader, door reader or zone check is requested (case 2).
                boolean bCheckIfZoneRequiredByUserGroup = !sPermissionChecks.contains("readers") && !sPermissionChecks.contains("door_reader") && !sPermissionChecks.contains("zones");

                // bReaderCheckEmpty starts true only when neither reader keyword is present. When
                // readers and door_reader are both present, the door reader result overwrites the
                // plain reader result and is the one that decides.
                if (sPermissionChecks.contains("readers"))
                {
                    readerRet = UserHasGroupWithPermissionToReaderAtThisTime(iUserID, iReaderID);
                    verifyUserPermissionRet.bIsVerified = readerRet.bRet();
                    bReaderCheckEmpty = readerRet.bRet();
                }

                // In verification or muster mode, with door_reader requested and readers not
                // requested, this block is skipped and bReaderCheckEmpty keeps its initial false.
                // The combined result is then false, and only the fallback to the user's own
                // timezones can grant.
                if (sPermissionChecks.contains("door_reader") && iMode != Mode.MODE_VERIFICATION && iMode != Mode.MODE_MUSTER)
                { //if scanning using the verification mode it won't check for the door since it is not attached to one
                    iReaderID = GetReaderFromDoorAndMode(iMode, iDoorID);
                    if (iVehicleID == -1)
                    {
                        readerRet = UserHasGroupWithPermissionToReaderAtThisTime(iUserID, iReaderID);
                    } else
                    {
                        readerRet = VehicleHasGroupWithPermissionToReaderAtThisTime(iVehicleID, iReaderID);
                    }
                    verifyUserPermissionRet.bIsVerified = readerRet.bRet();
                    bReaderCheckEmpty = readerRet.bRet();
                }

                //Determine if the zone worked.
                boolean bZonesCheckEmpty = !sPermissionChecks.contains("zones");

                // Group zone timezones are tried first. Only if they do not grant are the user's
                // direct zone timezones tried, and then that result alone decides.
                if (sPermissionChecks.contains("zones"))
                {
                    groupRet = UserHasGroupWithPermissionToZoneAtThisTime(iUserID, verifyUserPermissionRet.iZoneID);
                    verifyUserPermissionRet.bIsVerified = groupRet.bRet();
                    bZonesCheckEmpty = groupRet.bRet();

                    if (!bZonesCheckEmpty)
                    {
                        //If the group check died, look at the user level for zones
                        userRet = UserHasPermissionToZoneAtThisTime(iUserID, verifyUserPermissionRet.iZoneID);
                        verifyUserPermissionRet.bIsVerified = userRet.bRet();
                        bZonesCheckEmpty = userRet.bRet();
                    }
                }

                //If readerCheck (1) Base Case.
                verifyUserPermissionRet.bIsVerified = bReaderCheckEmpty && bZonesCheckEmpty;
                // The combined reader and zone result is replaced by the user's directly assigned
                // timezones in two cases: when no reader, door reader or zone check was requested,
                // or when the combination failed. Example: with times and zones requested, suppose
                // no group or direct zone timezone grants but a timezones_users interval covers
                // now; access is then granted.
                if (bCheckIfZoneRequiredByUserGroup || !verifyUserPermissionRet.getbIsVerified())
                {
                    //case (2)
                    //Fall back to the timezones assigned directly to the user.
                    verifyUserPermissionRet.bIsVerified = UserHasPermissionAtThisTime(iUserID);
                }

                //Check for warnings if this is needing to check once access is valid.
                if (sPermissionChecks.contains("time_warnings") && verifyUserPermissionRet.getbIsVerified())
                {
                    // Reached only when time_warnings is requested and access was granted. The
                    // first result that carries a warning wins, in the order reader, group zone,
                    // user zone.
                    if (readerRet.bWarning())
                    {
                        verifyUserPermissionRet.bHasWarning = readerRet.bWarning();
                        verifyUserPermissionRet.sWarningMessage = readerRet.sWarning();
                        verifyUserPermissionRet.setHasWarning(true);
                    } else if (groupRet.bWarning())
                    {
                        verifyUserPermissionRet.bHasWarning = groupRet.bWarning();
                        verifyUserPermissionRet.sWarningMessage = groupRet.sWarning();
                        verifyUserPermissionRet.setHasWarning(true);
                    } else if (userRet.bWarning())
                    {
                        verifyUserPermissionRet.bHasWarning = userRet.bWarning();
                        verifyUserPermissionRet.sWarningMessage = userRet.sWarning();
                        verifyUserPermissionRet.setHasWarning(true);
                    }
                } else
                {
                    // This branch runs whenever the warning branch does not, including when
                    // time_warnings is requested but access was denied, so every timezone denial
                    // gets the not-at-this-time reason.
                    if (!verifyUserPermissionRet.getbIsVerified())
                    {
                        verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.not_at_this_time));
                    }
                }
            } else
            {
                // Reached when times is not requested or a holiday interval already covered now;
                // the step grants and clears the flag.
                bHolidayTimezone = false; // reset the holiday timezone bool
                verifyUserPermissionRet.bIsVerified = true;
            }
        }

        // Check facility codes
        if (verifyUserPermissionRet.getbIsVerified())
        {
            // Passes whenever no facility list is configured or the scan has no facility code; see
            // CheckFacilityCodes.
            boolean bFacilityVerified = CheckFacilityCodes(sFacilityCode, sPermissionChecks);
            if (!bFacilityVerified)
            {
                verifyUserPermissionRet.bIsVerified = false;
                verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.invalid_facility_code));
            }
        }

        //Checks date against holidays.
        if (verifyUserPermissionRet.getbIsVerified())
        {
            // Runs the holiday check a second time without clearing bHolidayTimezone first. A
            // holiday interval match makes UserHasHoliday return false, so this step grants.
            if (!sPermissionChecks.isEmpty() && sPermissionChecks.contains("check_date"))
            {
                boolean bIsHoliday = UserHasHoliday(iUserID);
                verifyUserPermissionRet.bIsVerified = !bIsHoliday;
                if (!verifyUserPermissionRet.getbIsVerified())
                {
                    verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.not_allowed_on_holidays));
                }
            }
        }

        if (verifyUserPermissionRet.getbIsVerified())
        {
            // This step writes to the database, because an allowed scan increments the stored
            // count. Since it comes after every other check that can deny, a scan denied earlier
            // uses up no count.
            if (sPermissionChecks.contains("user_access_count"))
            {
                int maxCount = XPressEntry.getInstance().getMaxUserAccessCount();
                int polyTable = XPressEntry.getInstance().getUserAccessCountValidationType();
                boolean validateForIndividual = XPressEntry.getInstance().isValidateForIndividualAccessType();

                // The counter is keyed by the chosen poly table and an id picked from the door,
                // the possibly replaced reader, or the zone.
                int polyID = XPressEntry.getInstance().getPolyIdFromPolyTable(polyTable, iDoorID, iReaderID, verifyUserPermissionRet.iZoneID);
                verifyUserPermissionRet.bIsVerified = checkUserAccessCount(iUserID, maxCount, polyTable, polyID, validateForIndividual);

                if (!verifyUserPermissionRet.getbIsVerified())
                {
                    verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.exceeded_allowed_access_count));
                }

            }
        }

        if (verifyUserPermissionRet.getbIsVerified())
        {
            // Only a fully granted scan gets the allow reason; a denial keeps the reason set by
            // the step that failed.
            verifyUserPermissionRet.setsInvalidReason(XPressEntry.getInstance().getString(R.string.allow));
        }

        return verifyUserPermissionRet;
    }

    /**
     * Utility function for verifying facility codes.
     * Returns false only when a facility code list is configured and the facility code is not in it.
     *
     * @param sFacility         facility code of the scanned badge
     * @param sPermissionChecks configured permission checks
     * @return true if the facility code is accepted
     */
    public static boolean CheckFacilityCodes(String sFacility, String sPermissionChecks)
    {
        // The list is read from the text right after the first facility_codes, which must begin
        // with a parenthesised, semicolon-separated list. Example: checks
        // zones,facility_codes(12;34) with a facility of " 34 " give the substring (12;34) and the
        // codes 12 and 34; the trimmed, lower-cased comparison matches, so the result is true. If
        // the keyword is not directly followed by (, or the list is empty, nothing is compared and
        // the result is true.
        if (!TextUtils.isEmpty(sFacility))
        {
            if (!sPermissionChecks.isEmpty())
            {
                if (sPermissionChecks.contains("facility_codes"))
                {
                    if (!TextUtils.isEmpty(sFacility))
                    {

                        // [^]] matches any character except ]. lookingAt anchors the match at the
                        // start of the substring but not at its end.
                        Pattern p = Pattern.compile("\\(([^]]*)\\)");
                        String sFacilityCodes = "";
                        final String facilityCodesText = "facility_codes";
                        int iPos = sPermissionChecks.indexOf(facilityCodesText);
                        String sPermissionFacilitySubstring = sPermissionChecks.substring(iPos + facilityCodesText.length());

                        boolean bResult = p.matcher(sPermissionFacilitySubstring).lookingAt();
                        if (bResult)
                        {
                            // The list ends at the first ), whatever the regex matched.
                            iPos = sPermissionFacilitySubstring.indexOf("(");
                            int jPos = sPermissionFacilitySubstring.indexOf(")");
                            sFacilityCodes = sPermissionFacilitySubstring.substring(iPos + 1, jPos);
                        }

                        List<String> facilityCodes = new ArrayList<>();
                        for (String fc : sFacilityCodes.split(";"))
                        {
                            if (!TextUtils.isEmpty(fc))
                                facilityCodes.add(fc);
                        }

                        if (facilityCodes.size() > 0)
                        {
                            for (String s : facilityCodes)
                            {
                                String sTemp = s.toLowerCase().trim();
                                String sMatch = sFacility.toLowerCase().trim();

                                if (sTemp.equals(sMatch))
                                {
                                    return true; // facility code checks out
                                }
                            }
                            return false; // facility code did not check out
                        }
                    }
                }
            }
        }
        return true; // see above for condition of false being returned.
    }

    /**
     * Counts allowed scans per user and poly table, and also per poly id when validateForPolyID is
     * set. With a row present, a count equal to the maximum first tries the daily reset; a count
     * below the maximum is incremented and saved and the scan passes, and any other count denies.
     * With no row, one is inserted with count 1 and the scan passes, even when the maximum is 0.
     * Any exception is logged and leaves the result true.
     */
    public boolean checkUserAccessCount(int user_id, int max_access_count, int poly_table_id, int poly_id, boolean validateForPolyID)
    {

        String query;

        query = "SELECT * FROM user_access_count WHERE user_id = " + user_id + " AND  poly_table = " + poly_table_id;
        boolean bRet = true;

        if (validateForPolyID)
        {
            query = query + " AND poly_id = " + poly_id;

        }
        Cursor cursor = coreDatabase.GetDataRowsBySQL(query);

        try
        {
            //get UTC time for last timestamp
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.US);
            // The same UTC, Locale.US format writes last_timestamp here and parses it in
            // checkAndResetUserAccessCount, so both sides must keep this pattern. Locale.US fixes
            // the AM and PM markers.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentUTCTime = sdf.format(new Date());

            if (cursor != null && !cursor.isAfterLast() && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                String lastsyncTime = null;

                int iIndex = cursor.getColumnIndex("last_timestamp");
                if (iIndex != -1)
                {
                    lastsyncTime = cursor.getString(iIndex);
                }

                // If the column is missing the count stays -1, and the increment below stores 0.
                int count = -1;

                iIndex = cursor.getColumnIndex("count");
                if (iIndex != -1)
                {
                    count = cursor.getInt(iIndex);

                }

                // The reset is tried only when the count equals the maximum exactly. Example: a
                // maximum of 3 with 2 stored gives 3 stored and a pass; the next scan finds 3, may
                // reset to 0, and is otherwise denied. A count above the maximum, as after the
                // maximum is lowered, is never reset and keeps denying.
                if (count == max_access_count)
                {
                    count = checkAndResetUserAccessCount(sdf, count, lastsyncTime, user_id);
                }
                //create content values for the update

                ContentValues values = new ContentValues();

                if (count < max_access_count)
                {
                    count++;

                    values.put("count", count);
                    values.put("last_timestamp", currentUTCTime);
                    values.put("updated_at", currentUTCTime);

                    // The update filter mirrors the select filter, so it touches the same row or
                    // rows that were counted.
                    String whr = "user_id=? AND poly_table=?";
                    String[] args = new String[]{String.valueOf(user_id), String.valueOf(poly_table_id)};
                    if (validateForPolyID)
                    {
                        whr = whr + " AND poly_id=?";
                        args = new String[]{String.valueOf(user_id), String.valueOf(poly_table_id), String.valueOf(poly_id)};
                    }

                    if (coreDatabase.update("user_access_count", values, whr, args) > 0)
                    {
                        Log.d("UserAccessCountUpdated: ", "UserID :" + user_id + " , " + "PolyTableID : " + poly_table_id + " , PolyID : " + poly_id);
                    }
                } else
                {
                    bRet = false;
                }


            } else
            {

                ContentValues values = new ContentValues();

                // A new row starts at 1, because this scan is the first one counted.
                values.put("user_id", user_id + "");
                values.put("poly_table", poly_table_id);
                values.put("poly_id", poly_id);
                values.put("count", 1);
                values.put("last_timestamp", currentUTCTime);
                values.put("updated_at", currentUTCTime);
                values.put("created_locally", 1 + "");

                if (coreDatabase.insert("user_access_count", null, values) > 0)
                {
                    Log.d("UserAccessCountUpdated: ", "UserID :" + user_id + " , " + "PolyTableID : " + poly_table_id + " , PolyID : " + poly_id);
                }


            }
        } catch (Exception e)
        {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("checkUserAccessCount", e.toString());

        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return bRet;
    }

    /**
     * Returns 0 after clearing the count once today's reset hour has passed and the last recorded
     * access came before it; otherwise it returns count unchanged. Nothing happens when the reset
     * is turned off or there is no timestamp. Example: with reset hour 6, a last access yesterday
     * at 22:00 and now at 07:00 local time, now is after today 06:00 and the last access before
     * it, so the row is cleared. At 05:00 the hour test returns first.
     */
    private int checkAndResetUserAccessCount(SimpleDateFormat sdf, int count, String lastsyncTime, int user_id)
    {
        //reset the count to 0 once the daily reset hour has passed since the last access

        if (XPressEntry.getInstance().allowUserAccessCountReset() && lastsyncTime != null)
        {
            try
            {

                Calendar currentCal = Calendar.getInstance();
                int currentHourOfDay = currentCal.get(Calendar.HOUR_OF_DAY);
                int userAccessCountReset = XPressEntry.getInstance().getUserAccessCountResetTime();

                if (currentHourOfDay < userAccessCountReset)
                { //condition to prevent from resetting count if current hour is less than selected hour
                    return count;
                }

                Date lastSyncUTCTime = sdf.parse(lastsyncTime);
                Calendar lastSync = Calendar.getInstance();
                lastSync.setTime(lastSyncUTCTime);

                // Today at the reset hour, in the device's default time zone.
                Calendar LUTC = Calendar.getInstance();
                LUTC.set(Calendar.HOUR_OF_DAY, XPressEntry.getInstance().getUserAccessCountResetTime());
                LUTC.set(Calendar.MINUTE, 0);
                LUTC.set(Calendar.SECOND, 0);
                LUTC.set(Calendar.MILLISECOND, 0);

                // Formatting the current time and parsing it back with the same UTC format gives
                // the same instant to the second, so the comparison below is between instants.
                String currentUTCTime = sdf.format(new Date());
                Date currentUTCDate = sdf.parse(currentUTCTime);

                Calendar currentSystemTime = Calendar.getInstance();
                currentSystemTime.setTime(currentUTCDate);

                if (currentSystemTime.after(LUTC) && lastSync.before(LUTC))
                {

                    ContentValues values = new ContentValues();

                    values.put("count", 0);
                    values.put("last_timestamp", currentUTCTime);
                    values.put("updated_at", currentUTCTime);

                    // The reset filters by user_id only, so it clears every access count row of
                    // this user, across all poly tables and ids.
                    String whr = "user_id=?";
                    String[] args = new String[]{String.valueOf(user_id)};


                    if (coreDatabase.update("user_access_count", values, whr, args) > 0)
                    {
                        // count becomes 0 only if the update changed a row; otherwise the caller
                        // sees the old count and denies.
                        count = 0;
                        Log.d("UserAccessCountReset: ", "UserID :" + user_id + " , " + "CurrentUTCTime : " + currentUTCTime);
                    }
                }

            } catch (Exception ex)
            {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                Log.e("checkAndSResetUserAccessCount", ex.toString());
            }

        }
        return count;
    }

    /**
     * Finds user from the Database based on the user ID.
     *
     * @param iUserID User for to find the matching Badge
     * @return Cursor with matching information.
     */
    public Cursor FindUserRowFromUserId(int iUserID)
    {
        // badges is LEFT JOINed, so a user with several badges yields one row per badge, and a
        // user with none yields one row with null badge columns. The cursor is returned open.
        final String query =
                "SELECT  users.id as user_id, users.start_date, users.end_date" +
                        ", badges.id as badge_id," +
                        " badges.badge_no, badges.invalid," +
                        " badges.badge_field_data_1," +
                        " picture, first_name, " +
                        "last_name, gender, badge_types.visitor," +
                        " badge_types.id as badge_type_id," +
                        " badges.expiration_date," +
                        " badges.activation_date," +
                        " users.employee_no,start_date,end_date," +
                        "users.created_locally, users.host_id as host_id," +
                        " last_form_field_response, badges.pin, badges.pin_exempt," +
                        " users.company_id " +
                        "FROM users " +
                        "LEFT JOIN badges on badges.user_id = users.id" +
                        " LEFT JOIN badge_types on badges.badge_type_id = badge_types.id " +
                        " WHERE (users.id is not null) AND (users.id=" + String.valueOf(iUserID) + ")";
        return coreDatabase.GetDataRowsBySQL(query);
    }

    /**
     * Finds user from the Database based on the user ID and Badge No.
     *
     * @param iUserID  User for to find the matching Badge
     * @param sBadgeNo Badge number the user must hold
     * @return Cursor with matching information.
     */
    public Cursor FindUserRowFromUserIdAndBadgeNo(int iUserID, String sBadgeNo)
    {
        // The badge number filter makes the match exact and case-sensitive, and it drops users
        // without a badge.
        final String query =
                "SELECT  users.id as user_id, users.start_date, users.end_date" +
                        ", badges.id as badge_id," +
                        " badges.badge_no, badges.invalid," +
                        " badges.badge_field_data_1," +
                        " picture, first_name, " +
                        "last_name, gender, badge_types.visitor," +
                        " badge_types.id as badge_type_id," +
                        " badges.expiration_date," +
                        " badges.activation_date," +
                        " users.employee_no,start_date,end_date," +
                        "users.created_locally, users.host_id as host_id," +
                        " last_form_field_response, badges.pin, badges.pin_exempt," +
                        " users.company_id " +
                        "FROM users " +
                        "LEFT JOIN badges on badges.user_id = users.id" +
                        " LEFT JOIN badge_types on badges.badge_type_id = badge_types.id " +
                        " WHERE (users.id is not null) AND (users.id=" + String.valueOf(iUserID) + ") " +
                        " AND badges.badge_no='" + escapeSqlLiteral(sBadgeNo) + "'";
        return coreDatabase.GetDataRowsBySQL(query);
    }

    /**
     * Finds a user based on a passed Badge Number.
     *
     * @param sBadgeNumber Badge number to search for userID.
     * @return Cursor with the user rows related to the passed Badge number.
     */
    public Cursor FindUserRowFromBadgeNumber(String sBadgeNumber)
    {
        // Starts from badges and lower-cases both sides, so the match ignores case; the users.id
        // is not null test drops badges with no matching user.
        final String query =
                "SELECT  users.id as user_id, users.start_date, users.end_date" +
                        ", badges.id as badge_id," +
                        " badges.badge_no, badges.invalid," +
                        " badges.badge_field_data_1," +
                        " picture, first_name, " +
                        "last_name, gender, badge_types.visitor," +
                        " badge_types.id as badge_type_id," +
                        " badges.expiration_date, " +
                        "badges.activation_date, " +
                        "users.employee_no,start_date,end_date," +
                        "users.created_locally, users.host_id as host_id," +
                        " last_form_field_response, badges.pin, badges.pin_exempt," +
                        " users.company_id " +
                        " FROM badges" +
                        " LEFT JOIN badge_types on badges.badge_type_id = badge_types.id " +
                        "LEFT JOIN users on badges.user_id = users.id  " +
                        "WHERE (users.id is not null) AND (LOWER(badges.badge_no) = LOWER('" + escapeSqlLiteral(sBadgeNumber) + "'))";

        return coreDatabase.GetDataRowsBySQL(query);
    }

    /**
     * Finds a user based on a badge number, as well as a facility code.
     *
     * @param sBadgeNumber  Badge number that should be found in the DB
     * @param sFacilityCode Any facility code that a user might be restricted to.
     * @return A cursor pointing to the user.
     */
    public Cursor FindUserRowFromBadgeNumberAndFacilityCode(String sBadgeNumber, String sFacilityCode)
    {
        // Badge number and facility code must both match, each compared without regard to case.
        final String query =
                "SELECT  users.id as user_id, users.start_date, users.end_date" +
                        ", badges.id as badge_id," +
                        " badges.badge_no, badges.invalid," +
                        " badges.badge_field_data_1," +
                        " picture, first_name, " +
                        "last_name, gender, badge_types.visitor," +
                        " badge_types.id as badge_type_id," +
                        " badges.expiration_date, " +
                        "badges.activation_date, " +
                        "users.employee_no,start_date,end_date," +
                        "users.created_locally, users.host_id as host_id," +
                        " last_form_field_response, badges.pin, badges.pin_exempt," +
                        " users.company_id " +
                        "FROM badges" +
                        " LEFT JOIN badge_types on badges.badge_type_id = badge_types.id " +
                        "LEFT JOIN users on badges.user_id = users.id  " +
                        "WHERE (users.id is not null) AND (LOWER(badges.badge_no) = LOWER('" + escapeSqlLiteral(sBadgeNumber) + "')) AND (LOWER(badges.facility_code) = LOWER('" + escapeSqlLiteral(sFacilityCode) + "'))";

        return coreDatabase.GetDataRowsBySQL(query);
    }

    /**
     * Finds a user based on the scanned barcode.
     *
     * @param sBarcode        Scanned Barcode value
     * @param sLabelBindingID ColumnName in the Database to be compared.
     * @return Found User information
     */
    public Cursor findUserRowByBarcodeField(String sBarcode, String sLabelBindingID)
    {
        // sLabelBindingID goes into the SQL as a column name exactly as given, so it must name a
        // column of users; only the barcode value is escaped.
        final String query =
                "SELECT  users.id as user_id, users.start_date, users.end_date" +
                        ", badges.id as badge_id," +
                        " badges.badge_no, badges.invalid," +
                        " badges.badge_field_data_1," +
                        " picture, first_name, " +
                        "last_name, gender, badge_types.visitor," +
                        " badge_types.id as badge_type_id," +
                        " badges.expiration_date, " +
                        "badges.activation_date, " +
                        "users.employee_no,start_date,end_date," +
                        "users.created_locally, users.host_id as host_id," +
                        " last_form_field_response, badges.pin, badges.pin_exempt," +
                        " users.company_id " +
                        "FROM badges" +
                        " LEFT JOIN badge_types on badges.badge_type_id = badge_types.id " +
                        "LEFT JOIN users on badges.user_id = users.id " +
                        "WHERE '" + escapeSqlLiteral(sBarcode) + "' = users." + sLabelBindingID + "";

        return coreDatabase.GetDataRowsBySQL(query);
    }

    /**
     * With login by group, the user needs membership in a group that allows reader login;
     * otherwise the user's role must be admin or allow login.
     */
    public Boolean UserCanLogin(int iUserID)
    {
        String sQuery;

        if (XPressEntry.getInstance().isLoginDoneByGroup())
        {
            sQuery = "SELECT COUNT(*) FROM users INNER JOIN groups_users on groups_users.user_id=users.id INNER JOIN groups on groups.id=groups_users.group_id WHERE allows_reader_login <> 0 and users.id = " + iUserID;
        } else
        {
            // A user with no role gets NULL role columns from the LEFT JOIN. NULL <> 0 is not true
            // in SQL, so such a user cannot log in.
            sQuery = "SELECT COUNT(*) FROM users LEFT JOIN roles ON users.role_id = roles.id WHERE ((roles.is_admin <> 0) OR (roles.can_login <> 0)) AND users.id = " + iUserID;
        }
        final int iCount = coreDatabase.ExecuteScalarQuery(sQuery);
        return (iCount > 0);
    }

    /**
     * Returns an empty string when the license counts as valid or cannot be judged, and a message
     * otherwise. The validLicense key takes precedence: when it is present, expirationDate is
     * never read. Any exception is logged and gives an empty string.
     */
    public static String checkLicenseValid(Bundle activationBundle)
    {
        try
        {
            if (activationBundle != null)
            {
                if (activationBundle.containsKey("validLicense"))
                {
                    boolean validLicense = activationBundle.getBoolean("validLicense");
                    if (!validLicense)
                    {
                        if (activationBundle.containsKey("invalidLicenseStatus"))
                        {
                            String status = activationBundle.getString("invalidLicenseStatus");
                            if (!TextUtils.isEmpty(status))
                                return status;
                        }

                        // An invalid license with no status text returns an empty string.
                        return "";
                    }
                } else if (activationBundle.containsKey("expirationDate"))
                {
                    DateTimeFormatter dtf3 = DateTimeFormat.forPattern("MM/dd/yyyy");

                    LocalDate date = new LocalDate();
                    String expirationDateStr = activationBundle.getString("expirationDate");
                    if (!TextUtils.isEmpty(expirationDateStr))
                    {
                        // An empty expirationDate leaves date as today, which compares equal and
                        // passes. The license counts as expired only from the day after the stored
                        // date: an expiration of today gives 0, and one of yesterday gives a
                        // negative result.
                        date = dtf3.parseLocalDate(expirationDateStr);
                    }

                    int result = date.compareTo(new LocalDate());
                    if (result < 0)
                    {
                        return "Users License Expired";
                    }
                }
            }
        } catch (Exception ex)
        {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("checkAndSResetUserAccessCount", ex.toString());
        }

        return "";
    }

    /**
     * Shared select list for vehicle lookups. The trailing space lets FROM follow directly, and
     * the aliases fix the column names of the returned cursor.
     */
    String sLookupVehicleFields = "vehicles.id AS vehicle_id, vehicles.vehicle_type_id AS vehicle_type_id," +
            " vehicles.license_plate AS vehicle_license_plate," +
            " vehicles.vehicle_id_number AS vehicle_id_number," +
            " vehicles.name AS vehicle_name," +
            " vehicles.tag_no AS vehicles_tag_no," +
            " vehicles.invalid AS vehicle_status," +
            " vehicles.company_name AS company_name, vehicle_types.name AS vehicle_type_name ";

    public Cursor findVehicleFromVehiclesTagNumber(String tagNo)
    {
        // Soft-deleted vehicles are excluded and the tag is matched without regard to case. A
        // soft-deleted or missing vehicle type leaves vehicle_type_name null instead of dropping
        // the vehicle.
        final String query = "SELECT " + sLookupVehicleFields +
                "FROM vehicles" +
                " LEFT JOIN vehicle_types ON vehicles.vehicle_type_id = vehicle_types.id AND vehicle_types.deleted_at IS NULL" +
                " WHERE (vehicles.deleted_at IS NULL) AND (LOWER(vehicles.tag_no) = LOWER('" + escapeSqlLiteral(tagNo) + "'))";

        return coreDatabase.GetDataRowsBySQL(query);
    }

    /**
     * Vehicle counterpart of UserHasGroupWithPermissionToReaderAtThisTime, going through
     * groups_vehicles. VerifyUserPermission uses it for door readers when a vehicle id is given.
     */
    private TimeZoneRet VehicleHasGroupWithPermissionToReaderAtThisTime(int iVehicleID, int iReaderID)
    {
        String sql = "SELECT timezones.name as tzname, * from groups_vehicles " +
                "INNER JOIN groups_readers " +
                "on groups_readers.group_id = groups_vehicles.group_id " +
                "LEFT JOIN timezone_intervals " +
                "on timezone_intervals.timezone_id = groups_readers.timezone_id " +
                "LEFT JOIN timezones " +
                "on timezone_intervals.timezone_id = timezones.id " +
                "LEFT JOIN timezone_dates " +
                "on timezones.id = timezone_dates.timezone_id " +
                "AND timezone_dates.deleted_at IS NULL " +
                "WHERE groups_vehicles.vehicle_id = " + iVehicleID + " and groups_readers.reader_id=" + iReaderID;
        Cursor cursor = coreDatabase.GetDataRowsBySQL(sql);

        return validateTimezone(cursor);
    }

    /**
     * True when a users_vehicle_types row pairs the user with the vehicle type.
     */
    public boolean userHasPermissionForVehicleType(int userId, int vehicleTypeId)
    {
        String query = "SELECT COUNT(*) from users_vehicle_types WHERE user_id = " + userId + " AND vehicle_type_id = " + vehicleTypeId;
        final int iCount = coreDatabase.ExecuteScalarQuery(query);
        return iCount > 0;
    }

    public Cursor FindHostFromUser(int hostId)
    {
        //find user details of host ID
        final String query =
                "SELECT users.id as user_id, first_name || ' ' || last_name as name" +
                        " from users " +
                        " WHERE users.id = " + hostId;

        // In SQLite, || yields NULL when either part is NULL, so name is NULL unless both the
        // first and the last name are set.
        return coreDatabase.GetDataRowsBySQL(query);
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value)
    {
        // Example: it's becomes it''s. A null value stays null, and Java string concatenation then
        // writes it into the query as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Result of validateTimezone: whether a row granted, plus the warning flag and message of the
     * granting row that stopped the walk. validateTimezone sets the fields directly, which the
     * outer class may do with the private members of its inner class.
     */
    private class TimeZoneRet
    {
        private boolean m_bRet;
        private boolean m_bWarning;
        private String m_sWarning;

        public TimeZoneRet(boolean bRet, boolean bWarning, String sWarning)
        {
            this.m_bRet = bRet;
            this.m_bWarning = bWarning;
            this.m_sWarning = sWarning;
        }

        public boolean bRet()
        {
            return this.m_bRet;
        }

        public boolean bWarning()
        {
            return this.m_bWarning;
        }

        public String sWarning()
        {
            return this.m_sWarning;
        }
    }
}
