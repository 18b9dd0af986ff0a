/*
 * Holds one language entry, made of an id, a display name and a code, and can be passed between
 * Android components as a Parcelable. writeToParcel writes the id, then the name, then the code,
 * and the Parcel constructor reads them back in that same order. A new instance starts with id -1
 * and empty strings.
 */
package com.melbevio.xpressentry.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class LanguageInfo implements Parcelable {

    private int iID=-1;
    private String language="";
    private String languageCode="";

    public LanguageInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    protected LanguageInfo(Parcel in) {
        iID = in.readInt();
        language = in.readString();
        languageCode = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<LanguageInfo> CREATOR = new Creator<LanguageInfo>() {
        @Override
        public LanguageInfo createFromParcel(Parcel in) {
            return new LanguageInfo(in);
        }

        @Override
        public LanguageInfo[] newArray(int size) {
            return new LanguageInfo[size];
        }
    };

    public int getiID() {
        return iID;
    }

    public void setiID(int iID) {
        this.iID = iID;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iID);
        dest.writeString(language);
        dest.writeString(languageCode);
    }
}
