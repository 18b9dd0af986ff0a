package com.melbevio.xpressentry.activity.event;

/**
 * One events row: name and display times for the event list, and the max-users rule for scans.
 * A new model means no limit (validation off, maxAllowedUsers -1); the list also uses a blank one
 * as its loading footer.
 */
public class EventModel {
    private int id = -1;
    private String name;
    private String startTime;
    private String endTime;
    private boolean maxUsersValidationEnabled = false;
    private int maxAllowedUsers = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isMaxUsersValidationEnabled() {
        return maxUsersValidationEnabled;
    }

    public void setMaxUsersValidationEnabled(boolean maxUsersValidationEnabled) {
        this.maxUsersValidationEnabled = maxUsersValidationEnabled;
    }

    public int getMaxAllowedUsers() {
        return maxAllowedUsers;
    }

    public void setMaxAllowedUsers(int maxAllowedUsers) {
        this.maxAllowedUsers = maxAllowedUsers;
    }
}
