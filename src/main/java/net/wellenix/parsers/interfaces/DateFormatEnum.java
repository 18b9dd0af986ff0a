package net.wellenix.parsers.interfaces;

/**
 * Companion of each parsed date telling how the date was written; DateIsEmpty when there is none.
 */
public enum DateFormatEnum {
    DateIsEmpty
}
