/*
 * Hosts the settings screen, which shows one preference fragment at a time in fragmentContainer
 * and switches between connection, reader and general tabs from a bottom navigation bar. The
 * freedom_standalone preference picks which connection fragment and title appear. An
 * invalid_credential launch extra starts a credential-check mode instead, left only through
 * backToSettings or the setup password dialog. Where overlay permission applies, a thin strip is
 * added across the top of the screen in onResume and removed in onPause. Broadcast receivers
 * follow the same resume/pause pairing, and reader settings broadcasts write preferences and then
 * refresh the Freedom fragment.
 */
package com.melbevio.xpressentry.activity.settings;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.common.customViewGroup;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.util.MediaPlayerUtils;
import com.melbevio.xpressentry.util.UpdateApplication;
import com.melbevio.xpressentry.util.Utils;

/**
 * Reads and writes preferences through two handles: the static sharedPrefs assigned in onCreate,
 * and prefs used for fragment_setting_id, setup_password and the reader settings values.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Tracks the fragment last placed in fragmentContainer. onRequestPermissionsResult uses it as
     * a gate, and parseReaderSetingsData reads its type; it is set to null when the navigation
     * listener gets an unknown item.
     */
    public Fragment currentFragment;
    /**
     * Used both as the log tag and as the tag that updateUI searches for in the fragment manager.
     */
    public static final String TAG = "SettingFragment";
    /**
     * These three overlay fields are assigned only by stopSwipenotiTray; onResume adds the view
     * only when all three are non-null.
     */
    private WindowManager.LayoutParams localLayoutParams;
    private customViewGroup view;
    private WindowManager manager;
    private SettingsActivity activity;
    /**
     * Static and assigned only in onCreate, so the navigation listener and the preference listener
     * depend on onCreate having run first.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Created and registered in onResume, then unregistered and set to null in onPause, so each
     * resume registers a fresh instance.
     */
    protected InvalidCertificateBroadcastReceiver mBroadcastInvalidCertificateReceiver;

    public SettingsActivity() {
        currentFragment = null;
    }

    /**
     * Each tab stores its id under fragment_setting_id (0 connection, 1 reader, 2 general) before
     * replacing the shown fragment; updateUI later compares this id with 2.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_connection:
                    SettingsActivity.this.setTitle(R.string.XPress_Server_Managed_label);
                    prefs.edit().putInt("fragment_setting_id", 0).apply();

                    PreferenceFragment connectionSettingsFragment;

                    // The standalone flag decides both the fragment and the final title, replacing
                    // the title set just above.
                    if (sharedPrefs.getBoolean("freedom_standalone", false)) {
                        SettingsActivity.this.setTitle(R.string.XPress_Freedom_Standalone_label);
                        connectionSettingsFragment = new FreedomSettingsFragment();
                    } else {
                        SettingsActivity.this.setTitle(R.string.XPress_Server_Managed_label);
                        connectionSettingsFragment = new SettingsConnectionFragment();
                    }
                    // currentFragment follows the shown fragment on tab switches, which
                    // parseReaderSetingsData depends on.
                    currentFragment = connectionSettingsFragment;
                    // replace removes the previous tab's fragment and nothing is added to the back
                    // stack, so the back key never returns to an earlier tab; onBackPressed
                    // handles it instead.
                    getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, connectionSettingsFragment).commit();
                    return true;

                case R.id.navigation_general:
                    SettingsActivity.this.setTitle(R.string.XPress_Server_Managed_label);
                    prefs.edit().putInt("fragment_setting_id", 2).apply();
                    SettingsApplicationFunctionFragment applicationFunctionSettingsFragment = new SettingsApplicationFunctionFragment();
                    currentFragment = applicationFunctionSettingsFragment;
                    // Of the three tabs, only the general tab's fragment is committed with a tag,
                    // which lets findFragmentByTag locate it later.
                    getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, applicationFunctionSettingsFragment, SettingsApplicationFunctionFragment.TAG).commit();
                    return true;

                case R.id.navigation_reader:
                    SettingsActivity.this.setTitle(R.string.XPress_Server_Managed_label);
                    prefs.edit().putInt("fragment_setting_id", 1).apply();
                    SettingsReaderFragment readerSettingsFragment = new SettingsReaderFragment();
                    currentFragment = readerSettingsFragment;
                    getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, readerSettingsFragment).commit();
                    return true;
                default:
                    currentFragment = null;
                    return false;
            }
        }
    };

    /**
     * Comes from the launch intent. It decides which fragment onCreate shows and whether
     * performBackPress asks for the setup password.
     */
    boolean bInvalidCredential = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tabs);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        activity = this;

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // Any extras bundle must carry invalid_credential as a boolean, because the cast
            // unboxes the value directly.
            bInvalidCredential = (boolean) intent.getExtras().get("invalid_credential");
        }

        // Get ActionBar and customise it
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Credential mode shows only the validation fragment and skips the overlay check, rooted
        // warning and navigation listener; backToSettings sets those up later.
        if (bInvalidCredential) {
            currentFragment = changeValidateCredentialsFragment();
        } else {
            // May open the system overlay permission screen; the answer comes back through
            // onActivityResult.
            checkDrawOverlayPermission();
            TextView txtGoogleChatMessage = findViewById(R.id.tvWarning);

            // The tvWarning banner is visible only when XPressEntry.deviceIsRooted reports true,
            // and hidden otherwise.
            if (XPressEntry.deviceIsRooted()) {
                txtGoogleChatMessage.setVisibility(View.VISIBLE);
            } else {
                txtGoogleChatMessage.setVisibility(View.GONE);
            }

            BottomNavigationView navView = findViewById(R.id.navigation);
            navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

            currentFragment = changeFragment();
        }

        // Runs in both modes, after the first fragment has been chosen.
        stopServices();
    }

    /**
     * Acts only below API 33; on newer versions the overlay is never built, so onResume skips
     * adding it. Without permission it sends the user to the system screen; with permission it
     * builds the overlay at once.
     */
    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!Settings.canDrawOverlays(this)) {
                // send user to the device settings
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, XPressEntry.DRAW_OVERLAY_REQUEST_CODE);
            } else {
                stopSwipenotiTray();
            }
        }
    }

    /**
     * Android delivers the result before onResume, so a granted permission builds the overlay in
     * time for onResume to add it; a refusal leaves the screen through onBackPressed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == XPressEntry.DRAW_OVERLAY_REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                stopSwipenotiTray();
            } else {
                onBackPressed();
            }
        }
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, XPressEntry.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Checks the network first, then storage permission. When permission is missing it only makes
     * the request, and onRequestPermissionsResult calls this method again once permission is
     * granted.
     */
    public void updateAppAfterDownload() {
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.you_are_not_connected, Toast.LENGTH_LONG).show();
        } else {
            if (!checkPermission()) {
                requestPermission();
            } else {
                UpdateApplication updateAppliaction = new UpdateApplication(this);
                updateAppliaction.execute();
            }
        }
    }

    /**
     * Only the storage request code is handled. An empty grantResults array, as from a cancelled
     * request, is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case XPressEntry.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (StoragePermission) {
                        // Retries the update only while a fragment is shown, which covers both
                        // tabs and credential mode.
                        if (currentFragment != null) {
                            updateAppAfterDownload();
                        }
                    } else {
                        // Asks again only while the system still allows a rationale, meaning the
                        // user has not chosen to stop being asked.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, XPressEntry.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds the overlay window parameters and view without attaching them; onResume attaches them
     * and onPause detaches them.
     */
    private void stopSwipenotiTray() {
        manager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        localLayoutParams = new WindowManager.LayoutParams();
        // From Android O onward, apps must use TYPE_APPLICATION_OVERLAY for overlay windows;
        // earlier versions use TYPE_SYSTEM_ALERT.
        localLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        localLayoutParams.gravity = Gravity.TOP;
        // Not focusable, so key input stays with the activity; not touch modal, so touches outside
        // the strip pass through; layout in screen lets the strip sit over the status bar area.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // All Touch events outside of this drawn screen are received by other
        // apps
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is 25 scaled density units truncated to pixels; for example, scaledDensity 2.625
        // gives 65.625, stored as 65 px.
        localLayoutParams.height = (int) (25 * getResources()
                .getDisplayMetrics().scaledDensity);
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        view = new customViewGroup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the window manager rejects the view with a bad token, the permission check runs
        // again, which may reopen the system permission screen.
        if (manager != null && view != null && localLayoutParams != null) {
            try {
                manager.addView(view, localLayoutParams);
            } catch (WindowManager.BadTokenException e) {
                checkDrawOverlayPermission();
            }
        }
        // onPause sets the receivers to null, so they are rebuilt here on each resume before
        // registering.
        if (mBroadcastInvalidCertificateReceiver == null) {
            mBroadcastInvalidCertificateReceiver = new InvalidCertificateBroadcastReceiver();
        }
        IntentFilter filterInvalid = new IntentFilter();
        filterInvalid.addAction("com.melbevio.xpressentry.action.require_credential_reauthorize");
        filterInvalid.addAction("com.melbevio.xpressentry.action.wipe_device");
        filterInvalid.addAction("com.melbevio.xpressentry.action.reset_database_please");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastInvalidCertificateReceiver, filterInvalid);

        if (mReaderSettingsReceiver == null) {
            mReaderSettingsReceiver = new ReaderSettingsReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mReaderSettingsReceiver, mReaderSettingsReceiver.buildIntentFilter());

        isKeylinkServiceRunning(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeViewImmediate throws IllegalArgumentException for a view that is not attached, for
        // example after a failed addView; here that case is only logged.
        try {
            if (manager != null && view != null)
                manager.removeViewImmediate(view);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onPause: overlay permission issue");
        }
        if (mBroadcastInvalidCertificateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastInvalidCertificateReceiver);
            mBroadcastInvalidCertificateReceiver = null;
        }
        if (mReaderSettingsReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReaderSettingsReceiver);
            mReaderSettingsReceiver = null;
        }
    }

    /**
     * Scans all running services with no count limit and returns true on the first class name
     * match. Any exception shows a toast and falls through to false.
     */
    public static boolean isKeylinkServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if ("com.example.myservice".equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.error_checking_service_status, Toast.LENGTH_SHORT).show();

        }
        return false;
    }


    /**
     * Chooses the connection fragment the same way the connection tab does, but it does not write
     * fragment_setting_id.
     */
    private Fragment changeFragment() {
        PreferenceFragment fr;
        if (sharedPrefs.getBoolean("freedom_standalone", false)) {
            setTitle(R.string.XPress_Freedom_Standalone_label);
            fr = new FreedomSettingsFragment();
        } else {
            setTitle(R.string.XPress_Server_Managed_label);
            fr = new SettingsConnectionFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fr).commit();
        return fr;
    }

    /**
     * The tag lets onBackPressed, popBackFragmentBaseActivity and onOptionsItemSelected detect
     * credential mode by lookup.
     */
    protected Fragment changeValidateCredentialsFragment() {
        setTitle(R.string.XPress_Server_Managed_label);

        Fragment fr = new ValidateCredentialFragment();
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fr, "ValidateCredentialFragment").commit();
        return fr;
    }

    /**
     * For update_reader_profile, refreshes the fragment tagged TAG only when the last chosen tab
     * id is 2. The cast requires that fragment to be a SettingsApplicationFunctionFragment, and
     * the intent's action must not be null.
     */
    @Override
    public void updateUI(Intent intent) {
        super.updateUI(intent);
        if (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile")) {
            Fragment savedFragment = getFragmentManager().findFragmentByTag(TAG);
            if (savedFragment != null) {
                SettingsApplicationFunctionFragment settingsFragment = (SettingsApplicationFunctionFragment) savedFragment;
                if (prefs.getInt("fragment_setting_id", -1) == 2)
                    settingsFragment.updateUI();
            }
        }
    }

    /**
     * While the credential fragment is present, back goes through performBackPress; otherwise it
     * leaves settings.
     */
    @Override
    public void onBackPressed() {
        Fragment savedFragment = getFragmentManager().findFragmentByTag("ValidateCredentialFragment");
        if (savedFragment != null) {
            performBackPress();
        } else {
            handleBackPress();
        }
    }

    /**
     * Gives the base class's pop-back path the same credential-mode check as the back key.
     */
    public void popBackFragmentBaseActivity() {
        Fragment savedFragment = getFragmentManager().findFragmentByTag("ValidateCredentialFragment");
        if (savedFragment != null) {
            performBackPress();
        } else {
            super.popBackFragmentBaseActivity();
        }
    }

    /**
     * After an invalid credential launch, leaving needs the stored setup_password. If none is
     * stored, back does nothing; otherwise the password dialog opens. Without that launch flag,
     * the regular tabs are restored directly.
     */
    private void performBackPress() {
        if (bInvalidCredential) {
            String setupCredential = prefs.getString("setup_password", "");
            if (!setupCredential.equals("")) {
                showAlertDialogWithEditText(setupCredential);
            }
        } else {
            backToSettings();
        }
    }

    /**
     * Standalone mode returns to FreedomActivity; server mode sets back_arrow and returns to
     * StartupActivity. finishAffinity then finishes this activity and those below it in the task
     * that share its affinity.
     */
    private void handleBackPress() {
        Intent intent;
        if (sharedPrefs.getBoolean("freedom_standalone", false)) {
            intent = new Intent(getApplicationContext(), FreedomActivity.class);
        } else {
            sharedPrefs.edit().putBoolean("back_arrow", true).apply();
            intent = new Intent(getApplicationContext(), StartupActivity.class);
        }
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Repeats the normal setup from onCreate, apart from the rooted warning, and replaces the
     * credential fragment with the connection fragment.
     */
    public void backToSettings() {
        checkDrawOverlayPermission();
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        currentFragment = changeFragment();
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    public void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's
        // current value.
        try {
            // Get the default SharedPreferences object for the context
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

            // Get the value associated with the preference's key (default is an empty string)
            String savedValue = preferences.getString(preference.getKey(), "");

            // Feeds the stored value through the listener right away so the summary shows at once;
            // the boolean result is ignored here. A key stored as a non-string type makes
            // getString throw, which the catch below logs.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                    preference,
                    savedValue);
        } catch (Exception ex) {
            // The stack trace is passed to CrashReport.writeToFile and also logged, so a failed
            // binding never reaches the caller.
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("SettingsTabActivity", "onPreferenceChange: ", ex);
        }
    }


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */

    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String stringValue = newValue.toString();

            try {
                // Shows the display entry that matches the value, or clears the summary when no
                // entry matches (index -1). For example, entries Front and Back with values 3 and
                // 7, given 7, yield index 1, summary Back and current_door_id 7.
                if (preference instanceof ListPreference) {
                    final String val = newValue.toString();
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(val);
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

                    // These key branches need the value to be an entry value that parses as an
                    // integer; otherwise the exception goes to the catch and the method returns
                    // false.
                    if (preference.getKey().equals("current_door")) {
                        sharedPrefs.edit().putInt("current_door_id", Integer.parseInt(listPreference.getEntryValues()[index].toString())).apply();
                    } else if (preference.getKey().equals("verification_zone")) {
                        sharedPrefs.edit().putInt("current_verify_zone_id", Integer.parseInt(listPreference.getEntryValues()[index].toString())).apply();
                    } else if (preference.getKey().equals("muster_zone")) {
                        XPressEntry.getInstance().setMusterToZoneID(Integer.parseInt(listPreference.getEntryValues()[index].toString()));
                    } else if (preference.getKey().equals("verification_zone")) {
                        sharedPrefs.edit().putInt("current_zone_id", Integer.parseInt(listPreference.getEntryValues()[index].toString())).apply();
                    }
                    // Returning true lets the framework store the list value. The other branches
                    // store the value themselves and return false, so the framework does not store
                    // it.
                    return true;
                } else if (preference instanceof EditTextPreference) {
                    preference.setSummary(stringValue);
                    sharedPrefs.edit().putString(preference.getKey(), stringValue).apply();
                    ((EditTextPreference) preference).setText(stringValue);
                } else if (preference instanceof CheckBoxPreference) {
                    preference.setSummary(stringValue);
                    // parseBoolean yields true only for the text true, ignoring case; any other
                    // text stores false and unchecks the box.
                    boolean bool_value = Boolean.parseBoolean(stringValue);
                    sharedPrefs.edit().putBoolean(preference.getKey(), bool_value).apply();
                    ((CheckBoxPreference) preference).setChecked(bool_value);
                }
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                Log.e("SettingsTabActivity", "onPreferenceChange: ", ex);
            }
            // Reached by the text and checkbox branches, by other preference types and after an
            // exception.
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Fragment savedFragment = getFragmentManager().findFragmentByTag("ValidateCredentialFragment");
            if (savedFragment == null) {
                sharedPrefs.edit().putBoolean("back_arrow", true).apply();
                Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
                startActivity(intent);
                finishAffinity();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-cancelable dialog with a password field limited to 16 characters. The OK handler
     * compares trimmed input with the stored password and restores the tabs on a match.
     */
    private void showAlertDialogWithEditText(final String setup_password) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edittext.setSelection(edittext.getText().length());
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        alert.setMessage(R.string.enter_settings_password);
        alert.setTitle(R.string.app_name);
        alert.setCancelable(false);
        alert.setView(edittext);

        // AlertDialog closes after any button click, so an empty or wrong entry shows its toast
        // and the user must press back again to retry.
        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (TextUtils.isEmpty(edittext.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), R.string.enter_password_to_go_back, Toast.LENGTH_SHORT).show();
                } else if (!setup_password.equals(edittext.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), R.string.incorrect_Password, Toast.LENGTH_SHORT).show();
                } else {
                    backToSettings();
                    dialog.dismiss();
                }
            }
        });
        // Cancel only closes the dialog, which leaves the credential fragment in place.
        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Exposes the launch-mode flag read from the intent in onCreate.
     */
    public boolean isInvalidCredential() {
        return bInvalidCredential;
    }

    //----------------------------------------------------------------------------------------------
    //                                 READER SETTINGS BROADCAST RECEIVER
    //----------------------------------------------------------------------------------------------
    private ReaderSettingsReceiver mReaderSettingsReceiver;

    /**
     * Listens for one action, and only from the local broadcast manager, between onResume and
     * onPause.
     */
    private class ReaderSettingsReceiver extends BroadcastReceiver {

        public IntentFilter buildIntentFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.melbevio.xpressentry.action.READER_SETTINGS_INFO");

            return filter;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null &&
                        intent.getAction().contentEquals("com.melbevio.xpressentry.action.READER_SETTINGS_INFO")
                        && intent.getExtras() != null) {
                    // A data extra that is not a String throws ClassCastException, which the catch
                    // below logs; a null value is skipped.
                    String value = (String) intent.getExtras().get("data");
                    if (value != null)
                        parseReaderSetingsData(value);

                }
            } catch (Exception ex) {
                Log.e(TAG, "onReceive: ", ex);
            }
        }
    }


    /**
     * Acts only while the Freedom settings fragment is current; on other tabs the broadcast is
     * ignored. Each key is written only when key= appears in the text, using the value
     * CoreDatabase.ParseURL extracts for it.
     */
    private void parseReaderSetingsData(String value) {
        Fragment savedFragment = currentFragment;
        if (savedFragment instanceof FreedomSettingsFragment) {

            if (value.contains("freedom_ip=")) {
                prefs.edit().putString("freedom_ip", CoreDatabase.ParseURL(value, "freedom_ip")).apply();
            }

            if (value.contains("freedom_port=")) {
                prefs.edit().putString("freedom_port", CoreDatabase.ParseURL(value, "freedom_port")).apply();
            }

            if (value.contains("freedom_relay_sense=")) {
                prefs.edit().putBoolean("freedom_relay_sense", Boolean.parseBoolean(CoreDatabase.ParseURL(value, "freedom_relay_sense"))).apply();
            }

            if (value.contains("freedom_success=")) {
                prefs.edit().putString("freedom_success", CoreDatabase.ParseURL(value, "freedom_success")).apply();
            }

            if (value.contains("freedom_debug=")) {
                prefs.edit().putBoolean("freedom_debug", Boolean.parseBoolean(CoreDatabase.ParseURL(value, "freedom_debug"))).apply();
            }

            if (value.contains("freedom_data_timeout=")) {
                prefs.edit().putString("freedom_data_timeout", CoreDatabase.ParseURL(value, "freedom_data_timeout")).apply();
            }

            if (value.contains("freedom_connect_timeout=")) {
                prefs.edit().putString("freedom_connect_timeout", CoreDatabase.ParseURL(value, "freedom_connect_timeout")).apply();
            }

            if (value.contains("bio_match_quality=")) {
                // Parsing and re-stringifying normalizes the number, so 075 is stored as 75.
                // Non-numeric text throws into onReceive's catch, and the writes after it, the
                // beep and the refresh are then skipped while earlier writes remain.
                prefs.edit().putString("bio_match_quality", String.valueOf(Integer.parseInt(CoreDatabase.ParseURL(value, "bio_match_quality")))).apply();
            }

            if (value.contains("enable_freedom_fingerprint=")) {
                prefs.edit().putBoolean("enable_freedom_fingerprint", Boolean.parseBoolean(CoreDatabase.ParseURL(value, "enable_freedom_fingerprint"))).apply();
            }

            if (value.contains("default_facility_code=")) {
                // Stored as an int, unlike the string-stored timeouts and port, so readers of this
                // key must use getInt.
                prefs.edit().putInt("default_facility_code", Integer.parseInt(CoreDatabase.ParseURL(value, "default_facility_code"))).apply();
            }

            if (value.contains("default_wiegand_format=")) {
                prefs.edit().putString("default_wiegand_format", CoreDatabase.ParseURL(value, "default_wiegand_format")).apply();
            }
            // The beep confirms receipt, and setupPreference reloads the fragment so the new
            // values show on screen.
            MediaPlayerUtils.getInstance().playSound(getApplicationContext(), R.raw.beep);
            ((FreedomSettingsFragment) currentFragment).setupPreference();

        }
    }
}
