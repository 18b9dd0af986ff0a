/*
 * Carries a license number format check outcome in four public fields.
 */
package net.wellenix.parsers.interfaces;

public class CheckLicenseNumberFormatResult {
    public Boolean Status;
    public Boolean IsValid;
    public String Code;
    public String Message;

}
