/*
 * Maps enum constants that carry an integer native value to and from plain ints, either one
 * constant per value or a set of constants packed as bit flags. Each lookup scans the enum's
 * constants in declaration order.
 */
package com.bribetra.commons;

import java.util.EnumSet;

public class NativeValues {

    private NativeValues() {
    }

    public static <T extends Enum<T> & IHasNativeValue> T fromNative(Class<T> enumClass, int nativeValue, boolean nullIfUndefined) {
        Checks.checkNotNull("clazz", enumClass);
        // The first constant in declaration order with a matching value wins, so constants sharing
        // a value resolve to the earlier one.
        for (T value : enumClass.getEnumConstants()) {
            if (value.getNativeValue() == nativeValue) {
                return value;
            }
        }
        if (nullIfUndefined) {
            return null;
        } else {
            throw new RuntimeException(enumClass.getName() + ": undefined native value " + nativeValue);
        }
    }

    public static <E extends Enum<E> & IHasNativeValue> int toNativeFlags(final Iterable<? extends E> values) {
        // A null or empty input yields 0.
        int flags = 0;
        if (values != null) {
            for (E value : values) {
                flags |= value.getNativeValue();
            }
        }
        return flags;
    }

    public static <E extends Enum<E> & IHasNativeValue> int toNativeFlags(final E... values) {
        int flags = 0;
        if (values != null) {
            for (E value : values) {
                flags |= value.getNativeValue();
            }
        }
        return flags;
    }

    public static <E extends Enum<E> & IHasNativeValue> EnumSet<E> fromNativeFlags(final Class<E> clazz, final int nativeFlags) {
        Checks.checkNotNull("clazz", clazz);
        final EnumSet<E> result = EnumSet.noneOf(clazz);
        for (E value : clazz.getEnumConstants()) {
            // A constant is included when any of its bits overlaps, so a zero-valued constant
            // never appears; with flags 5 and constants 1, 2 and 4 the result holds 1 and 4.
            if ((value.getNativeValue() & nativeFlags) != 0) {
                result.add(value);
            }
        }
        return result;
    }
}
