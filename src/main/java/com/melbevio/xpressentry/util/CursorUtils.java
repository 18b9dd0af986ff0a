package com.melbevio.xpressentry.util;

import android.database.Cursor;

public class CursorUtils {

  /**
   * Gets the value of column str, or defaultVal if the column is not found
   */
  public static int getIntOrDefault(Cursor cur, String str, int defaultVal) {
    // getColumnIndex returns -1 for an unknown column. A present column holding null is not
    // replaced by the default.
    int c = cur.getColumnIndex(str);
    if (c >= 0) {
      return cur.getInt(c);
    }
    return defaultVal;
  }

  public static String getStringOrDefault(Cursor cur, String str, String defaultVal) {
    int c = cur.getColumnIndex(str);
    if (c >= 0) {
      return cur.getString(c);
    }
    return defaultVal;
  }
}
