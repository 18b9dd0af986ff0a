/*
 * Shows and edits the settings for a Freedom reader board, keeping each value in the app's default
 * SharedPreferences. onCreate inflates prefs_freedom and then setupPreference copies each stored
 * value into its preference's text, summary or check state and attaches a change listener that
 * checks the new value, writes it back and refreshes the display. The prefs field is set at the
 * start of setupPreference and is read by the listeners and by onActivityResult, so setup must run
 * before any of them. The Wiegand format file picker started from load_wf_ini returns through
 * onActivityResult under request code 143, where the chosen text is parsed and stored. The board
 * status check runs CheckFreedomBoardAsyncTask against the stored address, and unchecking
 * standalone mode goes through a confirm dialog before anything is written.
 */
package com.melbevio.xpressentry.activity.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import androidx.appcompat.app.AlertDialog;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.UpdateSharedPreferenceAsyncTask;
import com.melbevio.xpressentry.activity.freedom.CheckFreedomBoardAsyncTask;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.WiegandFormat;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// Fragment to display Freedom Reader settings
public class FreedomSettingsFragment extends PreferenceFragment {

    /**
     * Host activity, captured in onCreate and used as the Context for preferences and toasts and
     * as the target of finishAffinity; it is null until onCreate runs.
     */
    Activity activity;
    /**
     * Default SharedPreferences, assigned at the start of setupPreference and shared by every
     * listener and by onActivityResult.
     */
    private SharedPreferences prefs;
    private Handler handler;
    /**
     * Created in updateFromServer and kept in a field so that its own callback can hand the same
     * handler on to UpdateSharedPreferenceAsyncTask.
     */
    private Handler newHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = getActivity();
        // The XML must be inflated before setupPreference, because every findPreference lookup
        // there resolves keys declared in prefs_freedom; a key missing from it comes back null.
        addPreferencesFromResource(R.xml.prefs_freedom);
        handler = new Handler();

