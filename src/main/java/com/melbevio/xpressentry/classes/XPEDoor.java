/*
 * Loads one door's name and the ids and names of its two zones from the core database in the
 * constructor. Each value starts as XPressEntry.INVALID_ID or an empty string and is overwritten
 * only from a single matching row. So an iCurrentDoorID still equal to INVALID_ID tells the caller
 * that no door was loaded.
 */
package com.melbevio.xpressentry.classes;

import android.database.Cursor;

import com.melbevio.xpressentry.db.DatabaseSingleton;

public class XPEDoor {
    public int iCurrentDoorID;
    public int iZoneID1;
    public int iZoneID2;
    public String iZoneName1;
    public String iZoneName2;
    public String sName;

    public XPEDoor(int iDoorID){
        String sSQL;
        Cursor dataRows = null;


        this.iCurrentDoorID = XPressEntry.INVALID_ID;
        this.iZoneID1 = XPressEntry.INVALID_ID;
        this.iZoneID2 = XPressEntry.INVALID_ID;
        this.iZoneName1 = "";
        this.iZoneName2 = "";
        this.sName = "";
        if(iDoorID!= XPressEntry.INVALID_ID) {
            // LEFT JOINs keep the door row when a zone id matches no zone, leaving those columns
            // null, so the isNull checks below keep the defaults.
            sSQL = "SELECT doors.name, z1.id as z1id, z1.name as z1name, z2.id as z2id, z2.name as z2name FROM doors" +
                " LEFT JOIN zones z1 ON z1.id = doors.zone_1_id" +
                " LEFT JOIN zones z2 ON z2.id = doors.zone_2_id" +
                " WHERE (doors.id = " + iDoorID + ") LIMIT 1";
            dataRows = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(sSQL);
            try {
                if (dataRows != null) {
                    // LIMIT 1 caps the result, so a count of 1 means the door exists;
                    // iCurrentDoorID is set only on this path.
                    if (dataRows.getCount() == 1) {
                        dataRows.moveToFirst();
                        this.iCurrentDoorID = iDoorID;
                        if (!dataRows.isNull(dataRows.getColumnIndex("z1id"))) {
                            this.iZoneID1 = dataRows.getInt(dataRows.getColumnIndex("z1id"));
                        }
                        if (!dataRows.isNull(dataRows.getColumnIndex("z2id"))) {
                            this.iZoneID2 = dataRows.getInt(dataRows.getColumnIndex("z2id"));
                        }
                        if (!dataRows.isNull(dataRows.getColumnIndex("z1name"))) {
                            this.iZoneName1 = dataRows.getString(dataRows.getColumnIndex("z1name"));
                        }
                        if (!dataRows.isNull(dataRows.getColumnIndex("z2name"))) {
                            this.iZoneName2 = dataRows.getString(dataRows.getColumnIndex("z2name"));
                        }
                        this.sName = dataRows.getString(dataRows.getColumnIndex("name"));
                    }
                }
            } catch (Exception x) {
                // A failure logs the stack trace and resets the ids and name so the door reads as
                // not loaded.
                CrashReport.writeToFile(CrashReport.getStackTrace(x));
                this.iCurrentDoorID = XPressEntry.INVALID_ID;
                this.iZoneID1 = XPressEntry.INVALID_ID;
                this.iZoneID2 = XPressEntry.INVALID_ID;
                this.sName = "";
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (dataRows != null) {
                    dataRows.close();
                }
            }
        }

    }
}
