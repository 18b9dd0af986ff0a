/*
 * Builds the reader settings screen. It shows identity and version details from preferences and
 * Build, and links to the credential update screen. It keeps the face-matching entries only when
 * XPressEntry reports that feature enabled, and offers a media-volume slider. Outside freedom
 * standalone mode it fills the door and verification-zone lists from the database: with set_manway
 * every door from doors_selected is offered, and otherwise only the default door. The host must be
 * SettingsActivity, since the fragment casts to it to open the credential screen and to bind
 * summaries.
 */
package com.melbevio.xpressentry.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsReaderFragment extends PreferenceFragment {
    Activity activity;
    /**
     * Read from freedom_standalone in setupPreference; when true, the door and zone lists are
     * removed.
     */
    boolean bFreedomSettings;
    private SharedPreferences prefs;
    private Handler newHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // The XML must be inflated before setupPreference, which looks up its entries by key.
        addPreferencesFromResource(R.xml.pref_reader);
        setupPreference();
    }

    @SuppressWarnings("deprecation")
    private void setupPreference() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        bFreedomSettings = prefs.getBoolean("freedom_standalone", false);

        final PreferenceCategory category = (PreferenceCategory) findPreference("pref_reader");

        final ListPreference currentDoor = (ListPreference) findPreference("current_door");
        final ListPreference verification_zone = (ListPreference) findPreference("verification_zone");

        final String currentGUID = prefs.getString("GUID", "");
        final String currentReader = prefs.getString("reader_name", "");

        final Preference custPref = findPreference("GUID");
        // A Preference's toString returns its title and summary text, so the stored GUID is
        // appended after the existing label.
        custPref.setTitle(custPref.toString() + ": " + currentGUID);

        final Preference readerPref = findPreference("reader_name");
        readerPref.setTitle(readerPref.toString() + ": " + currentReader);

        final Preference readerModelPref = findPreference("reader_model");
        readerModelPref.setTitle(readerModelPref.toString() + ": " + Build.MODEL);

        findPreference("reader_build").setSummary(Build.DISPLAY);
        findPreference("version_code").setSummary("3.6.839");
        findPreference("server_version").setSummary(prefs.getString("server_version", ""));
        findPreference("license_number").setSummary(prefs.getString("license_number",""));

        final Preference update_credentials = findPreference("update_credentials");
        // Asks SettingsActivity to switch to the credential validation fragment and records the
        // result as its current fragment.
        update_credentials.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                ((SettingsActivity) activity).currentFragment = ((SettingsActivity) activity).changeValidateCredentialsFragment();
                return true;
            }
        });

        final Preference zktecoEnabledPref = findPreference("zkteco_enabled");
        zktecoEnabledPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The enabled check is repeated inside both face-matching handlers, so a click
                // does nothing if the feature reports disabled.
                if(XPressEntry.getInstance().isZKTecoFaceMatchingEnabled()) {
                    final Intent intent = new Intent();
                    // Opens the license activity by explicit component name inside this package.
                    intent.setClassName("com.melbevio.xpressentry", "com.melbevio.xpressentry.biometrics.zkteco.activity.ZKTecoLicenseActivity");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    activity.startActivity(intent);
                }
                return true;
            }
        });

        final Preference zktecoReloadPref = findPreference("zkteco_reload");
        zktecoReloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                if(XPressEntry.getInstance().isZKTecoFaceMatchingEnabled()) {
                    // LocalBroadcastManager delivers this action only to receivers registered with
                    // it inside this process.
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("com.melbevio.xpressentry.action.ZKTECO_RELOAD_FROM_DISK"));
                }
                return true;
            }
        });

        // Removal happens after the listeners are attached, so the entries simply disappear from
        // the category when the feature is off.
        if(!XPressEntry.getInstance().isZKTecoFaceMatchingEnabled()) {
            // Remove ZKTeco items
            category.removePreference(zktecoEnabledPref);
            category.removePreference(zktecoReloadPref);
        }

        final Preference volumePref = findPreference("vol_control");
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        volumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final SeekBar volumeControl = new SeekBar(getActivity());
                // The slider runs from 0 to the music stream's maximum and starts at the current
                // volume.
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeControl.setMax(max);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeControl.setProgress(currentVolume);
                volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // The volume is applied on every progress change with flags 0, so no
                        // system UI or sound is shown. Both dialog buttons only dismiss, because
                        // the change has already taken effect.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                });
                final LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // These padding values are raw pixels, not dp.
                linearLayout.setPadding(10, 40, 10, 10);
                linearLayout.addView(volumeControl);
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.slide_to_Adjust_Volume);
                dialog.setView(linearLayout);
                dialog.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });

                dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });

                dialog.show();

                return true;
            }
        });

        //Check to see if the list should be pulled from a multiplexed one or single door
        final boolean manwayEnabled = prefs.getBoolean("set_manway", false);
        if (bFreedomSettings) {
            //Turn off the door selection setting for Freedom Mode
            category.removePreference(currentDoor);
            category.removePreference(verification_zone);
        } else {
            // Set door and verify zone
            LinkedHashMap<Integer, String> appProvidedDoors = null;

            //Get the selected doors from the list
            final String doors_selected = prefs.getString("doors_selected", "-1");
            // Examples: "3;7" gives ["3","7"] and selects those doors; the default "-1" gives
            // ["-1"]; an empty string gives [""]. Both of the last two load every door.
            final String[] selectedDoorIds = doors_selected.split(";");

            // Get selected doors from database
            if (selectedDoorIds.length == 1 && (selectedDoorIds[0].equals("-1") || selectedDoorIds[0].equals("")))
                appProvidedDoors = DatabaseSingleton.get().getAllDoors();
            else
                appProvidedDoors = DatabaseSingleton.get().getSelectedDoors(selectedDoorIds);

            // If mult-pass based door selection, add door ids and names to the preference menu;
            // otherwise, add the scanned door information
            final String[] availableDoorNames = new String[manwayEnabled ? appProvidedDoors.size() : 1];
            // The arrays hold one slot per door when set_manway is on, and exactly one slot
            // otherwise. The two arrays are parallel, so the name at index i belongs to the id at
            // index i.
            final String[] availableDoorIds = new String[manwayEnabled ? appProvidedDoors.size() : 1];
            if (manwayEnabled) {
                // Add all "selected" doors
                int counter = 0;
                // The counter follows the map's iteration order, which is insertion order for a
                // LinkedHashMap.
                for (final Map.Entry<Integer, String> entry : appProvidedDoors.entrySet()) {
                    final int doorId = entry.getKey();
                    availableDoorNames[counter] = entry.getValue();
                    availableDoorIds[counter] = String.valueOf(doorId);
                    counter++;
                }
            } else {
                // Add only the default door
                final int singleDoorId = prefs.getInt("default_door_id", -1);
                // Uses default_door_id, which is -1 when unset, for the door's name lookup.
                availableDoorNames[0] = DatabaseSingleton.get().getDoorName(singleDoorId);
                availableDoorIds[0] = String.valueOf(singleDoorId);
            }

            currentDoor.setEntries(availableDoorNames);
            currentDoor.setEntryValues(availableDoorIds);

            // The stored id is an int but the list values are strings, so it is converted before
            // matching. For example, 12 becomes "12", and -1 means no choice yet.
            final String currDoorId = Integer.toString(prefs.getInt("current_door_id", -1));
            if (!currDoorId.equals("-1")) {
                currentDoor.setValue(currDoorId);
            } else if (availableDoorIds.length > 0) {
                // First initialization, set door to first door selected
                currentDoor.setValueIndex(0);
            }

            // Get all zones from database
            final SparseArray<String> allZones = DatabaseSingleton.get().getAllZones(null, null, null);
            // SparseArray keeps its keys sorted, so zones appear in ascending id order. Each name
            // and id share the same index.
            final String[] zoneNames = new String[allZones.size()];
            final String[] zoneIds = new String[allZones.size()];
            for (int i = 0; i < allZones.size(); ++i) {
                final int key = allZones.keyAt(i);
                zoneNames[i] = allZones.get(key);
                zoneIds[i] = String.valueOf(key);
            }

            verification_zone.setEntries(zoneNames);
            verification_zone.setEntryValues(zoneIds);

            final String currZoneID = Integer.toString(prefs.getInt("current_verify_zone_id", 0));
            // A stored 0 (the default) or -1 counts as unset and picks the first zone when there
            // is one. With no zones, the stored id is passed to setValue as is.
            if ((currZoneID.equals("0") || currZoneID.equals("-1")) && zoneIds.length > 0) {
                verification_zone.setValueIndex(0);
            } else {
                verification_zone.setValue(currZoneID);
            }

            try {
                final SettingsActivity settings = (SettingsActivity) activity;
                // Summary binding goes through SettingsActivity. Any failure, including a failed
                // cast, is logged and written to the crash report file, and the screen stays
                // usable.
                settings.bindPreferenceSummaryToValue(findPreference("verification_zone"));
                settings.bindPreferenceSummaryToValue(findPreference("current_door"));
            } catch (final Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                Log.e("SettingsGeneral", "setupPreference: ", e);
            }
        }
    }
}
