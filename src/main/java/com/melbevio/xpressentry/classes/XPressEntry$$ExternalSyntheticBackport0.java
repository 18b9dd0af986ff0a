/*
 * Declares an empty public final class with no fields or methods.
 */
package com.melbevio.xpressentry.classes;

public final class XPressEntry$$ExternalSyntheticBackport0 {
}
