/*
 * A lazily created single instance saves a BadgeParser to SharedPreferences as Gson JSON under a
 * caller-given key and reads it back.
 */
package com.melbevio.xpressentry.utils.badge_layout;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class CustomBadgeUtils {
    private static final String TAG = "CustomBadgeUtils";
    private static CustomBadgeUtils instance;

    private CustomBadgeUtils() {
    }

    public static CustomBadgeUtils get() {
        if (instance == null) {
            instance = new CustomBadgeUtils();
        }
        return instance;
    }

    public void saveBadgeParser(SharedPreferences sharedPreferences, BadgeParser badgeParser, String PREFS_BADGE) {
        Gson gson = new Gson();
        String strObject = gson.toJson(badgeParser);
        // apply writes to disk in the background.
        sharedPreferences.edit().putString(PREFS_BADGE, strObject).apply();
    }

    public BadgeParser getBadgeParser(SharedPreferences sharedPreferences, String PREFS_BADGE) {
        Gson gson = new Gson();
        String json = sharedPreferences.getString(PREFS_BADGE, "");

        // A missing key, an empty string, or "{}" (what Gson writes when every field is null)
        // gives null.
        if(TextUtils.isEmpty(json) || json.equals("{}")){
            return null;
        }
        // Restores the fields straight from the JSON; parseBadge is not run again.
        BadgeParser badgeParser = gson.fromJson(json, BadgeParser.class);
        return badgeParser;
    }
}
