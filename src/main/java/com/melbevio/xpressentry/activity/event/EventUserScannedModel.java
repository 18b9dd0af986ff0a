package com.melbevio.xpressentry.activity.event;

/**
 * One event_activities scan as EventLogFragment reads it: who, when (local time) and its status.
 */
public class EventUserScannedModel {
    private int id;
    private String name;
    private String scanTime;
    private ValidStatus validStatus = ValidStatus.NOSTATUS;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public void setValidStatus(ValidStatus validStatus) {
        this.validStatus = validStatus;
    }
}
