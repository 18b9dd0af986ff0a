package com.melbevio.xpressentry.activity.activitylog;

import com.melbevio.xpressentry.classes.Mode;

/**
 * A logged scan as UserDetailActivity shows it. Gson fills it from a serialised UserInfo, so the
 * fields carry UserInfo's field names (UserInfo's Calendar "timestamp" is not read; the shown time
 * is timestamp_history_log). Defaults match UserInfo's.
 */
public class UserLogModel {
    private int iID = -1;
    private String sName = "";
    private String sFirstName = "";
    private String sLastName = "";
    private String sImagePath = "";
    private String sBadgeNo = "";
    private String sEmployeeNo = "";
    private String sGender = "";
    private String messageContent = "";
    private Mode mode = Mode.MODE_NOTSET;
    private String timestamp_history_log = "";

    public int getUserID() {
        return iID;
    }

    public String getUserName() {
        return sName;
    }

    public String getUserFirstName() {
        return sFirstName;
    }

    public String getUserLastName() {
        return sLastName;
    }

    public String getUserImagePath() {
        return sImagePath;
    }

    public String getUserBadgeNo() {
        return sBadgeNo;
    }

    public String getEmployeeNo() {
        return sEmployeeNo;
    }

    public String getGender() {
        return sGender;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public Mode getMode() {
        return mode;
    }

    public String getTimestamp() {
        return timestamp_history_log;
    }
}
