/*
 * Keeps one lazily created instance that saves a BadgeParser to SharedPreferences as Gson JSON
 * under a given key and restores it.
 */
package com.melbevio.xpressentry.util.badge_layout;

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

    public void saveBadgeParser(SharedPreferences sharedPreferences, BadgeParser badgeParser, String sName) {
        Gson gson = new Gson();
        String json = gson.toJson(badgeParser);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getBadgeParser already sees the new value.
        sharedPreferences.edit().putString(sName, json).apply();
    }

    public BadgeParser getBadgeParser(SharedPreferences sharedPreferences, String sName) {
        BadgeParser badgeParser;
        Gson gson = new Gson();
        String json = sharedPreferences.getString(sName, "");
        // A missing key gives "", and a parser whose fields are all null serializes to "{}"
        // because Gson omits nulls by default; both cases return null.
        if (TextUtils.isEmpty(json) || json.equals("{}")) {
            badgeParser = null;
        } else {
            badgeParser = gson.fromJson(json, BadgeParser.class);
        }

        return badgeParser;
    }
}
