/*
 * Builds the application-function settings screen from an XML preference resource and wires a
 * click or change handler onto each entry, from launcher and kiosk control through backup,
 * language choice, restart and exit. onCreate inflates the preferences and then setupPreference
 * reads two flags from default SharedPreferences that decide which entries are removed and which
 * handlers are attached. The launcher, exit and restart flows share the helpers
 * isMyAppLauncherDefault, resetPreferredLauncherAndOpenChooser and the dialog methods. The nested
 * adapter fills the language dialog and, on a tap, stores the chosen code and starts
 * StartupActivity.
 */
package com.melbevio.xpressentry.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.FakeLauncherActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.LanguageInfo;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;
import com.melbevio.xpressentry.util.PreferenceUtils;
import com.melbevio.xpressentry.util.XPEPasswordValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class SettingsApplicationFunctionFragment extends PreferenceFragment  {
    public static final String TAG = "SettingFragment";
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Both flags are read once in setupPreference and then cached; updateUI and the exit dialog
     * use these cached values, so a later change to the stored preferences is not seen until the
     * fragment is created again.
     */
    boolean bFreedomSettings, bDisableLauncher;
    Activity activity;
    /**
     * Parent category from which choose_launcher, enable_quitting and setup_password are removed
     * when their flags turn them off.
     */
    PreferenceCategory pref_connection;
    Preference choose_launcher;

    /**
     * Shared with the nested adapter, which reassigns it to the same default preferences in
     * onBindViewHolder.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // The resource must be loaded before setupPreference runs, because every findPreference
        // lookup there depends on it.
        addPreferencesFromResource(R.xml.pref_application_function);

        setupPreference();
    }

    private void setupPreference() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // freedom_standalone defaults to false, so the quitting and setup-password entries are
        // hidden unless the key was explicitly set to true.
        bFreedomSettings = prefs.getBoolean("freedom_standalone", false);
        // disable_launcher defaults to true, so the choose-launcher entry is removed unless the
        // key was explicitly stored as false.
        bDisableLauncher = prefs.getBoolean("disable_launcher", true);
        pref_connection = (PreferenceCategory) findPreference("pref_connection");

        final Preference backup = findPreference("backup");
        final Preference updateApp = findPreference("update_app");
        final Preference choose_language= findPreference("choose_language");
        choose_launcher = findPreference("choose_launcher");
        final Preference keylinkService = findPreference("keylink_service");
        final Preference keylinkStatus = findPreference("keylink_status");
        final Preference crashListClear = findPreference("crashlist_clear");

        final Preference restart_app = findPreference("restart_app");

        final CheckBoxPreference enable_quitting = (CheckBoxPreference) findPreference("enable_quitting");

        final EditTextPreference setupPassword = (EditTextPreference) findPreference("setup_password");

        final CheckBoxPreference lock_screen_visibility = (CheckBoxPreference) findPreference("lock_screen_visibility");

        // The listener writes the key itself and sets the checkbox, then returns true so the
        // framework also accepts the same new value.
        lock_screen_visibility.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefs.edit().putBoolean("lock_screen_visibility", (Boolean) newValue).apply();
                lock_screen_visibility.setChecked((Boolean) newValue);
                return true;
            }
        });

        final CheckBoxPreference verbose_log = (CheckBoxPreference) findPreference("enable_verbose_log_output");

        verbose_log.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefs.edit().putBoolean("enable_verbose_log_output", (Boolean) newValue).apply();
                verbose_log.setChecked((Boolean) newValue);
                return true;
            }
        });


        // Brings the checkbox in line with the stored value, treating a missing key as false; a
        // NullPointerException here is written to the crash file rather than thrown.
        try {
            if (prefs.getBoolean("lock_screen_visibility", false)) {
                lock_screen_visibility.setChecked(true);
            } else {
                lock_screen_visibility.setChecked(false);
            }
        } catch (NullPointerException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        // Opens the home chooser only when this package is not already the preferred home app, and
        // marks kiosk mode inactive at the same time; otherwise it only shows a toast.
        choose_launcher.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {
                PackageManager pm = activity.getPackageManager();
                if (!isMyAppLauncherDefault()) {
                    resetPreferredLauncherAndOpenChooser(getActivity().getApplicationContext());
                    PreferenceUtils.setKioskModeActive(false, getActivity());
                } else {
                    Toast.makeText(getActivity(), R.string.already_set, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        final Preference exit = findPreference("exit");
        // Exit is gated twice: the password validator for MODE_EXIT must answer allow before the
        // confirmation dialog appears at all.
        exit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {

                XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_EXIT,getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                    @Override
                    public void onResult(boolean allow) {
                        if (allow)
                            showExitAppDialog();

                    }
                });


                return true;
            }
        });




        // Returning false leaves the click unconsumed after the crash file is deleted.
        crashListClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {

                CrashReport.deleteFile();

                return false;
            }
        });

        keylinkService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, in which case the click does nothing.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.melbevio.keylink");
                if (intent != null) {
                    startActivity(intent);
                }
                return false;
            }
        });
        keylinkStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {
                // setPackage limits the broadcast to receivers inside that one package instead of
                // any app that listens for the action.
                Intent intent = new Intent();
                intent.setAction("com.melbevio.keylink.boot");
                intent.setPackage("com.melbevio.keylink");
                getActivity().sendBroadcast(intent);
                return false;
            }
        });

        // to backup data from Xpress Entry Database
        PreferenceCategory storagePref = (PreferenceCategory) findPreference("pref_key_storage_settings");
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {
                // When encrypt_database is true the backup is refused outright with an information
                // dialog, and no file is touched.
                boolean isDBEncrypted = prefs.getBoolean("encrypt_database", false);
                if (isDBEncrypted) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.oppps)
                            .setMessage(R.string.you_are_not_allowed_to_take_Backup)
                            .setPositiveButton(R.string.button_ok, null)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.confirm_Backup)
                            .setMessage(R.string.are_you_sure_you_want_to_backup)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        // Backup Database
                                        File sd = new File(Environment.getExternalStorageDirectory() + "/XpressEntry");
                                        // mkdirs is attempted once; if the directory still cannot
                                        // be written, canWrite is false and the whole backup is
                                        // skipped with no message.
                                        if (!sd.exists()) {
                                            sd.mkdirs();
                                        }
                                        File data = Environment.getDataDirectory();

                                        if (sd.canWrite()) {
                                            // The relative path is joined to the system data
                                            // directory; java.io.File collapses the doubled
                                            // slashes, giving the app's databases/xpe.db file.
                                            String currentDBPath = "//data//com.melbevio.xpressentry//databases//xpe.db";
                                            // The current time in milliseconds makes each backup
                                            // name unique, e.g. a value of 12345 yields
                                            // xpe_12345.db, so earlier backups are never
                                            // overwritten.
                                            String backupDBPath = "xpe_" + System.currentTimeMillis() + ".db";
                                            File currentDB = new File(data, currentDBPath);
                                            File backupDB = new File(sd, backupDBPath);

                                            // A missing source database ends the handler silently:
                                            // no copy and no success toast.
                                            if (currentDB.exists()) {
                                                FileChannel src = new FileInputStream(currentDB).getChannel();
                                                FileChannel dst = null;
                                                try {
                                                    dst = new FileOutputStream(backupDB).getChannel();
                                                    // Copies the whole file in one channel transfer,
                                                    // from position 0 for src.size() bytes.
                                                    dst.transferFrom(src, 0, src.size());
                                                } finally {
                                                    // Both channels are closed in finally so a failed
                                                    // transfer still releases them; the exception then
                                                    // reaches the outer catch and is logged to the crash
                                                    // file.
                                                    src.close();
                                                    if (dst != null)
                                                        dst.close();
                                                }
                                                // notify that the backup succeeded
                                                Toast.makeText(getActivity(), R.string.backup_is_successful_to_Internal_memory, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (Exception _e) {
                                        CrashReport.writeToFile(CrashReport.getStackTrace(_e));
                                        _e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();
                }
                return true;
            }
        });


        updateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference _preference) {
                // Assumes the host is SettingsActivity; any other host activity makes this cast
                // throw.
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                settingsActivity.updateAppAfterDownload();

                return true;
            }
        });

        // Removal happens before the language handler is wired; updateUI repeats the same check
        // later.
        if (bDisableLauncher)
            pref_connection.removePreference(choose_launcher);

        choose_language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The list is rebuilt on every click, with ten fixed entries whose display names
                // map to two-letter codes, e.g. Spanish to es; the adapter shows them in this
                // order.
                List<LanguageInfo> languageInfos=new ArrayList<>();
                View view= getActivity().getLayoutInflater().inflate(R.layout.dialog_chooselanguage,null);
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

                RecyclerView recyclerLanguageList=(RecyclerView)view.findViewById(R.id.recyclerLanguageList);
                LanguageInfo languageInfo=new LanguageInfo();
                languageInfo.setLanguage("English");
                languageInfo.setLanguageCode("en");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Arabic");
                languageInfo.setLanguageCode("ar");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("French");
                languageInfo.setLanguageCode("fr");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Portuguese");
                languageInfo.setLanguageCode("pt");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Spanish");
                languageInfo.setLanguageCode("es");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("German");
                languageInfo.setLanguageCode("de");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Hindi");
                languageInfo.setLanguageCode("hi");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Japanese");
                languageInfo.setLanguageCode("ja");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Italian");
                languageInfo.setLanguageCode("it");
                languageInfos.add(languageInfo);

                languageInfo=new LanguageInfo();
                languageInfo.setLanguage("Chinese");
                languageInfo.setLanguageCode("zh");
                languageInfos.add(languageInfo);






                // The dialog only shows the list; the choice itself is handled by the adapter's
                // row click, which stores the code and starts StartupActivity.
                LanguageListAdapter adapter=new LanguageListAdapter(languageInfos,activity);
                recyclerLanguageList.setLayoutManager(new LinearLayoutManager(activity));
                recyclerLanguageList.setAdapter(adapter);
                dialogBuilder.setView(view);
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                return true;
            }
        });

        restart_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRestartAppDialog();
                return true;
            }
        });

        // With freedom mode on, the quitting checkbox and setup password stay visible and get
        // listeners; with it off, both are removed from the connection category.
        if (bFreedomSettings) {

            enable_quitting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs.edit().putBoolean("enable_quitting", (Boolean) newValue).apply();
                    enable_quitting.setChecked((Boolean) newValue);
                    return true;
                }
            });
            // An empty stored string counts as no password, so the summary only ever says whether
            // a password exists and never shows it.
            String setupPasswordStr = prefs.getString("setup_password", "");
            if (setupPasswordStr.equals("")) {
                setupPassword.setText("");
                setupPassword.setSummary(R.string.not_set);
            } else {
                setupPassword.setText(setupPasswordStr);
                setupPassword.setSummary(R.string.pass_set);
            }
            // One password value feeds several keys: for input abc, setup_password and
            // pass_exit_app become abc and both need_pass flags become true; for an empty input
            // both flags become false and the summary shows not_set.
            setupPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object _newValue) {
                    String newValue = _newValue.toString();
                    if (newValue.equals(""))
                        preference.setSummary(R.string.not_set);
                    else
                        preference.setSummary(R.string.pass_set);

                    // Each line runs its own edit and apply, so the four keys are written as
                    // separate asynchronous commits rather than one batch.
                    prefs.edit().putString(preference.getKey(), newValue).apply();
                    prefs.edit().putBoolean("need_pass_settings", !TextUtils.isEmpty(newValue)).apply();
                    prefs.edit().putBoolean("need_pass_exit_app", !TextUtils.isEmpty(newValue)).apply();
                    prefs.edit().putString("pass_exit_app", newValue).apply();

                    ((EditTextPreference) preference).setText(newValue);

                    // The listener applies the value itself through the edits and setText, and
                    // returns false so the framework does not apply it a second time.
                    return false;
                }
            });

        } else {
            pref_connection.removePreference(enable_quitting);
            pref_connection.removePreference(setupPassword);

        }

    }

    /**
     * Callable after creation to hide the launcher entry again; removePreference on an entry
     * already removed just returns false.
     */
    public void updateUI() {
        if (bDisableLauncher)
            pref_connection.removePreference(choose_launcher);
        else
            Log.e(TAG, "updateUI: ");
    }

    /**
     * Asks PackageManager for every preferred activity that matches a MAIN/HOME filter and returns
     * true when any of them belongs to this package; an empty result gives false.
     */
    private boolean isMyAppLauncherDefault() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = getActivity().getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        final PackageManager packageManager = getActivity().getPackageManager();

        // You can use name of your package here as third argument
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity1 : activities) {
            if (myPackageName.equals(activity1.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * FakeLauncherActivity is enabled only for the duration of the HOME start, then put back to
     * its manifest default state. DONT_KILL_APP keeps the app process alive across both component
     * changes, and the order of enable, start and reset must be kept for the chooser to open.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required because the caller passes an application context, which has no task
        // of its own.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);

        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }


    /**
     * Stops both background services and clears the global running flag; any exception is written
     * to the crash file instead of being thrown.
     */
    public void stopServices() {
        try {
            activity.stopService(new Intent(activity, SyncService.class));
            activity.stopService(new Intent(activity, ServerCheckService.class));
            XPressEntry.g_AppRunning = false;
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }

    //region DialogBoxes

    private void showExitAppDialog() {
        // Shows a confirmation dialog; the actual exit path depends on bDisableLauncher and on
        // whether this app is the preferred home.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.exiting_XPressEntry)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // When launcher handling is enabled and this app is the preferred home,
                        // finishing would just relaunch it, so the chooser is opened and kiosk
                        // mode is turned off instead.
                        if (!bDisableLauncher) {
                            if (isMyAppLauncherDefault()) {
                                resetPreferredLauncherAndOpenChooser(getActivity().getApplicationContext());
                                PreferenceUtils.setKioskModeActive(false, getActivity());

                            } else {
                                // finishAffinity closes this activity and every activity below it
                                // in the task with the same affinity.
                                getActivity().finishAffinity();
                            }
                        } else {
                            getActivity().finishAffinity();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
    private void showRestartAppDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restart_XPressEntry)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // makeRestartActivityTask starts the package's launch activity in a
                        // cleared task; exit(0) then ends the process, so the app comes back up in
                        // a fresh process.
                        Intent mStartActivity = Intent.makeRestartActivityTask(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()).getComponent());
                        getContext().startActivity(mStartActivity);
                        Runtime.getRuntime().exit(0);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
        alertDialog.show();
    }

//endregion

    public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ViewHolder> {
        /**
         * Adapter for the language dialog; it binds each LanguageInfo name into a row and handles
         * the row click.
         */
        private static final int PENDING_MUSTER_TIMEOUT = 3000;
        private static final int ITEM = -11;
        private static final int LOADING = -22;
        public View layout;
        private List<LanguageInfo> languageListInfo;
        Context mContext;
        /**
         * currentView and currentViewHolder only keep the most recently created row.
         */
        View currentView;

        // Provide a suitable constructor (depends on the kind of dataset)
        public LanguageListAdapter(List<LanguageInfo> _data, Context _context) {
            languageListInfo = _data;
            mContext = _context;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public LanguageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_list, parent, false);
            currentViewHolder = new ViewHolder(currentView);
            return currentViewHolder;
        }

        ViewHolder currentViewHolder;


        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(LanguageListAdapter.ViewHolder holder, final int position) {

            // Reassigns the outer fragment's prefs field from the adapter's own context before the
            // click handler uses it.
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            holder.tvLanguage.setText(languageListInfo.get(position).getLanguage());

            holder.ll_Language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final position captured here is the index of the bound row; the chosen
                    // two-letter code goes into lang_code before StartupActivity is started from
                    // the adapter's context.
                    prefs.edit().putString("lang_code",languageListInfo.get(position).getLanguageCode()).apply();

                    Intent intent = new Intent(mContext, StartupActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Always ten here, matching the fixed list built in the choose_language handler.
            return languageListInfo.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Both views are looked up once per holder and reused on each bind.
             */
            final TextView tvLanguage;
            final LinearLayout ll_Language;


            public ViewHolder(View v) {
                super(v);
                tvLanguage= (TextView) v.findViewById(R.id.tvLanguage);
                ll_Language=(LinearLayout) v.findViewById(R.id.ll_Language);
            }

            /**
             * The click that matters is set on ll_Language in onBindViewHolder; this onClick is
             * never registered as a listener, so it never runs.
             */
            @Override
            public void onClick(View v) {

            }
        }


    }
}
