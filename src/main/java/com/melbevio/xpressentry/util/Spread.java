/*
 * Flattens nested arrays: wrapping an array with spread() marks it to be inlined, and unspread()
 * first counts leaf elements recursively through length() to size the result, then copies them in
 * order.
 */
package com.melbevio.xpressentry.util;

public class Spread<T> {
    private final T[] arr;
    private Spread(T[] arr) {
        this.arr = arr;
    }

    private int length() {
        int i = 0;
        for (T t : arr) {
            if (t instanceof Spread<?>)
                i += ((Spread<?>) t).length();
            else
                i++;
        }
        return i;
    }

    public Object[] unspread() {
        Object[] arr = new Object[length()];

        int i = 0;
        for (T t : this.arr) {
            if (t instanceof Spread<?>) {
                Object[] sub = ((Spread<?>) t).unspread();
                System.arraycopy(sub, 0, arr, i, sub.length);
                i += sub.length;
            }
            else
                arr[i++] = t;
        }

        return arr;
    }

    public static <T> Spread<T> spread(T[] t) {
        return new Spread<>(t);
    }

    public static Object[] arr(Object... t) {
        // Only arguments wrapped by spread() are inlined, so arr(1, spread(new Integer[]{2, 3}),
        // 4) gives [1, 2, 3, 4], while a plain array argument stays one element.
        return spread(t).unspread();
    }
}
