/*
 * Plain data holder for one occupant row. It is flattened into a Parcel field by field and rebuilt
 * by CREATOR through the protected constructor. Parcel keeps no field names, so reading and
 * writing must keep the same order and types, and a new field must be added at the same position
 * in both.
 */
package com.melbevio.xpressentry.activity.occupancy.users;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One occupant of a zone: who, since when (date and the "time in zone" text) and whether the row
 * is expanded. Travels to ZoneOccupantsFragment as a Parcelable; null strings and a null date
 * survive the parcel.
 */
public class UserZoneModel implements Parcelable {
    private int userID;
    private Date date;
    private String timeStamp;
    private String firstName;
    private String lastName;
    private String name;
    private String imagePath;
    private String badgeNo;
    private String gender;
    /**
     * Row state for the list; it is parcelled too, so a rebuilt model keeps it.
     */
    private boolean expanded;

    /**
     * Leaves every string and the date null, userID 0 and expanded false until the setters fill
     * them.
     */
    public UserZoneModel() {
    }

    protected UserZoneModel(Parcel in) {
        userID = in.readInt();
        // Reads the date as epoch milliseconds, turning the -1 marker back into null.
        long time = in.readLong();
        date = time == -1 ? null : new Date(time);
        timeStamp = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        name = in.readString();
        imagePath = in.readString();
        badgeNo = in.readString();
        gender = in.readString();
        // Any non-zero byte counts as true; writeToParcel only writes 1 or 0.
        expanded = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild models from a Parcel; newArray provides typed arrays of them.
     */
    public static final Creator<UserZoneModel> CREATOR = new Creator<UserZoneModel>() {
        @Override
        public UserZoneModel createFromParcel(Parcel in) {
            return new UserZoneModel(in);
        }

        @Override
        public UserZoneModel[] newArray(int size) {
            return new UserZoneModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are parcelled.
        return 0;
    }

    /**
     * Same order as the Parcel constructor reads; a null date is written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userID);
        // Example: a date of 1000 ms is written as 1000 and read back as new Date(1000).
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(timeStamp);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(name);
        dest.writeString(imagePath);
        dest.writeString(badgeNo);
        dest.writeString(gender);
        dest.writeByte((byte) (expanded ? 1 : 0));
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getBadgeNo() {
        return badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
