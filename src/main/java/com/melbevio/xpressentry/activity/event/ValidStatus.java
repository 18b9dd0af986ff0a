/*
 * Maps an allowed-status string to a status with a numeric code from -1 to 2.
 */
package com.melbevio.xpressentry.activity.event;

public enum ValidStatus {
    NOSTATUS(-1),VALID(0),INVALID(1),UNKNOWN(2);
    private int value;
        private ValidStatus(int value) {
            this.value=value;
        }
        public int getValue() {
            return value;
        }
    /**
     * Matching is case-sensitive, so "Valid" falls to NOSTATUS; a null argument makes the switch
     * throw.
     */
    public static ValidStatus allowedToValidStatus(String allowedStatus) {
        switch (allowedStatus) {
            case "valid":
                return VALID;
            case "invalid":
                return INVALID;
            case "unknown":
                return UNKNOWN;
            default:
                return NOSTATUS;
        }

    }
}
