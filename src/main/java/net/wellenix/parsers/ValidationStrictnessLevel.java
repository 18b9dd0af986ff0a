package net.wellenix.parsers;

/**
 * How strictly DLParser validates a parsed document; passed to the parser as an EnumSet.
 */
public enum ValidationStrictnessLevel {
    None,
    Strict
}
