/*
 * Holds one company's settings for showing an access result, filled by Gson from a JSON array: the
 * message shown when access is granted or denied, and foreground and background color numbers for
 * the valid and invalid cases, keyed by company id. Each field is bound to its snake_case JSON
 * name. The helper turns the color numbers into Android colors.
 */
package com.melbevio.xpressentry.util.companyvalidation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompanyValidationColorData {
    @SerializedName("company_name")
    @Expose
    private String companyName;

    @SerializedName("granted_message")
    @Expose
    private String grantedMessage;

    @SerializedName("denied_message")
    @Expose
    private String deniedMessage;

    /**
     * The color is stored as a number, and the helper keeps only its low 24 bits as RGB, so any
     * higher bits are ignored.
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
     * Compared with users.company_id. An entry without company_id gets 0, and a user with no users
     * row also gets 0, so the two would match.
     */
    @SerializedName("company_id")
    @Expose
    private int companyId;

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
