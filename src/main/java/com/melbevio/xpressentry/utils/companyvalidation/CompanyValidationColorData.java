/*
 * Holds one company's validation display settings as Gson reads them from a JSON object, keyed by
 * the names in each SerializedName annotation. It carries the company id and name, foreground and
 * background color numbers for the granted and denied cases, and the text shown in each case.
 * CompanyValidationColorHelper picks the entry whose companyId matches the user and renders its
 * colors and messages.
 */
package com.melbevio.xpressentry.utils.companyvalidation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompanyValidationColorData {

    /**
     * Compared with the company_id read from the users table to choose this entry; the first list
     * entry with a matching id wins.
     */
    @SerializedName("company_id")
    @Expose
    private int companyId;
    @SerializedName("company_name")
    @Expose
    private String companyName;
    /**
     * The color number is later masked to its low 24 bits as RGB, so 0xFF00FF00 and 0x00FF00 both
     * give the same fully opaque green.
     */
    @SerializedName("valid_fore")
    @Expose
    private long validFore;
    @SerializedName("valid_back")
    @Expose
    private long validBack;
    @SerializedName("invalid_fore")
    @Expose
    private long invalidFore;
    @SerializedName("invalid_back")
    @Expose
    private long invalidBack;
    /**
     * A null or empty value makes the helper hide the message view instead of showing text in the
     * granted case.
     */
    @SerializedName("granted_message")
    @Expose
    private String grantedMessage;
    @SerializedName("denied_message")
    @Expose
    private String deniedMessage;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public long getValidFore() {
        return validFore;
    }

    public void setValidFore(int validFore) {
        this.validFore = validFore;
    }

    public long getValidBack() {
        return validBack;
    }

    public void setValidBack(int validBack) {
        this.validBack = validBack;
    }

    public String getGrantedMessage() {
        return grantedMessage;
    }

    public void setGrantedMessage(String grantedMessage) {
        this.grantedMessage = grantedMessage;
    }

    public long getInvalidFore() {
        return invalidFore;
    }

    public void setInvalidFore(long invalidFore) {
        this.invalidFore = invalidFore;
    }

    public long getInvalidBack() {
        return invalidBack;
    }

    public void setInvalidBack(int invalidBack) {
        this.invalidBack = invalidBack;
    }

    public String getDeniedMessage() {
        return deniedMessage;
    }

    public void setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
    }

}