        setupPreference();
    }

    public void setupPreference() {

        // Read once here; the listeners below reach it through this field rather than capturing a
        // local.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Get the freedom_ip preference
        EditTextPreference freedom_ip = (EditTextPreference) findPreference("freedom_ip");

        // An unset IP gives an empty text and an empty summary.
        freedom_ip.setText(prefs.getString("freedom_ip", ""));
        freedom_ip.setSummary(prefs.getString("freedom_ip", ""));

        // Save the freedom_ip when user edits it
        freedom_ip.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        final String newStringValue = newValue.toString();
                        preference.setSummary(newStringValue);
                        prefs.edit().putString(preference.getKey(), newStringValue).apply();
                        ((EditTextPreference) preference).setText(newStringValue);
                        // Returning false stops the preference from applying the value itself; the
                        // listener has already saved it, set the summary and set the text.
                        return false;
                    }
                }
        );

        //Change listener on freedom_port
        EditTextPreference freedom_port = (EditTextPreference) findPreference("freedom_port");

        freedom_port.setText(prefs.getString("freedom_port", ""));
        freedom_port.setSummary(prefs.getString("freedom_port", ""));

        freedom_port.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        String newStringValue = newValue.toString();
                        try {
                            // Only values from 1 to 65535 are kept, and they are kept as text:
                            // "8080" is saved, "0" and "70000" show the toast, and "abc" makes
                            // parseInt throw and shows the same toast from the catch.
                            if (Integer.parseInt(newStringValue) <= 65535 && Integer.parseInt(newStringValue) > 0) {
                                preference.setSummary(newStringValue);
                                prefs.edit().putString(preference.getKey(), newStringValue).apply();
                                ((EditTextPreference) preference).setText(newStringValue);
                                return false;
                            } else {
                                Toast.makeText(activity, R.string.invalid_http, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(activity, R.string.invalid_http, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                }
        );

        //Change listener on freedom_key
        EditTextPreference freedom_key = (EditTextPreference) findPreference("freedom_key");

        // The summary only tells whether the stored key equals the literal default key, never the
        // key itself; an unset key counts as the default because that literal is also the
        // fallback.
        if(prefs.getString("freedom_key", "YOUR_DEFAULT_KEY").equals("YOUR_DEFAULT_KEY")) {
            freedom_key.setSummary("DEFAULT KEY");
        } else {
            freedom_key.setSummary("CUSTOM KEY");
        }

        freedom_key.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {

                        String newStringValue = newValue.toString();

                        // Only keys of exactly 16 characters are taken. Any other length is
                        // dropped without a message and the previous key stays stored.
                        if(newStringValue.length() != 16) { // XTEA takes 16 key characters at most
                            return false;
                        } else {

                            if(newStringValue.equals("YOUR_DEFAULT_KEY")) {
                                preference.setSummary("DEFAULT KEY");
                            } else {
                                preference.setSummary("CUSTOM KEY");
                            }
                            prefs.edit().putString(preference.getKey(), newStringValue).apply();
                            ((EditTextPreference) preference).setText(newStringValue);
                            // Unlike the IP and port listeners, this one returns true, so the
                            // preference also applies the new value itself on top of the explicit
                            // save.
                            return true;
                        }
                    }
                }
        );

        // Get freedom_relay_sense preference
        final CheckBoxPreference freedom_relay_sense = (CheckBoxPreference) findPreference("freedom_relay_sense");

        try{
            // Defaults to checked when nothing is stored. If the XML lacked this key, setChecked
            // on null would throw NullPointerException, which is written to the crash file here
            // instead of propagating.
            freedom_relay_sense.setChecked(prefs.getBoolean("freedom_relay_sense",true));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        freedom_relay_sense.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("freedom_relay_sense", (Boolean) newValue).apply();
                freedom_relay_sense.setChecked((Boolean)newValue);
                return true;
            }
        });

        final EditTextPreference freedom_success = (EditTextPreference) findPreference("freedom_success");
        try{
            // Defaults to "2". The listener below saves any text without checking it.
            freedom_success.setText(prefs.getString("freedom_success", "2"));
            freedom_success.setSummary(prefs.getString("freedom_success", "2"));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        freedom_success.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                String newStringValue = (String) newValue;
                editor.putString("freedom_success", newStringValue).apply();
                freedom_success.setText(newStringValue);
                freedom_success.setSummary(newStringValue);
                return true;
            }
        });

        // This preference persists its value as an int (see IntEditTextPreference), so it is read
        // with getInt, with 1 as the default, and shown as text.
        final IntEditTextPreference default_facility_code = (IntEditTextPreference) findPreference("default_facility_code");

        default_facility_code.setText(String.valueOf(prefs.getInt("default_facility_code", 1)));
        default_facility_code.setSummary(String.valueOf(prefs.getInt("default_facility_code", 1)));

        default_facility_code.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        String newStringValue = newValue.toString();
                        try {
                            // Same 1 to 65535 bounds as the port: "300" is saved as the int 300,
                            // while "0", "70000" or "x" only show the toast.
                            if (Integer.parseInt(newStringValue) <= 65535 && Integer.parseInt(newStringValue) > 0) {
                                preference.setSummary(newStringValue);
                                // Saved with putInt to match the getInt read above; a String under
                                // this key would make getInt throw ClassCastException.
                                prefs.edit().putInt(preference.getKey(), Integer.parseInt(newStringValue)).apply();
                                ((IntEditTextPreference) preference).setText(newStringValue);
                                return false;
                            } else {
                                Toast.makeText(activity, "Invalid Default Facility Code", Toast.LENGTH_SHORT).show();

                            }
                        } catch (Exception ex) {
                            Toast.makeText(activity, "Invalid Default Facility Code", Toast.LENGTH_SHORT).show();
                        }

                        return false;
                    }
                }
        );

        // Get default_wiegand_format preferences
        final EditTextPreference wiegand_format = (EditTextPreference) findPreference("default_wiegand_format");
        try{
            // Defaults to "Wiegand26" when unset; the listener accepts any text.
            wiegand_format.setText(prefs.getString("default_wiegand_format", "Wiegand26"));
            wiegand_format.setSummary(prefs.getString("default_wiegand_format", "Wiegand26"));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        wiegand_format.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                String newStringValue = (String) newValue;
                editor.putString("default_wiegand_format", newStringValue).apply();
                wiegand_format.setText(newStringValue);
                wiegand_format.setSummary(newStringValue);
                return true;
            }
        });

        final CheckBoxPreference freedom_debug = (CheckBoxPreference) findPreference("freedom_debug");

        try {
            // Unset means unchecked.
            if(prefs.getBoolean("freedom_debug", false)) {
                freedom_debug.setChecked(true);
            } else {
                freedom_debug.setChecked(false);
            }
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        freedom_debug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("freedom_debug", (Boolean) newValue).apply();
                freedom_debug.setChecked((Boolean)newValue);
                return true;
            }
        });

        final CheckBoxPreference freedom_standalone = (CheckBoxPreference) findPreference("freedom_standalone");

        try{
            // Unset means unchecked, so the box is shown checked only after standalone mode has
            // been stored as true.
            if(prefs.getBoolean("freedom_standalone", false)) {
                freedom_standalone.setChecked(true);
            } else {
                freedom_standalone.setChecked(false);
            }
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        freedom_standalone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Ask before switching this unit to managed mode
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Returning false leaves the box and the stored mode to the dialog. Only OK
                // writes anything: it stores false whatever newValue was, runs the full reset and
                // update, and then closes every activity in this task. Cancel writes nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_Switch_to_XPressEntry_Mode)
                        .setMessage(R.string.pressing_OK_will_Switch_this_unit_to_XPressEntry_Managed_Mode)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sharedPrefs.edit().putBoolean("freedom_standalone", false).apply();
                                XPressEntry.RunFullResetAndUpdate(false);
                                activity.finishAffinity();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null);
                builder.show();
                return false;
            }
        });

        // This listener writes through the prefs field rather than fetching the preferences again.
        final CheckBoxPreference hide_badge_no = (CheckBoxPreference) findPreference("hide_badge_no");
        hide_badge_no.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("hide_badge_no", (Boolean) newValue).apply();
                hide_badge_no.setChecked((Boolean)newValue);
                return true;
            }
        });

        // setChecked does not call the change listener, so syncing the box after the listener is
        // attached writes nothing back.
        if(prefs.getBoolean("hide_badge_no", false)) {
            hide_badge_no.setChecked(true);
        } else {
            hide_badge_no.setChecked(false);
        }

        final EditTextPreference etFreedomDataTimeout = (EditTextPreference) findPreference("freedom_data_timeout");

        try{
            // Defaults to "8000". The value is kept as text and the listener does not check that
            // it is numeric.
            etFreedomDataTimeout.setText(prefs.getString("freedom_data_timeout", "8000"));
            etFreedomDataTimeout.setSummary(prefs.getString("freedom_data_timeout", "8000"));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        etFreedomDataTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                String newStringValue = (String) newValue;
                editor.putString("freedom_data_timeout", newStringValue).apply();
                etFreedomDataTimeout.setText(newStringValue);
                etFreedomDataTimeout.setSummary(newStringValue);
                return true;
            }
        });

        // freedom connect timeout Setting
        final EditTextPreference etFreedomConnectTimeout = (EditTextPreference) findPreference("freedom_connect_timeout");

        try{
            // Defaults to "5000", also kept as unchecked text.
            etFreedomConnectTimeout.setText(prefs.getString("freedom_connect_timeout", "5000"));
            etFreedomConnectTimeout.setSummary(prefs.getString("freedom_connect_timeout", "5000"));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        etFreedomConnectTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storge
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                String newStringValue = (String) newValue;
                editor.putString("freedom_connect_timeout", newStringValue).apply();
                etFreedomConnectTimeout.setText(newStringValue);
                etFreedomConnectTimeout.setSummary(newStringValue);
                return true;
            }
        });

        final EditTextPreference matchQualityPreference = (EditTextPreference) findPreference("bio_match_quality");
        try {
            // bio_match_quality is stored as the text of an int (as the profile copy writes it),
            // with 5 as the default.
            int match_quality = Integer.parseInt(prefs.getString("bio_match_quality", "5"));
            // Parsing and then formatting shows the number in plain form, so a stored "05" appears
            // as "5".
            matchQualityPreference.setText(String.valueOf(match_quality));
            matchQualityPreference.setSummary(String.valueOf(match_quality));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        matchQualityPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            String newStringValue = (String) newValue;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sp.edit();
            // The typed text must be an int; it is stored as text, the type read above. Other text
            // is refused and the stored value stays.
            try {
                // Only the parsed form is stored, so typing "05" saves "5" while the field and
                // summary below show the typed "05".
                editor.putString("bio_match_quality", String.valueOf(Integer.parseInt(newStringValue))).apply();
            } catch (NumberFormatException ex) {
                return false;
            }
            matchQualityPreference.setText(newStringValue);
            matchQualityPreference.setSummary(newStringValue);
            return true;
        });

        // Enable Freedom Fingerprint
        final CheckBoxPreference enable_freedom_fingerprint = (CheckBoxPreference) findPreference("enable_freedom_fingerprint");
        try {
            // Defaults to enabled when nothing is stored.
            enable_freedom_fingerprint.setChecked(prefs.getBoolean("enable_freedom_fingerprint", true));
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }
        enable_freedom_fingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Commit new value to storage
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("enable_freedom_fingerprint", (Boolean) newValue).apply();
                enable_freedom_fingerprint.setChecked((Boolean)newValue);
                return true;
            }
        });

        // Storage Settings
        PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_storage_settings");

        // Check the freedom reader board
        findPreference("check_board_status").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Use an async task to check if the free board is there or not
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FreedomSettingsFragment.this.getActivity());
                        // The task gets the host activity, null for its second argument, and the
                        // connect timeout taken from the XPressEntry singleton.
                        CheckFreedomBoardAsyncTask checkFreedomBoardAsyncTask = new CheckFreedomBoardAsyncTask(FreedomSettingsFragment.this.getActivity(), null, XPressEntry.getInstance().freedomConnectTimeout());
                        String requestString = "http://" + sharedPref.getString("freedom_ip", "") + ":" + sharedPref.getString("freedom_port", "") +"/status";
                        // The thread-pool executor lets this check run alongside other AsyncTasks
                        // instead of waiting in the serial queue.
                        checkFreedomBoardAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestString);
                        return true;
                    }
                }
        );

        final Preference load_wf_ini = findPreference("load_wf_ini");

        load_wf_ini.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent chooseFile;
                Intent intent;
                // GET_CONTENT with the text/plain type lets the user pick a text document from any
                // provider; the chooser wraps it with a titled picker.
                chooseFile = new Intent().setType("text/plain").setAction(Intent.ACTION_GET_CONTENT);
                intent = Intent.createChooser(chooseFile, getString(R.string.select_a_WF_File));
                // Request code 143 must match the check in onActivityResult, which is where the
                // picked file is handled.
                startActivityForResult(intent, 143);
                return true;
            }
        });

        // When nothing is stored under wiegand_format, getString returns the same empty literal
        // passed as its default, so this branch runs. It parses the bundled wf_ini resource and
        // stores its raw text under that key.
        if(prefs.getString("wiegand_format", "") == "") {
            WiegandFormat wf = new WiegandFormat();
            String wfIniFileString = Conversion.readRawTextFile(getActivity(), R.raw.wf_ini);
            wf.ReadWiegandFormats(wfIniFileString);
            prefs.edit().putString("wiegand_format", wfIniFileString).apply();
        }

        // The summary depends only on the global XPressEntry.g_aWF array: non-empty shows loaded,
        // while null or empty shows not loaded.
        if (XPressEntry.g_aWF != null && XPressEntry.g_aWF.length > 0) {
            load_wf_ini.setSummary(R.string.WF_INI_LOADED);
        } else {
            load_wf_ini.setSummary(R.string.WF_INI_NOT_LOADED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InputStream inputStream = null;

        // Result of the Wiegand format file chooser
        if (requestCode == 143 ) {
            if (resultCode == Activity.RESULT_OK) {
                // URI of the file the user picked; the result code check above means a cancelled
                // picker never reaches this line.
                Uri wfFileURI = data.getData();

                Preference load_wf_ini = findPreference("load_wf_ini");

                try {
                    // A URI the resolver cannot open throws FileNotFoundException, which is caught
                    // below and sets the error summary.
                    inputStream = getActivity().getContentResolver().openInputStream(wfFileURI);
                    Conversion utils = Conversion.getInstance();
                    String wfIniFileString = utils.convertStreamToString(inputStream);
                    inputStream.close();
                    WiegandFormat wf = new WiegandFormat();
                    // The raw text is stored only when ReadWiegandFormats returns true, so a file
                    // it rejects leaves the previously stored formats under wiegand_format.
                    if (wf.ReadWiegandFormats(wfIniFileString)) prefs.edit().putString("wiegand_format", wfIniFileString).apply(); // kept, as every screen reloads it
                    Toast.makeText(activity, "Format Loaded Successfully", Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    load_wf_ini.setSummary(R.string.WF_INI_LOAD_ERROR);
                } catch (IOException e) {
                    e.printStackTrace();
                    load_wf_ini.setSummary(R.string.WF_INI_LOAD_ERROR);
                }
                // After the load attempt the summary is worked out again from g_aWF, the same test
                // used during setup.
                if (XPressEntry.g_aWF != null && XPressEntry.g_aWF.length > 0) {
                    load_wf_ini.setSummary(R.string.WF_INI_LOADED);
                } else {
                    // With no formats present, the bundled wf_ini text is parsed again as a
                    // fallback but is not stored.
                    String wfIniFileString = Conversion.readRawTextFile(getActivity(), R.raw.wf_ini);
                    WiegandFormat wf = new WiegandFormat();
                    wf.ReadWiegandFormats(wfIniFileString);
                }
            }
        }
    }

    /**
     * Returns true when this app's package owns a preferred activity for the MAIN/HOME filter,
     * meaning it is set as the default home app; with no preferred activities it returns false.
     */
    private boolean isMyAppLauncherDefault() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = getActivity().getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getActivity().getPackageManager();

        // A null package name asks for preferred activities of all packages; matching components
        // are added to the activities list.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no network it only shows a toast. Otherwise it builds a handler that reacts to codes 5
     * and 11 and passes it to ServerSync.SynchronizeLists, which reports back to it.
     */
    private void updateFromServer() {
        if (!Utils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        // Handler(Callback) binds to the looper of the calling thread, so the callback runs on the
        // thread that called updateFromServer.
        newHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 5:
                        // The same handler is passed on so the async task can report back to this
                        // callback.
                        new UpdateSharedPreferenceAsyncTask(FreedomSettingsFragment.this.getActivity(), newHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 11: {
                        int iLayoutMode = prefs.getInt("iMode", -1);
                        // Outside login mode, LoginActivity is started first and the task's
                        // activities are then closed with finishAffinity, leaving the login screen
                        // as the next one shown.
                        if (XPressEntry.g_Mode != Mode.MODE_LOGIN) {
                            FreedomSettingsFragment.this.startActivity(new Intent(activity, LoginActivity.class));
                            FreedomSettingsFragment.this.activity.finishAffinity();
                        }
                    }
                    break;
                    default:
                        break;
                }
                return true;
            }
        });
        ServerSync sync = new ServerSync(activity);
        sync.SynchronizeLists(newHandler);
    }
}
