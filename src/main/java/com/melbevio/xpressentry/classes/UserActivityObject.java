/*
 * Collects everything known about one badge scan as it moves through processing, and turns the
 * outcome into the status text shown to the operator. A constructor fills every field with an
 * empty or invalid default, optionally copying the badge number and raw scan from a Wiegand input.
 * setCursorUser then loads the user's details from a database row. Callers set the allow flag,
 * direction and reason text before getValidStatus runs, because it reads them to pick one of four
 * outcomes and fills that outcome's text from SharedPreferences or localized resources.
 */
package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.util.CursorUtils;

import java.io.Serializable;

/**
 * One scan or access attempt: the badge, user, host, door and zone, optional vehicle, and the
 * allow or deny result used to build the displayed status. Serializable, except for the transient
 * badge input and view.
 */
public class UserActivityObject implements Serializable{

    private Mode mode;
    private String badgeNo;
    private String rawScan;
    private String firstName;
    private String lastName;
    private String employeeNo;
    private String imageLocation;
    private String messageContent;
    /**
     * Direction used by getValidStatus, where only MODE_EXIT yields the exit-granted text; it is
     * separate from mode, which the constructors take, and starts as MODE_NOTSET.
     */
    private Mode iMode;
    private String requestName;
    private String zoneCurrentName;
    private int userID;
    private int hostID;
    private int badgeID;
    private int companyID;
    private String hostName;
    /**
     * Transient, like view, so after deserialization both are null while badgeNo and rawScan,
     * which were copied out of this input, survive.
     */
    private transient WiegandBadgeInput WBI;
    private boolean searched;
    private boolean bFormFieldRequired;
    /**
     * Set only by setCursorUser from the created_locally column; when true the row's ids are
     * ignored and reset to invalid.
     */
    private boolean createdLocally = false;
    private boolean bNoSound;
    private boolean bAllow;
    private boolean bHasWarning;
    private String sLastFormFieldResponse ;
    private String sWarningMessage;
    private String activityResult;
    private String activityResultText;
    private String invalidReasonText;
    private  int zoneEnteringID;
    private boolean bCheckingFingerprints;
    private String zoneEnteringName;
    private int zoneID;
    private String pin;
    private boolean pin_exempt;
    private String zoneName;
    private int doorID;
    private int readerID;
    private String doorName;
    private boolean isDoorTag;
    private String message1;
    private String message2;
    private String timeStamp;
    private String watchListText;
    private String watchListName;
    private String userEndDate;
    private String userStartDate;
    /**
     * Default of 5000 is set in both constructors; no shown code here reads it beyond the getter.
     */
    private int resultDisplayTime;
    private boolean bVehicle;
    private int vehicleID;
    private int vehicleTypeId;
    private String vehicleLicensePlate;
    private String vehicleIdNumber;
    private String vehicleName;
    private String vehicleTypeName;
    private String vehicleCompanyName;
    /**
     * Picture bytes, null until setImageByteArray runs; unlike view this array is serialized with
     * the object.
     */
    private byte[] baImage;
    private transient View view;
    private String sGender;

    /**
     * Gives every field a default so getters return empty strings or invalid ids rather than null:
     * a result of DENY with bAllow false, XPressEntry.INVALID_ID for user, host, badge, company,
     * zone, door and reader ids, and -1 for the vehicle ids. The mode argument is stored last,
     * replacing the MODE_NOTSET default.
     */
    public UserActivityObject(Mode mode) {
        this.mode = Mode.MODE_NOTSET;
        this.badgeNo = "";
        this.rawScan = "";
        this.firstName = "";
        this.lastName = "";
        this.employeeNo = "";
        this.imageLocation = "";
        this.messageContent = "";
        this.iMode = Mode.MODE_NOTSET;
        this.requestName = "";
        this.zoneCurrentName = "";
        this.userID = XPressEntry.INVALID_ID;
        this.hostID = XPressEntry.INVALID_ID;
        this.badgeID = XPressEntry.INVALID_ID;
        this.companyID = XPressEntry.INVALID_ID;
        this.hostName = "";
        this.searched = false;
        this.bFormFieldRequired = false;
        this.createdLocally = false;
        this.bNoSound = false;
        this.bAllow = false;
        this.bHasWarning = false;
        this.sLastFormFieldResponse = "";
        this.sWarningMessage = "";
        this.activityResult = "DENY";
        this.activityResultText = "";
        this.invalidReasonText = "";
        this.zoneEnteringID = XPressEntry.INVALID_ID;
        this.bCheckingFingerprints = false;
        this.zoneEnteringName = "";
        this.zoneID = XPressEntry.INVALID_ID;
        this.pin = "";
        this.pin_exempt = false;
        this.zoneName = "";
        this.doorID = XPressEntry.INVALID_ID;
        this.readerID = XPressEntry.INVALID_ID;
        this.doorName = "";
        this.isDoorTag = false;
        this.message1 = "";
        this.message2 = "";
        this.timeStamp = "";
        this.watchListText = "";
        this.watchListName = "";
        this.userEndDate = "";
        this.userStartDate = "";
        this.resultDisplayTime = 5000;
        this.bVehicle = false;
        this.vehicleID = -1;
        this.vehicleTypeId = -1;
        this.vehicleLicensePlate = "";
        this.vehicleIdNumber = "";
        this.vehicleName = "";
        this.vehicleTypeName = "";
        this.vehicleCompanyName = "";
        this.baImage = null;
        this.view = null;
        this.sGender = "";
        this.mode = mode;
    }

