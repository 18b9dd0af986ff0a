package net.wellenix.parsers;

/**
 * Code of the rule a ValidationError failed (ValidationError.TypeValidationCode).
 */
public enum TypeValidationCode {
}
