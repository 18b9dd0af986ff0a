package net.wellenix.parsers.interfaces;

/**
 * Unit of IdentityCardPresenter.Height.
 */
public enum HeightValueType {
}
