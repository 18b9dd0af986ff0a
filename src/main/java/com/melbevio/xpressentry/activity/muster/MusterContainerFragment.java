/*
 * Hosts the muster screen: a bottom navigation bar that swaps missing, scanned and settings child
 * fragments into one container. On view creation it loads the zones, picks the muster-to zone and
 * the comma-separated muster-from zone ids, then shows the missing tab. When an assigned muster
 * site exists, both choices come from that site's zones. Otherwise they come from all zones. Child
 * swaps are committed only while the fragment is resumed. The public update methods forward sync
 * and scan results to whichever child fragment is currently visible.
 */
package com.melbevio.xpressentry.activity.muster;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPEZone;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MusterContainerFragment extends Fragment {

    /**
     * Last fragment returned by changeFragment; null if that call ran while swaps were blocked.
     */
    public Fragment currentFragment = null;
    /**
     * Static reference to the most recently created instance, set at the end of onCreateView.
     */
    public static MusterContainerFragment musterContainerFragment;

    public static final String TAG = "MusterFragment";

    BottomNavigationView navigation;
    /**
     * Zone name to id, filled by GetZones; if two zones share a name, the later row's id wins.
     */
    HashMap<String, Integer> zoneMap;
    ArrayList<XPEZone> zoneArrayList;
    HashMap<String, Integer> zoneFromMap;
    public CoreDatabase coreDB;
    private SharedPreferences prefs;
    /**
     * -1 means no muster-to zone has been chosen.
     */
    int iMusterToZoneID;
    /**
     * Zone ids joined with commas, for example "4,8"; an empty string means none are known yet.
     */
    String sMusterFromZoneIDs;
    /**
     * True between onResume and onPause. changeFragment commits nothing while it is false, because
     * a commit after the state is saved throws IllegalStateException.
     */
    private boolean bTransactionSafe = true;

    // complete initialization of the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched before GetZones, which skips every query when coreDB is null.
        coreDB = DatabaseSingleton.get().getCoreDB();

        View rootView = inflater.inflate(R.layout.fragment_muster_container, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        XPressEntry.g_Mode = Mode.MODE_MUSTER;

        navigation = (BottomNavigationView) rootView.findViewById(R.id.navigation);
        // The listener field is initialised at declaration, before this method runs, so it is
        // never null here.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        imageView = rootView.findViewById(R.id.ivCaptureImage);

        GetZones();

        // The global instance keeps this value, so a zone chosen below persists to later screens.
        iMusterToZoneID = XPressEntry.getInstance().getMusterToZoneID();

        if (XPressEntry.getInstance().isMusterSiteAssigned()) {
            int iMusterSiteID = XPressEntry.getInstance().getMusterSiteId();

            if (iMusterToZoneID == -1) {
                // Lets try to find a muster to zone for this site
                LinkedHashMap<Integer, String> muster_to_zone = DatabaseSingleton.get().getMusterZonesByMusterSite(iMusterSiteID, false);
                if (!muster_to_zone.isEmpty()) {
                    // LinkedHashMap keeps insertion order, so this is the first zone the database
                    // helper returned for the site.
                    Map.Entry<Integer, String> entry = muster_to_zone.entrySet().iterator().next();
                    iMusterToZoneID = entry.getKey();

                    // Stores the choice so the next visit finds a value other than -1 and skips
                    // this search.
                    XPressEntry.getInstance().setMusterToZoneID(iMusterToZoneID);
                }
            }

            sMusterFromZoneIDs = XPressEntry.getInstance().getMusterSiteZoneIds();
            // The stored id list wins when non-empty; the database lookup runs only when it is
            // empty.
            if (sMusterFromZoneIDs.equals("")) {
                // get all muster zones for this site
                LinkedHashMap<Integer, String> muster_from_zones = DatabaseSingleton.get().getMusterZonesByMusterSite(iMusterSiteID, true);

                for (Map.Entry<Integer, String> entry : muster_from_zones.entrySet()) {
                    int iZoneID = entry.getKey();

                    // A comma goes in front of every id except the first, so ids 4 and 8 give
                    // "4,8" with no leading comma.
                    if (!sMusterFromZoneIDs.equals(""))
                        sMusterFromZoneIDs += ",";

                    sMusterFromZoneIDs += iZoneID;
                }

                // save to prefs for reference
                prefs.edit().putString("muster_from_site_zone_ids", sMusterFromZoneIDs).apply();
            }
        } else {
            if (iMusterToZoneID == -1) {
                // Lets default to the zone at index 1
                SparseArray<String> zones = DatabaseSingleton.get().getAllZones(null, true, null);

                // Index 1 needs at least two zones; with zero or one zone no default is picked and
                // the id stays -1.
                if (zones.size() > 1) {
                    try {
                        // SparseArray keeps keys sorted ascending, so with zone ids 3, 7 and 9
                        // this picks 7.
                        iMusterToZoneID = zones.keyAt(1);

                        XPressEntry.getInstance().setMusterToZoneID(iMusterToZoneID);
                    } catch (Exception e) {
                        // Keeps -1 if reading or saving the default fails, so the screen still
                        // opens with no muster-to zone.
                        iMusterToZoneID = -1;
                    }
                }
            }

            // Same joining as the site branch, but over all muster-from zones and saved under a
            // different preference key.
            sMusterFromZoneIDs = XPressEntry.getInstance().getMusterZoneIds();
            if (sMusterFromZoneIDs.equals("")) {
                // get all muster zones
                LinkedHashMap<Integer, String> muster_from_zones = DatabaseSingleton.get().getMusterFromZones();

                for (Map.Entry<Integer, String> entry : muster_from_zones.entrySet()) {
                    int iZoneID = entry.getKey();

                    if (!sMusterFromZoneIDs.equals(""))
                        sMusterFromZoneIDs += ",";

                    sMusterFromZoneIDs += iZoneID;
                }

                // save to prefs for reference
                prefs.edit().putString("muster_from_zone_ids", sMusterFromZoneIDs).apply();
            }
        }

        XPressEntry.getInstance().checkMusterPointZones();

        musterContainerFragment = this;
        // Records tab 0 so the saved tab index matches the missing fragment shown on the next
        // line.
        prefs.edit().putInt("fragment_id", 0).apply();
        // Runs during onCreateView, before the first onResume. bTransactionSafe starts true, so
        // this first swap is committed.
        currentFragment = changeFragment(0);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Child swaps are allowed again once the fragment is resumed.
        bTransactionSafe = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks child swaps from the moment the fragment pauses until it resumes.
        bTransactionSafe = false;
    }

    public void hideBottomNavigation(){
        navigation.setVisibility(View.GONE);
    }

    public void showBottomNavigation(){
        navigation.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog has only a positive button. It selects the settings tab and shows the settings
     * fragment.
     */
    private void alertSetMusterToZone() {

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.set_Muster_To_Zone))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        navigation.setSelectedItemId(R.id.navigation_settings);
                        changeFragment(2);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Rebuilds all three zone collections on every call, so earlier contents are dropped. Only the
     * zones query fills them. The queries after it open, step through and close their cursors
     * without storing rows.
     */
    public void GetZones() {
        zoneFromMap = new HashMap<String, Integer>();
        zoneArrayList = new ArrayList<>();
        zoneMap = new HashMap<String, Integer>();

        if (coreDB != null) {
            String sql = "select * from zones";
            Cursor mCursor = coreDB.GetDataRowsBySQL(sql);
            try {
                // Checks the row count first, so an empty table only logs and leaves the fresh
                // collections empty.
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();

                    while (mCursor.isAfterLast() == false) {
                        XPEZone zone = new XPEZone();

                        zone.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                        zone.name = mCursor.getString(mCursor.getColumnIndex("name"));
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // null, "1" or any other text gives false.
                        zone.isMusterPoint = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("is_muster_point")));
                        zone.isOutside = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("zone_outside")));
                        zone.isHazardArea = Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex("is_hazard_area")));
                        zoneArrayList.add(zone);
                        // zoneMap is keyed by name, while zoneArrayList keeps every row,
                        // duplicates included.
                        zoneMap.put(zone.name, zone.id);
                        mCursor.moveToNext();
                    }
                } else {
                    // No Results found from the query
                    Log.d("GetZones", "0 zones returned from query: " + sql);
                }
            } catch (Exception ex) {
                // A failed row is logged to the crash file and the loop ends; zones read before
                // the failure stay in the collections.
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            } finally {
                // The finally block closes each cursor even when reading throws.
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            sql = "Select * from activity_queue";
            mCursor = coreDB.GetDataRowsBySQL(sql);
            try {
                // moveToFirst is false on an empty result, so the walk and the count log run only
                // when rows exist.
                if (mCursor.moveToFirst()) {
                    Log.d("Acivity_queue", mCursor.getCount() + "");
                    while (mCursor.isAfterLast() == false) {
                        mCursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }


            sql = "select * from activity_log";
            mCursor = coreDB.GetDataRowsBySQL(sql);
            try {
                if (mCursor.moveToFirst()) {
                    while (mCursor.isAfterLast() == false) {
                        mCursor.moveToNext();
                    }
                } else {
                    // No Results found from the query
                    Log.d("GetZones", "No Results returned from query: " + sql);
                }
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                Log.e("GetZones ActivityLog ex", ex.toString());
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            sql = "select * from users_last_zone";
            mCursor = coreDB.GetDataRowsBySQL(sql);
            try {
                if (mCursor.moveToFirst()) {
                    while (mCursor.isAfterLast() == false) {
                        mCursor.moveToNext();
                    }
                }

            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                Log.e("GetZones userlastzoneEx", ex.toString());
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            sql = "select * from muster_activities";
            mCursor = coreDB.GetDataRowsBySQL(sql);
            try {
                // Positions on the first row only; the cursor is closed straight after.
                mCursor.moveToFirst();
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                Log.e("GetZones muster_acts ex", ex.toString());
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
    }
    /**
     * Set in onCreateView; onKeyboardConfigChange reads it, so it must not run before the view
     * exists.
     */
    private ImageView imageView;

    /**
     * Each tab writes its index (0 missing, 1 scanned, 2 settings) to the fragment_id preference
     * and then swaps in the matching child.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_missing:
                    prefs.edit().putInt("fragment_id", 0).apply();
                    currentFragment = changeFragment(0);

                    return true;
                case R.id.navigation_scanned:
                    prefs.edit().putInt("fragment_id", 1).apply();
                    currentFragment = changeFragment(1);
                    return true;
                case R.id.navigation_settings:
                    prefs.edit().putInt("fragment_id", 2).apply();
                    currentFragment = changeFragment(2);

                    return true;
            }
            // Returning false for an unknown item id leaves the bar's selection unchanged.
            return false;
        }
    };

    private Fragment changeFragment(int id) {
        // The host activity must be a MusterActivity with a support action bar, since the next
        // line casts it and shows that bar on every call.
        Fragment fragment = null;
        ((MusterActivity)getActivity()).getSupportActionBar().show();

        // While paused nothing is committed and null is returned. Ids other than 0, 1 and 2 also
        // return null.
        if(bTransactionSafe) {
            if (id == 0) {
                // Reuses a child that is already attached under the tag; a new one is built only
                // when the lookup finds nothing.
                if (getChildFragmentManager().findFragmentByTag("MusterMissingFragment") != null) {
                    fragment = getChildFragmentManager().findFragmentByTag("MusterMissingFragment");
                } else {
                    fragment = new MusterMissingFragment();
                }
                // replace removes whatever the container held and re-tags this fragment, so later
                // lookups by tag find it. commit runs the swap later, not at once.
                getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, "MusterMissingFragment").commit();
                return fragment;
            } else if (id == 1) {
                if (getChildFragmentManager().findFragmentByTag("MusterScannedFragment") != null) {
                    fragment = getChildFragmentManager().findFragmentByTag("MusterScannedFragment");
                } else {
                    fragment = new MusterScannedFragment();
                }
                getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, "MusterScannedFragment").commit();
                return fragment;
            } else if (id == 2) {
                if (getChildFragmentManager().findFragmentByTag("MusterSettingsFragment") != null) {
                    fragment = getChildFragmentManager().findFragmentByTag("MusterSettingsFragment");
                } else {
                    fragment = new MusterSettingsFragment();
                }
                getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, "MusterSettingsFragment").commit();
                return fragment;
            }
        }
        return fragment;
    }

    /**
     * Hides the capture image while the soft keyboard is open and shows it again when the keyboard
     * closes.
     */
    public void onKeyboardConfigChange(boolean isOpened){
        if (isOpened) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates at most one list: the missing fragment if it is visible, otherwise the scanned
     * fragment if that one is visible. If neither is visible, nothing is updated.
     */
    public void updateMissingAndScannedFragFromSync(ArrayList<Integer> userIds, ArrayList<Integer> missingUserIds, ArrayList<Integer> scannedUserIds) {
        MusterMissingFragment missingFragment = (MusterMissingFragment) getChildFragmentManager().findFragmentByTag("MusterMissingFragment");

        if (missingFragment != null && missingFragment.isVisible()) {
            missingFragment.updateListViewFromSync(userIds, missingUserIds);
        }
        else {
            MusterScannedFragment scannedFragment = (MusterScannedFragment) getChildFragmentManager().findFragmentByTag("MusterScannedFragment");

            if (scannedFragment != null && scannedFragment.isVisible()) {
                scannedFragment.updateListViewFromSync(userIds, scannedUserIds);
            }
        }
    }

    /**
     * Like the methods below, this acts only when the tagged child is attached and visible;
     * otherwise the update is dropped.
     */
    public void updateMissingFragment() {
        MusterMissingFragment missingFragment = (MusterMissingFragment) getChildFragmentManager().findFragmentByTag("MusterMissingFragment");

        if (missingFragment != null && missingFragment.isVisible()) {
            missingFragment.updateListView();
        }
    }

    /**
     * Removes by user id; the method below removes a UserInfo from the missing fragment's other
     * list view.
     */
    public void removeUserFromMissingFragment(int id) {
        MusterMissingFragment missingFragment = (MusterMissingFragment) getChildFragmentManager().findFragmentByTag("MusterMissingFragment");

        if (missingFragment != null && missingFragment.isVisible()) {
            missingFragment.removeUserFromListView(id);
        }
    }

    public void removeUserFromMissingListFragment(UserInfo user) {
        MusterMissingFragment missingFragment = (MusterMissingFragment) getChildFragmentManager().findFragmentByTag("MusterMissingFragment");

        if (missingFragment != null && missingFragment.isVisible()) {
            missingFragment.removeUserFromMissingListView(user);
        }
    }

    public void updateScannedFragment() {
        MusterScannedFragment scannedFragment = (MusterScannedFragment) getChildFragmentManager().findFragmentByTag("MusterScannedFragment");

        if (scannedFragment != null && scannedFragment.isVisible()) {
            scannedFragment.updateListView();
        }
    }
    /**
     * Adds the user id only if the scanned tab is showing; the next rebuild of that list has to
     * include the user otherwise.
     */
    public void addUserToScannedFragment(int id) {
        MusterScannedFragment scannedFragment = (MusterScannedFragment) getChildFragmentManager().findFragmentByTag("MusterScannedFragment");

        if (scannedFragment != null && scannedFragment.isVisible()) {
            scannedFragment.addUserToListView(id);
        }
    }
}
