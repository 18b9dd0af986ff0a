/*
 * Holds the result of a permission check: whether it passed, a reason if it did not, an optional
 * warning, and the user's name, zone, image path and badge number. Every field is public and
 * starts at a default of false, an empty string or -1, so callers may set a field directly or
 * through its setter.
 */
package com.melbevio.xpressentry.classes;

public class VerifyUserPermissionRet {

    public boolean bIsVerified = false;

    public boolean getbIsVerified() {
        return bIsVerified;
    }
    public void setbIsVerified(boolean bIsVerified) {
        this.bIsVerified = bIsVerified;
    }

    public String sInvalidReason="";

    public String getsInvalidReason() {
        return sInvalidReason;
    }
    public void setsInvalidReason(String sInvalidReason) {
        this.sInvalidReason = sInvalidReason;
    }

    /**
     * bHasWarning has a setter but no getter, and sWarningMessage, sImagePath and sBadgeNo have
     * neither, so callers read them as fields.
     */
    public boolean bHasWarning =false;
    public void setHasWarning(boolean bHasWarning){
        this.bHasWarning = bHasWarning;
    }
    public String sWarningMessage="";

    public String sFirstName="";
    public String getsFirstName() {
        return sFirstName;
    }
    public void setsFirstName(String sFirstName) {
        this.sFirstName = sFirstName;
    }

    public String sLastName="";
    public String getsLastName() {
        return sLastName;
    }
    public void setsLastName(String sLastName) {
        this.sLastName = sLastName;
    }

    /**
     * Stays -1 until a zone is assigned.
     */
    public int iZoneID=-1;

    public int getiZoneID() {
        return iZoneID;
    }
    public void setiZoneID(int iZoneID) {
        this.iZoneID = iZoneID;
    }

    public String sImagePath="";

    public String sBadgeNo="";

}
