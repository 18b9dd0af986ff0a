/*
 * Carries three results of one check together: the boolean outcome, whether an error occurred, and
 * the error text.
 */
package com.melbevio.xpressentry.classes;

public class PinNeededRet {
    public boolean bRet;
    public boolean bError;
    public String sErr;

    public PinNeededRet(boolean bRet, boolean bError, String sErr) {
        this.bRet = bRet;
        this.bError = bError;
        this.sErr = sErr;
    }
}
