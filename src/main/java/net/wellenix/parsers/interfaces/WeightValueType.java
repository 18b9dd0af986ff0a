package net.wellenix.parsers.interfaces;

/**
 * Unit of the weight IdentityCardPresenter carries.
 */
public enum WeightValueType {
}
