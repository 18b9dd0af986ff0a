/*
 * Holds one entry's state in the multi-user entry flow (status, name, image, company ID,
 * temperature reading with its status and unit, form validation result, driver flag, mode and
 * history toggle) and lets Android pass it between components as a Parcel. Items are built with
 * the empty constructor and setters, then rebuilt on the receiving side through CREATOR.
 * writeToParcel and the Parcel constructor are a pair that must keep the same field order, since a
 * Parcel stores no field names.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.os.Parcel;
import android.os.Parcelable;

import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;

public class MultiUserItem implements Parcelable {
    int status;
    String name;
    String image;
    int iCompanyID;
    String temperature;
    String temperatureStatus;
    String temperatureUnit;
    boolean isFormIsFilled;

    public boolean isDriver() {
        return bDriver;
    }

    public void setDriver(boolean bDriver) {
        this.bDriver = bDriver;
    }

    boolean bDriver;
    String sFormFieldValidationResult;

    boolean temperatureAdded;
    boolean healthCheck;
    /**
     * Starts as MODE_NOTSET so writeToParcel has a constant name to write even when setMode is
     * never called.
     */
    Mode mode = Mode.MODE_NOTSET;
    boolean isShowingHistory = false;

    UserActivityObject userActivityObject;

    public MultiUserItem() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding a field means inserting
     * a read and a write at the same position, because one mismatch shifts every later read.
     */
    protected MultiUserItem(Parcel in) {
        status = in.readInt();
        name = in.readString();
        image = in.readString();
        temperature = in.readString();
        temperatureStatus = in.readString();
        temperatureUnit = in.readString();
        // Booleans travel as one byte, and any non-zero byte reads as true, matching the 1 or 0
        // that writeToParcel stores.
        temperatureAdded = in.readByte() != 0;
        // readSerializable rebuilds the object through Java serialization, so the value stored by
        // writeSerializable must be a UserActivityObject for this cast to succeed.
        userActivityObject = (UserActivityObject) in.readSerializable();
        sFormFieldValidationResult=in.readString();
        bDriver=in.readByte() !=0;
        // The enum is stored by its constant name; Mode.valueOf throws IllegalArgumentException if
        // the string names no Mode constant.
        mode=Mode.valueOf(in.readString());
        isShowingHistory=in.readByte() !=0;
        iCompanyID=in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild an item from a received Parcel, and newArray to
     * allocate typed arrays; newArray(3), for example, gives three null slots.
     */
    public static final Creator<MultiUserItem> CREATOR = new Creator<MultiUserItem>() {
        @Override
        public MultiUserItem createFromParcel(Parcel in) {
            return new MultiUserItem(in);
        }

        @Override
        public MultiUserItem[] newArray(int size) {
            return new MultiUserItem[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCompanyID(int iCompanyID) {
        this.iCompanyID = iCompanyID;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    /**
     * Backed by the temperatureAdded field, which is the flag parceled as a byte.
     */
    public boolean isTemperatureNeeded() {
        return temperatureAdded;
    }

    public void setTemperatureNeeded(boolean temperatureNeeded) {
        this.temperatureAdded = temperatureNeeded;
    }

    public UserActivityObject getUserActivityObject() {
        return userActivityObject;
    }

    public void setUserActivityObject(UserActivityObject userActivityObject) {
        this.userActivityObject = userActivityObject;
    }

    public boolean isHealthCheckNeeded() {
        return healthCheck;
    }

    public void setHealthCheckNeeded(boolean healthCheck) {
        this.healthCheck = healthCheck;
    }

    public String getTemperatureStatus() {
        return temperatureStatus;
    }

    public void setTemperatureStatus(String temperatureStatus) {
        this.temperatureStatus = temperatureStatus;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public void setsFormFieldValidationResult(String sFormFieldValidationResult){
        this.sFormFieldValidationResult = sFormFieldValidationResult;
    }

    public String getsFormFieldValidationResult(){
        return this.sFormFieldValidationResult;
    }

    public boolean isFormIsFilled() {
        return isFormIsFilled;
    }

    public void setFormIsFilled(boolean formIsFilled) {
        isFormIsFilled = formIsFilled;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isShowingHistory() {
        return isShowingHistory;
    }

    public void setShowingHistory(boolean showingHistory) {
        isShowingHistory = showingHistory;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors that need special handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The order here defines the layout that the Parcel constructor reads back, and the flags
        // argument is not used.
        dest.writeInt(this.status);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.temperature);
        dest.writeString(this.temperatureStatus);
        dest.writeString(this.temperatureUnit);
        dest.writeByte((byte) (this.temperatureAdded ? 1 : 0));
        dest.writeSerializable(this.userActivityObject);
        dest.writeString(this.sFormFieldValidationResult);
        dest.writeByte((byte) (this.bDriver ? 1 : 0));
        dest.writeString(this.mode.name());
        dest.writeByte((byte) (this.isShowingHistory ? 1 : 0));
        dest.writeInt(this.iCompanyID);

    }
}
