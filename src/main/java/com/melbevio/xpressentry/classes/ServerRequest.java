/*
 * Holds the fields of one request to the server, named by one of the REQUEST_NAME constants, with
 * the mode, user, door, reader, badge and message details it carries. Values are set at once
 * through the full constructor or one at a time through the setters, and read back through the
 * getters; nothing here sends or encodes the request.
 */
package com.melbevio.xpressentry.classes;

public class ServerRequest {
    public static final String REQUEST_NAME_ACCESS = "ACCESS";
    public static final String REQUEST_NAME_VERIFY = "VERIFY";
    public static final String REQUEST_NAME_CREATE_USER = "CREATE_USER";
    public static final String REQUEST_NAME_UPDATE_READER = "UPDATE_READER";
    public static final String REQUEST_NAME_PANIC_ALERT = "PANIC_ALERT";
    public static final String REQUEST_NAME_EVENT = "EVENT";
    public static final String REQUEST_NAME_MESSAGE = "MESSAGE";
    public static final String REQUEST_NAME_LOGIN = "LOGIN";
    public static final String REQUEST_NAME_LOGOUT = "LOGOUT";
    public static final String REQUEST_NAME_MUSTER = "MUSTER";
    public static final String REQUEST_NAME_FINISH_MUSTER = "FINISH_MUSTER";
    public static final String REQUEST_NAME_READER_LOCATION = "READER_LOCATION";
    public static final String REQUEST_NAME_VEHICLE_ACCESS = "VEHICLE_ACCESS";

    /**
     * Fields have package access, so code in this package can read and write them directly as well
     * as through the accessors.
     */
    String requestName;
    /**
     * These three ids are -1 after the no-argument constructor, which marks them as not yet set.
     */
    int userId, doorID, readerID;
    String badgeNo;
    /**
     * Unlike the other fields, mode is not set by the no-argument constructor and stays null until
     * setMode is called.
     */
    Mode mode;
    String messageContent;
    String rawBadgeData;
    boolean search;
    String hostName;

    String activityFormData;

    String time;

    /**
     * Starts every string as empty and every id as -1, so after this constructor the getters
     * return non-null values for all fields except mode.
     */
    public ServerRequest() {
        requestName = "";
        userId = -1;
        doorID = -1;
        readerID = -1;
        badgeNo = "";
        messageContent = "";
        rawBadgeData = "";
        search = false;
        hostName = "";
        activityFormData = "";
        time = "";
    }

    /**
     * The parameter order differs from the field order: the host name comes second, right after
     * the request name, and time comes last. Arguments are stored as passed, so a null given here
     * stays null.
     */
    public ServerRequest(String _requestName, String _hostName, Mode _mode, int _userId, int _doorID, int _readerID, String _badgeNo, String _messageContent, String _rawBadgeData, boolean _search, String _activityFormData, String _time) {
        requestName = _requestName;
        userId = _userId;
        doorID = _doorID;
        readerID = _readerID;
        badgeNo = _badgeNo;
        mode = _mode;
        messageContent = _messageContent;
        rawBadgeData = _rawBadgeData;
        search = _search;
        hostName = _hostName;
        activityFormData = _activityFormData;

        time = _time;
    }

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDoorID() {
        return doorID;
    }

    public void setDoorID(int doorID) {
        this.doorID = doorID;
    }

    public int getReaderID() {
        return readerID;
    }

    public void setReaderID(int readerID) {
        this.readerID = readerID;
    }

    public String getBadgeNo() {
        return badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getRawBadgeData() {
        return rawBadgeData;
    }

    public void setRawBadgeData(String rawBadgeData) {
        this.rawBadgeData = rawBadgeData;
    }

    /**
     * Search is false unless it is set, including after the no-argument constructor.
     */
    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getActivityFormData() {
        return activityFormData;
    }

    public void setActivityFormData(String activityFormData) {
        this.activityFormData = activityFormData;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
