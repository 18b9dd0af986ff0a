/*
 * One validation finding; the package-private constructor zeroes the numbers and empties the
 * strings, leaving isWarning and both type fields null.
 */
package net.wellenix.parsers;

public class ValidationError {
	public int Code;
	public int ValidationCodeNumber;
	public String Description;
	public String Details;
	public String Field;
	public Boolean isWarning;

	public ValidationType TypeVerification;
	public TypeValidationCode TypeValidationCode;
	public int Wight;

	ValidationError() {
		Code = 0;
		ValidationCodeNumber = 0;
		Description = "";
		Details = "";
		Field = "";
		Wight = 0;
	}
};
