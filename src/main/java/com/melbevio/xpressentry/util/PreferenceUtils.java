/*
 * Wraps SharedPreferences access. Static methods read and write the kiosk-mode flag in the default
 * preferences. Instances use a private file named after the app_name string and offer typed
 * getters and setters. The getters fall back to "" for strings, -1 for ints and false for
 * booleans. The setters use apply, which updates memory at once and writes to disk in the
 * background. getEnum instead reads XPressEntry.prefs() and maps a stored ordinal to an enum
 * constant.
 */
package com.melbevio.xpressentry.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.XPressEntry;

import java.util.Objects;

public class PreferenceUtils {

    private SharedPreferences sharedPreferences;
    public final String DISABLE_KIOSK_TEMP = "disable_kiosk_temp";

    private static final String PREF_KIOSK_MODE = "pref_kiosk_mode";


    public static boolean isKioskModeActive(final Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KIOSK_MODE, false);
    }

    public static void setKioskModeActive(final boolean active, final Context c)
    {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(PREF_KIOSK_MODE, active).apply();
    }

    public PreferenceUtils(Context context) {
        // The file name comes from the app_name resource, so every instance shares the same file.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /* String Utils */
    public String getString(String key) {
        return sharedPreferences.getString(key,"");
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key,value);
        editor.apply();
    }

    /* Integer Utils */
    public int getInt(String key) {
        // A stored -1 cannot be told apart from a missing key.
        return sharedPreferences.getInt(key,-1);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(key,value);
        editor.apply();
    }

    /* Boolean Utils*/
    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key,false);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key,value);
        editor.apply();
    }

    public static <T extends Enum<T>> T getEnum(final Class<T> enumClass, String key) {
        // Reads XPressEntry.prefs(), not this instance's file.
        final int e = XPressEntry.prefs().getInt(key, -1);
        // getEnumConstants returns null for a class that is not an enum, so requireNonNull throws
        // in that case.
        final T[] values = Objects.requireNonNull(enumClass.getEnumConstants());
        // The stored int is an ordinal. With 3 constants, 2 returns values[2], while 3 or a
        // missing key (-1) returns null. Reordering the constants changes which one a stored value
        // maps to.
        return (IntRange.inIE(e, 0, values.length)? values[e] : null);
    }

}
