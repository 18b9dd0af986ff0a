package net.wellenix.parsers;

/**
 * Kind of check behind a ValidationError (ValidationError.TypeVerification).
 */
public enum ValidationType {
}
