/*
 * Builds the connection settings screen and wires its entries to the default SharedPreferences.
 * The server address and port listeners save the new value themselves and then stop the background
 * services. The SSL checkbox shows or hides the HTTPS port and certificate-validation entries and
 * records the URL scheme. Click handlers start a server reachability check, a list synchronisation
 * whose handler chains a preference update and may return to login, or a confirmed full reset. The
 * activity and preferences fields are set in onCreate before setupPreference runs, and the
 * listeners depend on both.
 */
package com.melbevio.xpressentry.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.CheckServerAsyncTask;
import com.melbevio.xpressentry.activity.common.UpdateSharedPreferenceAsyncTask;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;
import com.melbevio.xpressentry.util.Utils;

public class SettingsConnectionFragment extends PreferenceFragment {
    /**
     * Host activity captured in onCreate; the listeners use it for toasts, for stopping services
     * and for finishAffinity.
     */
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Replaced on each update request; the callback refers to this field so it can hand the same
     * handler on to UpdateSharedPreferenceAsyncTask.
     */
    private Handler newHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Must come before setupPreference, because findPreference only returns entries inflated
        // from this XML and the casts there would otherwise yield null.
        addPreferencesFromResource(R.xml.pref_connection);

        setupPreference();
    }

    private void setupPreference() {
        final PreferenceCategory pref_connection = (PreferenceCategory) findPreference("pref_connection");

        final EditTextPreference ipAddressPref = (EditTextPreference) findPreference("ip_address");
        // Text and summary are seeded from the stored value, or an empty string when nothing is
        // stored yet.
        ipAddressPref.setText(prefs.getString("ip_address", ""));
        ipAddressPref.setSummary(prefs.getString("ip_address", ""));
        ipAddressPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String newNumber = newValue.toString();
                preference.setSummary(newNumber);
                prefs.edit().putString(preference.getKey(), newNumber).apply();
                ((EditTextPreference) preference).setText(newNumber);

                stopServices();

                // Returning false stops the framework from persisting the value itself; the
                // explicit put above is the only write.
                return false;
            }
        });

        final EditTextPreference httpPortPref = (EditTextPreference) findPreference("http_port");
        httpPortPref.setText(prefs.getString("http_port", ""));
        httpPortPref.setSummary(prefs.getString("http_port", ""));
        httpPortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                final String newHttpPort = newValue.toString();
                try {
                    // Accepts 1 to 65535 inclusive. For example, "8080" is stored, "0" or "70000"
                    // falls through to the toast, and "abc" or "" throws NumberFormatException,
                    // which the catch turns into the same toast.
                    if (Integer.parseInt(newHttpPort) <= 65535 && Integer.parseInt(newHttpPort) > 0) {
                        preference.setSummary(newHttpPort);
                        prefs.edit().putString(preference.getKey(), newHttpPort).apply();
                        ((EditTextPreference) preference).setText(newHttpPort);

                        stopServices();
                        // Both paths return false, so a rejected port leaves the stored value and
                        // the summary unchanged.
                        return false;
                    }
                    Toast.makeText(activity, R.string.invalid_http, Toast.LENGTH_SHORT).show();
                } catch (final Exception e) {
                    Toast.makeText(activity, R.string.invalid_http, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });

        final EditTextPreference httpsETP = (EditTextPreference) findPreference("https_port");
        httpsETP.setText(prefs.getString("https_port", ""));
        httpsETP.setSummary(prefs.getString("https_port", ""));
        httpsETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                final String newHttpsPort = newValue.toString();
                try {
                    // Same 1 to 65535 rule as the HTTP port; an out-of-range or non-numeric value
                    // only shows the HTTPS toast.
                    if (Integer.parseInt(newHttpsPort) <= 65535 && Integer.parseInt(newHttpsPort) > 0) {
                        preference.setSummary(newHttpsPort);
                        prefs.edit().putString(preference.getKey(), newHttpsPort).apply();
                        ((EditTextPreference) preference).setText(newHttpsPort);

                        stopServices();
                        return false;
                    }
                    Toast.makeText(activity, R.string.invalid_https, Toast.LENGTH_SHORT).show();
                } catch (final Exception e) {
                    Toast.makeText(activity, R.string.invalid_https, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });

        final CheckBoxPreference validate_service_certificate = (CheckBoxPreference) findPreference("validate_service_certificate");
        validate_service_certificate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Returns true, so the framework also persists the new value under this
                // preference's key, in addition to the explicit put.
                final Boolean value = (Boolean) newValue;
                prefs.edit().putBoolean("validate_service_certificate", value).apply();
                validate_service_certificate.setChecked(value);

                return true;
            }
        });

        final Preference resetListsPref = findPreference("reset_update_lists");
        final CheckBoxPreference use_ssl = (CheckBoxPreference) findPreference("use_ssl");
        final Preference checkServerPref = findPreference("check_server");


        final Preference updatePref = findPreference("update_lists");
        updatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                updateFromServer();
                return true;
            }
        });

        checkServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                final CheckServerAsyncTask serverCheck = new CheckServerAsyncTask(getActivity());
                prefs.getString("ip_address", "");
                Utils.getPort(getActivity());
                // Builds the test URL through XPressEntry with an empty path. THREAD_POOL_EXECUTOR
                // lets the check run alongside other AsyncTasks instead of queuing on the serial
                // default executor.
                final String testUrl = XPressEntry.getInstance().buildUrl("");

                serverCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, testUrl);
                return true;
            }
        });

        resetListsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Nothing runs until the user confirms; the cancel button has no listener, so it
                // only dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_Reset)
                        .setMessage(R.string.pressing_Yes_will_clear_then_update)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // After the reset is started, finishAffinity closes this activity
                                // and those below it in the same task.
                                XPressEntry.RunFullResetAndUpdate(false);
                                activity.finishAffinity();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null).show();
                return true;
            }
        });

        // Sets the initial visibility: the HTTPS port and certificate entries are shown only when
        // use_ssl is stored as true. A NullPointerException here is written to the crash report
        // file, and setup then continues.
        try {
            if (prefs.getBoolean("use_ssl", false)) {
                pref_connection.addPreference(httpsETP);
                pref_connection.addPreference(validate_service_certificate);
                use_ssl.setChecked(true);
            } else {
                pref_connection.removePreference(httpsETP);
                pref_connection.removePreference(validate_service_certificate);
                use_ssl.setChecked(false);
            }
        } catch (final NullPointerException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        // Returns true so the checkbox state is also persisted by the framework. Besides toggling
        // the two dependent entries, it stores "https" or "http" under url_extention.
        use_ssl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                final Boolean isUsingHTTPS = (Boolean) newValue;
                prefs.edit().putBoolean("use_ssl", isUsingHTTPS).apply();
                use_ssl.setChecked(isUsingHTTPS);
                if (isUsingHTTPS) {
                    pref_connection.addPreference(httpsETP);
                    pref_connection.addPreference(validate_service_certificate);
                    prefs.edit().putString("url_extention", "https").apply();
                } else {
                    pref_connection.removePreference(httpsETP);
                    pref_connection.removePreference(validate_service_certificate);
                    prefs.edit().putString("url_extention", "http").apply();
                }

                return true;
            }
        });
    }

    /**
     * Stops with a toast when there is no network. Otherwise it passes a fresh handler to
     * ServerSync.SynchronizeLists, and what that handler does depends on the message code it
     * receives back.
     */
    private void updateFromServer() {
        if (!Utils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        // A Handler built this way binds to the looper of the calling thread, which is the UI
        // thread for a preference click, so the callback runs there.
        newHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                switch (msg.what) {
                    case 5: {
                        // On what 5, starts UpdateSharedPreferenceAsyncTask on the thread pool and
                        // hands it this same handler.
                        new UpdateSharedPreferenceAsyncTask(getActivity(), newHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    }
                    case 11: {
                        // On what 11, opens LoginActivity and clears the task unless the app is
                        // already in login mode.
                        if (XPressEntry.g_Mode != Mode.MODE_LOGIN) {
                            startActivity(new Intent(activity, LoginActivity.class));
                            activity.finishAffinity(); // close all activities in stack
                        }

                        break;
                    }
                }
                // Every message is reported as handled, including codes with no case.
                return true;
            }
        });
        new ServerSync(activity).SynchronizeLists(newHandler);
    }

    /**
     * Stops the three services in order and then clears XPressEntry.g_AppRunning. If any step
     * throws, the remaining steps are skipped and the exception is only written to the crash
     * report file.
     */
    public void stopServices() {
        try {
            activity.stopService(new Intent(activity, SyncService.class));
            activity.stopService(new Intent(activity, ServerCheckService.class));
            activity.stopService(new Intent(activity, ActivityWipeService.class));
            XPressEntry.g_AppRunning = false;
        } catch (final Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }
}