    /**
     * Applies the same defaults as the single-argument constructor, then takes badgeNo and rawScan
     * from the Wiegand input; if wBI is null, both stay empty.
     */
    public UserActivityObject(Mode mode, WiegandBadgeInput wBI) {
        this.mode = Mode.MODE_NOTSET;
        this.badgeNo = "";
        this.rawScan = "";
        this.firstName = "";
        this.lastName = "";
        this.employeeNo = "";
        this.imageLocation = "";
        this.messageContent = "";
        this.iMode = Mode.MODE_NOTSET;
        this.requestName = "";
        this.zoneCurrentName = "";
        this.userID = XPressEntry.INVALID_ID;
        this.hostID = XPressEntry.INVALID_ID;
        this.badgeID = XPressEntry.INVALID_ID;
        this.companyID = XPressEntry.INVALID_ID;
        this.hostName = "";
        this.searched = false;
        this.bFormFieldRequired = false;
        this.createdLocally = false;
        this.bNoSound = false;
        this.bAllow = false;
        this.bHasWarning = false;
        this.sLastFormFieldResponse = "";
        this.sWarningMessage = "";
        this.activityResult = "DENY";
        this.activityResultText = "";
        this.invalidReasonText = "";
        this.zoneEnteringID = XPressEntry.INVALID_ID;
        this.bCheckingFingerprints = false;
        this.zoneEnteringName = "";
        this.zoneID = XPressEntry.INVALID_ID;
        this.pin = "";
        this.pin_exempt = false;
        this.zoneName = "";
        this.doorID = XPressEntry.INVALID_ID;
        this.readerID = XPressEntry.INVALID_ID;
        this.doorName = "";
        this.isDoorTag = false;
        this.message1 = "";
        this.message2 = "";
        this.timeStamp = "";
        this.watchListText = "";
        this.watchListName = "";
        this.userEndDate = "";
        this.userStartDate = "";
        this.resultDisplayTime = 5000;
        this.bVehicle = false;
        this.vehicleID = -1;
        this.vehicleTypeId = -1;
        this.vehicleLicensePlate = "";
        this.vehicleIdNumber = "";
        this.vehicleName = "";
        this.vehicleTypeName = "";
        this.vehicleCompanyName = "";
        this.baImage = null;
        this.view = null;
        this.sGender = "";
        this.mode = mode;
        setWBI(wBI);
    }

