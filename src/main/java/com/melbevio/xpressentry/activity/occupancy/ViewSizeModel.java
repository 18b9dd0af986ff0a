/*
 * Holds process-wide, mutable display sizes for the occupancy views: image and arrow sizes in dp
 * are converted to pixels on each read, while text sizes are returned as stored sp values.
 * shrinkViewSize moves all five sizes together in one direction, each within its own range, and
 * reset restores the defaults.
 */
package com.melbevio.xpressentry.activity.occupancy;

import android.util.TypedValue;

import com.melbevio.xpressentry.classes.XPressEntry;

public class ViewSizeModel {

    public static int bigImageSize = 60;//in dp
    public static int smallImageSize = 30;//in dp
    public static int arrowSize = 24;//in dp
    public static int textSize = 16;//in sp
    public static int titleTextSize = 14;//in sp

    private static int dpToPixel(int dp) {
        // The cast truncates the pixel count; for example 30 dp at density 1.33 gives 39.9,
        // returned as 39.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, XPressEntry.getInstance().getResources().getDisplayMetrics());
    }

    public static int getBigImageSize() {
        return dpToPixel(bigImageSize);
    }

    public static int getSmallImageSize() {
        return dpToPixel(smallImageSize);
    }

    public static int getArrowSize() {
        return dpToPixel(arrowSize);
    }

    public static int getTextSize() {
        return textSize;
    }

    public static int getTitleTextSize() {
        return titleTextSize;
    }

    public static void shrinkViewSize(boolean increase) {
        // Arguments are max then min; increasing bigImageSize from 60 adds 6 to reach 66, while
        // decreasing it from 50 would need 45, below its minimum, so it stays 50.
        bigImageSize = getSize(bigImageSize, increase, 120, 50);
        smallImageSize = getSize(smallImageSize, increase, 60, 20);
        arrowSize = getSize(arrowSize, increase, 36, 16);
        textSize = getSize(textSize, increase, 24, 12);
        titleTextSize = getSize(titleTextSize, increase, 20, 10);
    }

    public static void reset() {
        bigImageSize = 60;
        smallImageSize = 30;
        arrowSize = 24;
        textSize = 16;
        titleTextSize = 14;
    }

    // Steps the size by 10% (at least 1), keeping it within [minSize, maxSize]
    private static int getSize(int size, boolean increase, int maxSize, int minSize) {
        // Truncated ten percent: 16 gives 1.6, so 1. A step that would cross a bound is skipped
        // rather than clamped, so 12 cannot drop to 11 and 118 cannot rise to 120.
        int change = (int) (size / 100.0f * 10);
        if (change == 0) change = 1;
        if (increase) {
            if (size + change <= maxSize)
                return size + change;
        } else {
            if (size - change >= minSize)
                return size - change;
        }
        return size;
    }
}
