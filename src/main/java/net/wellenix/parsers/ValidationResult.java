/*
 * Base of ParserResult holding a validation code and three error lists; with no constructor, all
 * four start null.
 */
package net.wellenix.parsers;

import java.util.List;

public class ValidationResult {
	public ValidationCode ValidationCode;
	public List<ValidationError> ValidationErrors;
	public List<ValidationError> ValidationWarnings;
	public List<ValidationError> ValidationBarcodePDF417Errors;
	private int confidence;
}
