/*
 * Parses timestamp strings into java.util.Date and Joda DateTime values. from uses one fixed
 * pattern in either UTC or the device zone. getDateTime picks one of three shared UTC formatters
 * from the string's shape. Both catch parse failures, log them and return null instead of
 * throwing.
 */
package com.melbevio.xpressentry.util;

import android.util.Log;

import com.melbevio.xpressentry.classes.CrashReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
  /**
   * Joda formatters are immutable and thread-safe, so these statics can be shared. withZone(UTC)
   * reads input without an offset as UTC and yields UTC DateTimes.
   */
  public static DateTimeFormatter formatterStandard = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
  public static DateTimeFormatter formatterDate = DateTimeFormat.forPattern("dd-MM-yyyy").withZone(DateTimeZone.UTC);
  public static DateTimeFormatter formatterLegacy = DateTimeFormat.forPattern("M/d/yyyy h:mm:ss a").withZone(DateTimeZone.UTC);

  public static Date from(String value, boolean local) {
    // A new SimpleDateFormat is built on each call because instances are not thread-safe.
    SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    format.setTimeZone(local ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(value);
    } catch (Exception e) {
      Log.e("Timestamp parse failed", e.getMessage());
      return null;
    }
  }

  public static DateTime getDateTime(String timestamp, boolean withTime) {
    org.joda.time.format.DateTimeFormatter formatterToUse;
    DateTime dateTimeParsed = null;
    try {
      if (timestamp != null && !timestamp.isEmpty()) {
        // Any slash selects the legacy M/d/yyyy h:mm:ss a form. Otherwise, a first dash-separated
        // field of two characters selects dd-MM-yyyy, and one of four selects yyyy-MM-dd HH:mm:ss.
        if (timestamp.contains("/")) {
          formatterToUse = formatterLegacy;
        } else if (timestamp.contains("-")) {
          String[] split = timestamp.split("-");
          if(split.length > 0 && split[0].length() == 2) {
            formatterToUse = formatterDate;
          }else if(split.length > 0 && split[0].length() == 4) {
            formatterToUse = formatterStandard;
          }else {
            formatterToUse = null;
          }
        } else {
          formatterToUse = null;
        }
        // An unmatched shape leaves the formatter null, so this call throws; the catch writes a
        // crash report and null is returned, as it is for null or empty input.
        dateTimeParsed = formatterToUse.parseDateTime(timestamp);
        if(!withTime){
          // Truncates to midnight in UTC, the zone the formatter gave the result.
          return dateTimeParsed.withTimeAtStartOfDay();
        }
      }
    } catch (Exception e) {
      CrashReport.writeToFile(CrashReport.getStackTrace(e));
      Log.e("Error", "Error in getDateTime: "+e.getMessage());
    }
    return dateTimeParsed;
  }
}