    public View getView() {
        return this.view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * A null argument is ignored, so any earlier input, badge number and raw scan stay in place;
     * otherwise the badge number and raw input are copied out at once, and later changes to the
     * input object do not reach badgeNo or rawScan.
     */
    public void setWBI(WiegandBadgeInput WBI) {
        if (WBI != null) {
            this.WBI = WBI;
            this.badgeNo = this.WBI.getBadgeNo();
            this.rawScan = this.WBI.getRawInput();
        }
    }

    public void setZoneEnteringID(int gZoneEnteringID) {
        zoneEnteringID = gZoneEnteringID;
    }

    public int getZoneEnteringID() {
        return zoneEnteringID;
    }

    public void setDoorID(int gDoorID) {
        doorID = gDoorID;
    }

    public int getDoorID() {
        return doorID;
    }

    public void setReaderID(int gReaderID) {
        readerID = gReaderID;
    }

    public int getReaderID() {
        return readerID;
    }

    public void setRequestName(String gName) {
        this.requestName = gName;
    }

    public String getRequestName() {
        return this.requestName;
    }

    public void setMessageContent(String gMessageContent) {
        this.messageContent = gMessageContent;
    }

    public String getMessageContent() {
        return this.messageContent;
    }

    public void setiMode(Mode gMode) {
        this.iMode = gMode;
    }

    public Mode getiMode() {
        return this.iMode;
    }

    public String getUserStartDate() {
        return userStartDate;
    }

    public String getUserEndDate() {
        return userEndDate;
    }

    public String getBadgeNo() {
        return this.badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
    }

    public String getRawScan() {
        return rawScan;
    }

    public void setActivityResultText(String aLog) {
        this.activityResultText = aLog;
    }

    public String getInvalidReasonText() { return this.invalidReasonText; }

    /**
     * Translates the exact English reasons in the cases below into localized resource strings, so
     * "Badge Expired" is stored as R.string.badge_expired in the device language. Matching is
     * case-sensitive, and any other text is stored unchanged. context is used only when a case
     * matches, and a null reason throws NullPointerException because switch on a String
     * dereferences it. getValidStatus later puts the stored text into the denied message.
     */
    public void setInvalidReasonText(String reason, Context context) {
        switch (reason) {
            case "ACCESS DENIED TO READER":
                reason = context.getString(R.string.access_denied_to_reader);
                break;
            case "ACCESS DENIED TO ZONE":
                reason = context.getString(R.string.access_denied_to_zone);
                break;
            case "NO VEHICLE PERMISSION":
                reason = context.getString(R.string.no_vehicle_permission);
                break;
            case "Badge Not Activated":
                reason = context.getString(R.string.badge_not_activated);
                break;
            case "NOT AT THIS TIME":
                reason = context.getString(R.string.not_at_this_time);
                break;
            case "Badge Expired":
                reason = context.getString(R.string.badge_expired);
                break;
        }
        this.invalidReasonText = reason;
    }

    public String getActivityResultText() { return this.activityResultText; }

    public void setHasWarning(boolean gHasWarning) {
        bHasWarning = gHasWarning;
    }

    public boolean hasWarning() {
        return bHasWarning;
    }

    public void setBAllow(boolean gbAllow) {
        this.bAllow = gbAllow;
    }

    public boolean isAllowed() {
        return bAllow;
    }

    public boolean checkingFingerprints() {
        return this.bCheckingFingerprints;
    }

    public void setCheckingFingerprints(boolean gbCheckingFingerprints) {
        this.bCheckingFingerprints = gbCheckingFingerprints;
    }

    /**
     * Returns the first character of firstName, so "Alice" gives "A", and returns an empty string
     * when the first name is empty.
     */
    public String getFirstInitial() {
        String firstInitial = "";
        if (firstName.length() == 0) {
            return firstInitial;
        }
        firstInitial = firstName.substring(0, 1);
        return firstInitial;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    /**
     * Formats the name as "Last, First", so Jane Smith gives "Smith, Jane". An empty string is
     * returned only when both parts are empty; with only a first name the result keeps the
     * separator, as ", Jane".
     */
    public String getFullName(){
        String fullname = "";
        if(getFirstName().isEmpty() && getLastName().isEmpty())
                return "";

        fullname = getLastName() + ", " + getFirstName();
        return fullname;
    }

    /**
     * Formats the name as "First Last", so Jane Smith gives "Jane Smith". With only a last name
     * the result starts with a space, " Smith", and when both parts are empty it is an empty
     * string.
     */
    public String getFirstNameFirst(){
        String fullname = "";
        if(getFirstName().isEmpty() && getLastName().isEmpty())
            return "";

        fullname = getFirstName() + " "+ getLastName();
        return fullname;
    }

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public void setImageByteArray(byte[] gImageByteArray){
        this.baImage = gImageByteArray;
    }

    public byte[] getUserImageByteArray(){
        return this.baImage;
    }

    public String getZoneCurrentName() {
        return zoneCurrentName;
    }

    public int getUserID() {
        return this.userID;
    }

    public int getHostID() {
        return this.hostID;
    }

    public int getBadgeID() {
        return this.badgeID;
    }

    public int getCompanyID() {
        return companyID;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean getIsDoorTag() {
        return isDoorTag;
    }

    public void setIsDoorTag(boolean isDoorTag) {
        this.isDoorTag = isDoorTag;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public boolean getCreatedLocally() {
        return createdLocally;
    }

    public String getGender(){ return sGender; }

    public void setGender(String sGender){ this.sGender = sGender;}

    /**
     * Loads the user from the cursor's first row into this scan. The first group of columns is
     * always copied; the ids and prefs reads happen only for users not created locally. With a
     * null cursor only userID is reset and the name becomes "User Unknown", and every other field
     * keeps its current value.
     */
    public void setCursorUser(Cursor cursor, SharedPreferences sharedPreferences) {
        if (cursor != null) {
            cursor.moveToFirst();
            this.firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            this.lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            this.employeeNo = cursor.getString(cursor.getColumnIndex("employee_no"));
            this.userStartDate = cursor.getString(cursor.getColumnIndex("start_date"));
            this.userEndDate = cursor.getString(cursor.getColumnIndex("end_date"));
            this.imageLocation = cursor.getString(cursor.getColumnIndex("picture"));
            this.sLastFormFieldResponse = cursor.getString(cursor.getColumnIndex("last_form_field_response"));
            // Boolean.parseBoolean is true only for the text "true" in any case, so a stored "1"
            // or "yes" reads as false and the row is treated as coming from the server.
            this.createdLocally = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("created_locally")));
            this.pin = cursor.getString(cursor.getColumnIndex("pin"));
            // Any non-zero integer counts as exempt, so 1 and 2 both give true.
            this.pin_exempt = cursor.getInt(cursor.getColumnIndex("pin_exempt")) != 0;
            // Unlike the columns above, gender goes through CursorUtils with an empty-string
            // default.
            this.sGender = CursorUtils.getStringOrDefault(cursor,"gender", "");

            if (!this.createdLocally) {
                this.userID = cursor.getInt(cursor.getColumnIndex("user_id"));
                this.badgeID = cursor.getInt(cursor.getColumnIndex("badge_id"));
                this.companyID = cursor.getInt(cursor.getColumnIndex("company_id"));

                // Custom display settings are read but not applied
                sharedPreferences.getBoolean("custom_display_sql1_enabled", false);
                sharedPreferences.getBoolean("custom_display_sql2_enabled", false);
                sharedPreferences.getString("custom_display_sql1","");
                sharedPreferences.getString("custom_display_sql2","");
                // A NULL host_id keeps hostID at its current value, which is INVALID_ID unless it
                // was set earlier.
                if (!cursor.isNull(cursor.getColumnIndex("host_id"))) {
                    this.hostID = cursor.getInt(cursor.getColumnIndex("host_id"));
                }
                // Puts the scanned badge number in place of the SCANNED_BADGE_NO placeholder in
                // message2, so setBadgeNo or setWBI must run before this method for the right
                // number to appear.
                this.message2 = this.message2.replace("SCANNED_BADGE_NO", getBadgeNo());
            } else {
                // Locally created users keep no server ids, but companyID is not reset here and
                // keeps whatever it held before.
                this.userID = XPressEntry.INVALID_ID;
                this.badgeID = XPressEntry.INVALID_ID;
                this.hostID = XPressEntry.INVALID_ID;
                this.message1 = "";
                this.message2 = "No Additional Info";
            }
        } else {
            this.userID = XPressEntry.INVALID_ID;
            this.firstName = "User";
            this.lastName = "Unknown";
        }
    }

    public int getResultDisplayTime() {
        return resultDisplayTime;
    }

    public void setResultDisplayTime(int resultDisplayTime) {
        this.resultDisplayTime = resultDisplayTime;
    }

    public String warningMessage() {
        return sWarningMessage;
    }

    public void setsWarningMessage(String sWarningMessage) {
        this.sWarningMessage = sWarningMessage;
    }

    public boolean getSearched() {
        return searched;
    }

    public void setSearched(Boolean searched) { this.searched = searched; }

    public String getPin() { return this.pin; }

    public void setPIN(String sPIN) { this.pin = sPIN; }

    public boolean isPinExempt() { return pin_exempt; }

    public boolean getFormFieldRequired() {
        return bFormFieldRequired;
    }

    public void setbFormFieldRequired(boolean bFormFieldRequired) {
        this.bFormFieldRequired = bFormFieldRequired;
    }

    /**
     * Chooses the status text from four outcomes in priority order: user not found, then denied,
     * then exit granted, then entry granted. The codes 1 to 4 match those accepted by
     * isCustomStatusMessage. A user-not-found result wins even when bAllow is true, because that
     * check runs first.
     */
    public String getValidStatus(Context context, SharedPreferences sharedPreferences){
        String valid;
        int status;

        // Determine the condition
        if (getActivityResultText().equals("User Not Found")) {
            status = 4; // User not found
        } else if (!bAllow) {
            status = 3; // Access denied
        } else if (iMode == Mode.MODE_EXIT) {
            status = 2; // Access granted - Exit
        } else {
            status = 1; // Access granted - Entry
        }


        // Use switch to assign the correct valid value
        switch (status) {
            case 1:
                // Entry and exit texts come from SharedPreferences when set, and otherwise from
                // the localized resource.
                valid = sharedPreferences.getString("status_access_granted_entry", "");
                if(valid.equals(""))
                    valid = context.getString(R.string.entry_granted);
                break;
            case 2:
                valid = sharedPreferences.getString("status_access_granted_exit", "");
                if(valid.equals(""))
                    valid = context.getString(R.string.exit_granted);
                break;
            case 3:
                // The denied and not-found texts have no resource fallback, so an unset preference
                // gives an empty status. With the preference "Denied: {INVALID}" and the reason
                // "Badge Expired", the result is "Denied: " followed by the localized
                // badge-expired text.
                valid = sharedPreferences.getString("status_access_denied", "");
                valid = valid.replace("{INVALID}", this.getInvalidReasonText());
                break;
            case 4:
                valid = sharedPreferences.getString("status_user_not_found", "");
                // Puts the scanned badge number in place of each SCANNED_BADGE_NO in the not-found
                // template; "Badge SCANNED_BADGE_NO unknown" with badge 1234 becomes "Badge 1234
                // unknown".
                valid = valid.replace("SCANNED_BADGE_NO",getBadgeNo());
                break;
            default:
                valid = "";
                break;
        }
        return valid;
    }

    /**
     * Reports whether the preference for a status code holds non-empty text, which shows whether
     * getValidStatus will use custom text or a built-in string. Codes 1 to 4 match getValidStatus;
     * code 5 checks the anti-passback key, which getValidStatus never selects. Any other code
     * returns false.
     */
    public boolean isCustomStatusMessage(int status, SharedPreferences sharedPreferences) {
        if( status == 1){
            String iStatus =  sharedPreferences.getString("status_access_granted_entry", "");
            if(!iStatus.isEmpty()){
                return true;
            }
        } else if( status == 2){
            String oStatus =  sharedPreferences.getString("status_access_granted_exit", "");
            if(!oStatus.isEmpty()){
                return true;
            }
        } else if( status == 3){
            String dStatus =  sharedPreferences.getString("status_access_denied", "");
            if(!dStatus.isEmpty()){
                return true;
            }
        } else if( status == 4){
            String nfStatus =  sharedPreferences.getString("status_user_not_found", "");
            if(!nfStatus.isEmpty()){
                return true;
            }
        } else if( status == 5){
            String apbStatus =  sharedPreferences.getString("status_anti_passback", "");
            if(!apbStatus.isEmpty()){
                return true;
            }
        }
        return false;
    }

    public String getsLastFormFieldResponse() {
        return sLastFormFieldResponse;
    }

    public void setsLastFormFieldResponse(String sLastFormFieldResponse) {
        this.sLastFormFieldResponse = sLastFormFieldResponse;
    }

    /**
     * Stores the vehicle fields only; it does not set bVehicle, so setVehicle(true) must also be
     * called for isVehicle to report a vehicle. Until this runs, the ids stay at -1 and the
     * strings stay empty.
     */
    public void setVehicleDetails(int vehicleID, int vehicleTypeId, String vehicleLicensePlate, String vehicleIdNumber, String vehicleName, String vehicleTypeName, String vehicleCompanyName ) {
        this.vehicleID = vehicleID;
        this.vehicleTypeId = vehicleTypeId;
        this.vehicleLicensePlate = vehicleLicensePlate;
        this.vehicleIdNumber = vehicleIdNumber;
        this.vehicleName = vehicleName;
        this.vehicleTypeName = vehicleTypeName;
        this.vehicleCompanyName = vehicleCompanyName;
    }

    public boolean isVehicle() {
        return bVehicle;
    }

    public void setVehicle(boolean vehicle) {
        this.bVehicle = vehicle;
    }

    public int getVehicleId() {
        return this.vehicleID;
    }

    public String getVehicleName() { return this.vehicleName; }

    public int getVehicleTypeId() {
        return vehicleTypeId;
    }

    public String getVehicleLicensePlate() {
        return this.vehicleLicensePlate;
    }

    public String getVehicleIdNumber() {
        return this.vehicleIdNumber;
    }

    public String getVehicleTypeName(){ return this.vehicleTypeName; }

    public String getVehicleCompanyName(){ return this.vehicleCompanyName; }
}
