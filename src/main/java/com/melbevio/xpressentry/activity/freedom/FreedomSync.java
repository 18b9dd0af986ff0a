/*
 * Records each freedom access attempt as one row of the freedom_queue table in the core database,
 * built as a literal SQL INSERT with single-quote escaping. The enum gives the numeric codes for
 * access outcomes. A per-instance counter tracks how many requests this object has handled.
 */
package com.melbevio.xpressentry.activity.freedom;

import android.util.Log;

import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

public class FreedomSync {
    private static final String TAG = "FreedomSync";

    private static final int INVALID_ID = -1;
    private int m_iQueueSize = 0;
    private CoreDatabase coreDatabase;

    public enum FREEDOM_ACCESS_RESULT {
        /**
         * Errors use negative codes. NOT_CHECKED is 2, kept apart from the DENIED and GRANTED
         * outcomes.
         */
        DENIED(0), GRANTED(1), NOT_CHECKED(2), CONNECTION_ERROR(-1),HANDHELD_ERROR(-2);
        public int value;
        FREEDOM_ACCESS_RESULT(int value){
            this.value = value;
        }
    }

    /**
     * strCopyBits goes into the statement unquoted and unescaped as the created_at value, so it
     * must already be a valid SQL value. status is stored in the status column.
     */
    public int EnqueueRequest(WiegandBadgeInput BadgeIn, String strCopyBits, String strPersonName, Mode modeFreedom, String status, FREEDOM_ACCESS_RESULT iResult,String response) {
        // A null badge is stored as "Unknown Card", with empty wiegand_data.
        String strBadge = BadgeIn == null ? "Unknown Card" : BadgeIn.getBadgeNo();
        coreDatabase = DatabaseSingleton.get().getCoreDB();

        String strDateTime = status;
        String COLUMNS = "(wiegand_data,badge_no,enter_exit,created_at,full_name,status, response) VALUES ('";
        // full_name is stored with one space appended after the name.
        String VALUES = COLUMNS + escapeSql(BadgeIn == null ? "" : BadgeIn.getHexString()) + "','" + escapeSql(strBadge) + "','" + modeFreedom.getValue() + "'," + strCopyBits + ", '" + escapeSql(strPersonName) + " ','" + escapeSql(strDateTime) + "'" + ",'" + escapeSql(response) + "')";

        long error = coreDatabase.ExecuteNonQuery("INSERT INTO freedom_queue " + VALUES);

        // A result below 1 is only logged, and the method carries on.
        if (error < 1) {
            Log.e(TAG, "SERIOUS Error Inserting into Freedom Queue");
        }

        // Counts calls, not stored rows, since it increments even after a failed insert.
        m_iQueueSize++; // Maybe pull from DB
        // Returns -1 on every path.
        return INVALID_ID;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien. A null stays null, and concatenation then writes
        // it as the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

}
