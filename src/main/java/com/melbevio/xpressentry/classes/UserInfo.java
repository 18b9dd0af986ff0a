/*
 * Holds one person's record: identity, badge, picture path, mustering and vehicle flags, last zone
 * and reader, and two timestamps. An instance is built empty, from a database Cursor row, or from
 * a Parcel, and writeToParcel sends it on between Android components. Timestamps arrive as
 * "yyyy-MM-dd HH:mm:ss" text and are kept as Calendar objects. The two text-to-Calendar setters
 * take a flag that picks the zone used for parsing, and the two *String getters render the values
 * in the device zone. Only some of the fields travel through a Parcel, in a fixed order that the
 * Parcel constructor and writeToParcel share.
 */
package com.melbevio.xpressentry.classes;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.melbevio.xpressentry.util.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UserInfo implements Parcelable {
    
    /**
     * -1 marks a record with no user id; iZoneID and iHostID use -1 the same way.
     */
    private int iID = -1;
    private boolean bIsMustered=false;
    private String sName="";
    private String sFirstName="";
    private String sLastName="";
    private String sImagePath="";
    private String sBadgeNo="";
    private String sFacilityCode="";
    private String sGender = "";
    private String sEmployeeNo = "";
    /**
     * Stays null until a timestamp setter runs; after any such call it is non-null, even when
     * parsing failed.
     */
    private Calendar timestamp=null;
    private int iZoneID = -1;
    private String lastZone = "";
    private String lastSeenReader = "";
    private Calendar lastSeenTimestamp = null;
    private int iHostID =-1;
    private boolean bIsVehicle = false;
    private boolean bCreatedLocally;
    public String timestamp_history_log = "";
    private int multiUserCount;
    public Mode mode = Mode.MODE_NOTSET;
    public String messageContent;
    public String messageLanguage;
    public boolean bDoorChange;
    public boolean search;
    public boolean bPanicAlert;
    private String time;
    private String eventMessage;
    public int companyID;

    public String customListDisplay = "";

    public String getEventMessage(){
        return eventMessage;
    }
    public void setEventMessage(String eventMessage){
        this.eventMessage=eventMessage;
    }
    public int getMultiUserCount() {
        return multiUserCount;
    }

    public void setMultiUserCount(int userCount) {
        this.multiUserCount = userCount;
    }

    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time=time;
    }
    public int getHostId (){
        return iHostID;
    }
    public void setHostId(int iHostID){
        this.iHostID=iHostID;
    }
    public boolean getIsVehicle(){
        return bIsVehicle;
    }
    public void setIsVehicle(boolean bIsVehicle){
        this.bIsVehicle=bIsVehicle;
    }
    public int getZoneId(){
        return iZoneID;
    }
    public void setZoneId(int iZoneID){
        this.iZoneID=iZoneID;
    }

    public boolean getIsMustered() {
        return bIsMustered;
    }
    public void setIsMustered(boolean bIsMustered) {
        this.bIsMustered=bIsMustered;
    }

    public UserInfo() { }
    /**
     * Reads the row the cursor is currently on. The custom_display and zone_id columns are read
     * only when the row has them, since getColumnIndex returns -1 for a missing column; all other
     * columns are looked up directly.
     */
    public UserInfo(Cursor cursor)
    {
        setiID(cursor.getInt(cursor.getColumnIndex("user_id")));
        setsName(cursor.getString(cursor.getColumnIndex("name")));
        setsFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        setsLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        setsEmployeeNo(cursor.getString(cursor.getColumnIndex("employee_no")));
        setsImagePath(cursor.getString(cursor.getColumnIndex("picture")));
        
        // A NULL badge_no leaves the field at its empty-string default instead of storing null.
        if(!cursor.isNull(cursor.getColumnIndex("badge_no"))){
            setsBadgeNo(cursor.getString(cursor.getColumnIndex("badge_no")));
        }
        // A NULL host_id is mapped to -1 explicitly, matching the field default.
        if(!cursor.isNull(cursor.getColumnIndex("host_id")))
            setHostId(cursor.getInt(cursor.getColumnIndex("host_id")));
        else
            setHostId(-1);

        if(cursor.getColumnIndex("custom_display") >= 0)
            setCustomListDisplay(cursor.getString(cursor.getColumnIndex("custom_display")));

        if(cursor.getColumnIndex("zone_id") >= 0)
            setZoneId(cursor.getInt(cursor.getColumnIndex("zone_id")));

        setLastZone(cursor.getString(cursor.getColumnIndex("zone_name")));
        // Passing false makes the stored text parse as UTC, so a stored 14:30:00 becomes 16:30
        // local on a device two hours ahead of UTC.
        setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")), false);
        // Any non-zero integer counts as created locally.
        setbCreatedLocally(cursor.getInt(cursor.getColumnIndex("created_locally")) != 0);
        setLastSeenReader(cursor.getString(cursor.getColumnIndex("last_seen_reader_name")));
        setLastSeenTimestamp(cursor.getString(cursor.getColumnIndex("last_seen_timestamp")), false);


        // A NULL status keeps bIsMustered false; otherwise any non-zero value means mustered.
        if(!cursor.isNull(cursor.getColumnIndex("status"))) {
            setIsMustered(cursor.getInt(cursor.getColumnIndex("status")) != 0);
        }

        setGender(CursorUtils.getStringOrDefault(cursor, "gender", ""));
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. Fields outside that list, such as zone and host ids, the
     * mustered and vehicle flags, mode and message language, come back at their declared defaults.
     */
    protected UserInfo(Parcel in) {
        iID = in.readInt();
        sName = in.readString();
        sFirstName = in.readString();
        sLastName = in.readString();
        sImagePath = in.readString();
        sBadgeNo = in.readString();
        bCreatedLocally = in.readByte() != 0;
        // Passing true parses in the device zone, matching toParcelString, so the instant survives
        // the round trip. The empty string written for a null timestamp fails to parse and leaves
        // the current time instead.
        setTimestamp(in.readString(), true);
        lastZone = in.readString();
        sFacilityCode = in.readString();
        lastSeenReader = in.readString();
        setLastSeenTimestamp(in.readString(), true);
        messageContent=in.readString();
        timestamp_history_log=in.readString();
        time=in.readString();
        sGender = in.readString();
        sEmployeeNo = in.readString();
        companyID = in.readInt();
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel through the protected constructor.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public String getUserName() {return sName; }

    public String getImagePath() {
        return sImagePath;
    }

    public String getLastZone() {
        return lastZone;
    }

    public int getiID() {
        return iID;
    }
    public void setiID(int iID) {
        this.iID = iID;
    }
    public String getsName() {
        return sName;
    }
    public void setsName(String sName) {
        this.sName = sName;
    }
    public String getsFirstName() {
        return sFirstName;
    }
    public void setsFirstName(String sFirstName) { this.sFirstName=sFirstName; }
    public String getsLastName() {
        return sLastName;
    }
    public void setsLastName(String sLastName){
        this.sLastName=sLastName;
    }

    public String getEmployeeNo() {
        return sEmployeeNo;
    }

    public void setsEmployeeNo(String sEmployeeNo) { this.sEmployeeNo = sEmployeeNo; }

    public String getsImagePath() {
        return sImagePath;
    }
    public void setsImagePath(String sImagePath) {
        this.sImagePath = sImagePath;
    }
    public String getsBadgeNo() {
        return sBadgeNo;
    }
    public void setsBadgeNo(String sBadgeNo) { this.sBadgeNo = sBadgeNo; }
    public String getsFacilityCode() { return sFacilityCode; }
    public void setsFacilityCode(String sFacilityCode) { this.sFacilityCode = sFacilityCode; }

    public boolean isbCreatedLocally() { return bCreatedLocally; }
    public void setbCreatedLocally(boolean bCreatedLocally) { this.bCreatedLocally = bCreatedLocally; }

    public Calendar getTimestamp() { return timestamp; }
    /**
     * Renders in the device zone with a 12-hour clock and AM/PM marker, so 16:30 local prints as
     * 04:30:00 PM. Returns an empty string when no timestamp was ever set.
     */
    public String getTimestampString() {
        if (timestamp == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String dateString =sdf.format(timestamp.getTime());
        Log.i("Time Local",dateString);

        return dateString;
    }

    /**
     * Parses ts with the pattern yyyy-MM-dd HH:mm:ss. A false flag reads the text as UTC time; a
     * true flag reads it in the device default zone.
     */
    public void setTimestamp(String ts, boolean UTC) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (UTC) sdf.setTimeZone(TimeZone.getDefault());
        else sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // The Calendar is created before parsing, so a null or malformed ts leaves timestamp
            // holding the current time, and the exception is only logged.
            timestamp = Calendar.getInstance();
            Date tdate = sdf.parse(ts);
            timestamp.setTime(tdate);
        } catch (Exception ex) {
            Log.e("Timestamp parse failed", ex.getMessage());
        }
    }

    /**
     * Follows the same parsing rules as setTimestamp for lastSeenTimestamp, including falling back
     * to the current time when parsing fails.
     */
    public void setLastSeenTimestamp(String ts, boolean UTC) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (UTC) sdf.setTimeZone(TimeZone.getDefault());
        else sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            lastSeenTimestamp = Calendar.getInstance();
            Date tdate = sdf.parse(ts);
            lastSeenTimestamp.setTime(tdate);
        } catch (Exception ex) {
            Log.e("Timestamp parse failed", ex.getMessage());
        }
    }

    public Calendar getLastSeenTimestamp() { return lastSeenTimestamp; }

    /**
     * Same format and empty-string rule as getTimestampString, applied to the last-seen time.
     */
    public String getLastSeenTimestampString() {
        if (lastSeenTimestamp == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String dateString =sdf.format(lastSeenTimestamp.getTime());
        Log.i("Time Local",dateString);

        return dateString;
    }
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
    public String getTimestamp_history_log() {
        return timestamp_history_log;
    }

    public void setTimestamp_history_log(String timestamp_history_log) {
        this.timestamp_history_log = timestamp_history_log;
    }
    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getMessageLanguage() {
        return messageLanguage;
    }

    public void setMessageLanguage(String messageLanguage) {
        this.messageLanguage = messageLanguage;
    }
    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public void setLastZone(String lastZone) {
        this.lastZone = lastZone;
    }

    public String getLastSeenReader() { return lastSeenReader; }

    public void setLastSeenReader(String lastSeenReader) { this.lastSeenReader = lastSeenReader; }

    /**
     * True only when customListDisplay is neither null nor empty.
     */
    public boolean hasCustomListDisplay() { return !TextUtils.isEmpty(customListDisplay); }

    public void setCustomListDisplay(String customListDisplay) { this.customListDisplay = customListDisplay; }

    public String getCustomListDisplay() { return customListDisplay; }

    public String getGender() { return sGender; }

    public void setGender(String Gender) { this.sGender = Gender; }

    public int getCompanyID() { return companyID; }

    public void setCompanyID(int companyID) { this.companyID = companyID; }

    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    // Formats a timestamp with the pattern and time zone the Parcel constructor parses back
    private static String toParcelString(Calendar calendar) {
        if (calendar == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * Writes the parceled fields in the order the Parcel constructor reads them; both timestamps
     * go out as device-zone text through toParcelString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iID);
        dest.writeString(sName);
        dest.writeString(sFirstName);
        dest.writeString(sLastName);
        dest.writeString(sImagePath);
        dest.writeString(sBadgeNo);
        // The boolean goes out as a single byte, 1 or 0, and the reader treats any non-zero byte
        // as true.
        dest.writeByte((byte) (bCreatedLocally ? 1 : 0));
        dest.writeString(toParcelString(timestamp));
        dest.writeString(lastZone);
        dest.writeString(sFacilityCode);
        dest.writeString(lastSeenReader);
        dest.writeString(toParcelString(lastSeenTimestamp));
        dest.writeString(messageContent);
        dest.writeString(timestamp_history_log);
        dest.writeString(time);
        dest.writeString(sGender);
        dest.writeString(sEmployeeNo);
        dest.writeInt(companyID);
    }
}
