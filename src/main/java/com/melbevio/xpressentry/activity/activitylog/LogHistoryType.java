package com.melbevio.xpressentry.activity.activitylog;

/**
 * Which log UserLogFragment shows. It travels through Fragment arguments as its int value; an
 * unknown value (or a missing argument, read as 0) gives NONE.
 */
public enum LogHistoryType {
    NONE(0), ACTIVITY_HISTORY(1), ACTIVITY_QUEUED(2), EVENTS_HISTORY(3), EVENTS_QUEUED(4);
    private int value;

    private LogHistoryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LogHistoryType getType(int value) {
        for (LogHistoryType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NONE;
    }
}
