/*
 * Holds one driver licence record as plain mutable state. Each field is written and read only
 * through its own setter and getter, which assign or return it directly with no checks,
 * conversions or defaults. Every field starts null and stays null until its setter runs. Text
 * values, including height, both weights and the various codes, are kept as strings; only the
 * birth, expiry and issue dates are java.util.Date.
 */
package net.teltenex.android.dlplib;

import java.util.Date;

/**
 * The fields of a driver licence as the parser web service returns them.
 */
public class DriverLicense {

    private String mAddress1;
    private String mAddress2;
    private String mCity;
    /**
     * Classification, endorsement, restriction and jurisdiction codes are kept verbatim as
     * strings. Nothing here checks them against a list of valid codes.
     */
    private String mClassificationCode;
    private String mCountry;
    private String mCountryCode;
    private String mEndorsementsCode;
    private String mEyeColor;
    private String mFirstName;
    /**
     * The full name is stored on its own. Setting the first, middle or last name, prefix or suffix
     * never changes it, and setting it never splits it into those parts.
     */
    private String mFullName;
    private String mGender;
    private String mHairColor;
    /**
     * Height is free text with no unit attached, and nothing here parses it.
     */
    private String mHeight;
    private String mIIN;
    private String mIssuedBy;
    private String mJurisdictionCode;
    private String mLastName;
    private String mLicenseNumber;
    private String mMiddleName;
    private String mNamePrefix;
    /**
     * Address lines, city, postal code and country are separate strings. The country name and
     * country code are not kept in step with each other.
     */
    private String mNameSuffix;
    private String mPostalCode;
    private String mRace;
    private String mRestrictionCode;
    /**
     * The two weights are independent fields. Setting one unit never converts or fills in the
     * other, so either may be null while the other is set.
     */
    private String mWeightKG;
    private String mWeightLBS;
    /**
     * These three dates are the only non-string fields. A null date means its setter was never
     * called or was given null.
     */
    private Date mBirthdate;
    private Date mExpirationDate;
    private Date mIssueDate;

    public String getAddress1() { return mAddress1; }
    public void setAddress1(String value) { mAddress1 = value; }
    public String getAddress2() { return mAddress2; }
    public void setAddress2(String value) { mAddress2 = value; }
    public String getCity() { return mCity; }
    public void setCity(String value) { mCity = value; }
    public String getClassificationCode() { return mClassificationCode; }
    public void setClassificationCode(String value) { mClassificationCode = value; }
    public String getCountry() { return mCountry; }
    public void setCountry(String value) { mCountry = value; }
    public String getCountryCode() { return mCountryCode; }
    public void setCountryCode(String value) { mCountryCode = value; }
    public String getEndorsementsCode() { return mEndorsementsCode; }
    public void setEndorsementsCode(String value) { mEndorsementsCode = value; }
    public String getEyeColor() { return mEyeColor; }
    public void setEyeColor(String value) { mEyeColor = value; }
    public String getFirstName() { return mFirstName; }
    public void setFirstName(String value) { mFirstName = value; }
    public String getFullName() { return mFullName; }
    public void setFullName(String value) { mFullName = value; }
    public String getGender() { return mGender; }
    public void setGender(String value) { mGender = value; }
    public String getHairColor() { return mHairColor; }
    public void setHairColor(String value) { mHairColor = value; }
    public String getHeight() { return mHeight; }
    public void setHeight(String value) { mHeight = value; }
    public String getIIN() { return mIIN; }
    public void setIIN(String value) { mIIN = value; }
    public String getIssuedBy() { return mIssuedBy; }
    public void setIssuedBy(String value) { mIssuedBy = value; }
    public String getJurisdictionCode() { return mJurisdictionCode; }
    public void setJurisdictionCode(String value) { mJurisdictionCode = value; }
    public String getLastName() { return mLastName; }
    public void setLastName(String value) { mLastName = value; }
    public String getLicenseNumber() { return mLicenseNumber; }
    public void setLicenseNumber(String value) { mLicenseNumber = value; }
    public String getMiddleName() { return mMiddleName; }
    public void setMiddleName(String value) { mMiddleName = value; }
    public String getNamePrefix() { return mNamePrefix; }
    public void setNamePrefix(String value) { mNamePrefix = value; }
    public String getNameSuffix() { return mNameSuffix; }
    public void setNameSuffix(String value) { mNameSuffix = value; }
    public String getPostalCode() { return mPostalCode; }
    public void setPostalCode(String value) { mPostalCode = value; }
    public String getRace() { return mRace; }
    public void setRace(String value) { mRace = value; }
    public String getRestrictionCode() { return mRestrictionCode; }
    public void setRestrictionCode(String value) { mRestrictionCode = value; }
    public String getWeightKG() { return mWeightKG; }
    public void setWeightKG(String value) { mWeightKG = value; }
    public String getWeightLBS() { return mWeightLBS; }
    public void setWeightLBS(String value) { mWeightLBS = value; }
    /**
     * The Date getters return the stored object itself, and the setters keep the object passed in.
     * Changing that Date afterwards therefore changes the record too.
     */
    public Date getBirthdate() { return mBirthdate; }
    public void setBirthdate(Date value) { mBirthdate = value; }
    public Date getExpirationDate() { return mExpirationDate; }
    public void setExpirationDate(Date value) { mExpirationDate = value; }
    public Date getIssueDate() { return mIssueDate; }
    public void setIssueDate(Date value) { mIssueDate = value; }
}
