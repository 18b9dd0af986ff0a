/*
 * Holds a temperature rule that Gson reads from or writes to JSON: a unit, a validation type, a
 * single success value, and upper and lower values. All of them are kept as strings, so any
 * numeric parsing falls to the code that uses them.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MultiUserTemperatureValidationData {

    /**
     * String forms of the comparison kinds; this class only stores validationType and does not
     * compare it against them.
     */
    public static final String VALIDATION_EQUALS = "=";
    public static final String VALIDATION_GREATER_OR_EQUAL = ">=";
    public static final String VALIDATION_LESSER_OR_EQUAL = "<=";
    public static final String VALIDATION_GREATER = ">";
    public static final String VALIDATION_LESSER = "<";
    public static final String VALIDATION_RANGE = "Range";

    @Expose
    @SerializedName("temperature_unit")
    private String temperatureUnit;
    @Expose
    @SerializedName("validation_type")
    private String validationType;
    @Expose
    @SerializedName("success_value")
    private String successValue;

    @Expose
    @SerializedName("upper_value")
    private String upperValue;
    @Expose
    @SerializedName("lower_value")
    private String lowerValue;

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    public String getSuccessValue() {
        return successValue;
    }

    public void setSuccessValue(String successValue) {
        this.successValue = successValue;
    }

    public String getUpperValue() {
        return upperValue;
    }

    public void setUpperValue(String upperValue) {
        this.upperValue = upperValue;
    }

    public String getLowerValue() {
        return lowerValue;
    }

    public void setLowerValue(String lowerValue) {
        this.lowerValue = lowerValue;
    }
}
