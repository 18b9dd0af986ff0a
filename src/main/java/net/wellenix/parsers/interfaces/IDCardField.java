package net.wellenix.parsers.interfaces;

/**
 * Names a field an identity card parser supports, typed by its value (see ISupportedFields).
 */
public class IDCardField<T> {
}
