package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (pref "lang_code", e.g. "es" or "pt-BR") to a
 * context's resources. An empty code leaves the device's language.
 */
public class LocaleHelper {

    public static Context setLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String langCode = prefs.getString("lang_code", "");
        if (TextUtils.isEmpty(langCode)) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(langCode.replace('_', '-'));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
