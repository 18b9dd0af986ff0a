package com.melbevio.xpressentry.activity.muster;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick which zones people are mustered from and the single zone they are mustered
 * to. onCreateView loads two zone maps from DatabaseSingleton, using site-specific queries when a
 * muster site is assigned. It fills a checkbox list from one map and a spinner from the other,
 * then restores the spinner to the stored muster-to zone. Spinner picks go straight to XPressEntry
 * through onItemSelected. Each checkbox click in RowZoneAdapter updates the in-memory selection,
 * writes it to SharedPreferences as comma-separated ids, and replaces the adapter so the list is
 * rebuilt from the selection XPressEntry reports.
 */
public class MusterSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    public static final String TAG = "MusterSettingsFragment";
    private Spinner spinnerMusterToZone;
    private List<String> mMusterToSpinnerValues;
    /**
     * Zone ids in the same order as the spinner labels, so a spinner position maps directly to a
     * zone id.
     */
    private ArrayList<Integer> mMusterToSpinnerKeys;
    private ListView lv_zones;
    private SharedPreferences prefs;
    private MusterActivity musterActivity;

    public MusterSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_muster_settings, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mMusterToSpinnerValues = new ArrayList<>();
        lv_zones = view.findViewById(R.id.lv_zones);
        musterActivity = (MusterActivity) getActivity();

        LinkedHashMap<Integer, String> hMapCheckBoxValues = null;
        LinkedHashMap<Integer, String> hMapSpinnerValues = null;

        // With a muster site assigned, both lists come from that site's zones, and the two calls
        // differ only in their boolean flag. Otherwise the checkbox list holds the muster-from
        // zones and the spinner holds all zones.
        if (XPressEntry.getInstance().isMusterSiteAssigned()) {
            int musterSiteId = XPressEntry.getInstance().getMusterSiteId();
            hMapCheckBoxValues = DatabaseSingleton.get().getMusterZonesByMusterSite(musterSiteId, true);
            hMapSpinnerValues = DatabaseSingleton.get().getMusterZonesByMusterSite(musterSiteId, false);
        } else {
            hMapCheckBoxValues = DatabaseSingleton.get().getMusterFromZones();//Muster From Zones
            hMapSpinnerValues = DatabaseSingleton.get().getAllZonesHash(null, true, null);//Muster To Zone
        }

        // An empty spinner map leaves both the spinner and the zone list without adapters, and
        // mMusterToSpinnerKeys stays null.
        if (hMapSpinnerValues.size() > 0) {
            mMusterToSpinnerKeys = new ArrayList<>(hMapSpinnerValues.keySet());

            lv_zones.setAdapter(new RowZoneAdapter(getActivity(), hMapCheckBoxValues));
            spinnerMusterToZone = (Spinner) view.findViewById(R.id.spinnerMusterToZone);
            spinnerMusterToZone.setOnItemSelectedListener(this);

            for (Map.Entry<Integer, String> entry : hMapSpinnerValues.entrySet()) {
                mMusterToSpinnerValues.add(entry.getValue());
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_spinner_1, mMusterToSpinnerValues);
            spinnerMusterToZone.setAdapter(arrayAdapter);

            // -1 means no zone is stored. In that case, or when the stored id is not among the
            // spinner keys, the first zone is selected and written back. Example: keys [4, 9, 12]
            // with stored id 9 select position 1, while stored id 7 selects position 0 and stores
            // 4. The fallback always writes through setMusterToZoneID, even when the id was read
            // from the site's zone end id.
            int id = XPressEntry.getInstance().isMusterSiteAssigned() ? XPressEntry.getInstance().getMusterSiteZoneEndID() : XPressEntry.getInstance().getMusterToZoneID();
            if (id == -1) {
                spinnerMusterToZone.setSelection(0);
                int firstId = mMusterToSpinnerKeys.get(0);
                XPressEntry.getInstance().setMusterToZoneID(firstId);
            } else {
                int index = mMusterToSpinnerKeys.indexOf(id);
                if (index != -1) {
                    spinnerMusterToZone.setSelection(index);
                } else {
                    spinnerMusterToZone.setSelection(0);
                    int firstId = mMusterToSpinnerKeys.get(0);
                    XPressEntry.getInstance().setMusterToZoneID(firstId);
                }
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hides the activity's search item while settings show. Any exception, such as the host
        // not being a MusterActivity, is printed and ignored.
        try {
            MusterActivity musterActivity = (MusterActivity) getActivity();
            musterActivity.searchMenuItem.setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mMusterToSpinnerKeys, which is kept aligned with the spinner's labels.
        int zoneID = mMusterToSpinnerKeys.get(position);
        XPressEntry.getInstance().setMusterToZoneID(zoneID);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Backs the muster-from checkbox list with one ModelMusterSetting per zone. The first row acts
     * as a select-all toggle, and any row whose zone id is -1 is left out of the all-checked test.
     */
    class RowZoneAdapter extends BaseAdapter {

        ArrayList<ModelMusterSetting> musterToZoneList = new ArrayList<>();
        /**
         * Tracks whether select-all is on. It starts false in each new adapter, and the adapter is
         * replaced after every click.
         */
        boolean bAllZonesChecked = false;
        private LayoutInflater inflater;
        private LinkedHashMap<Integer, String> hmZones;
        private String sMusterZones;

        public RowZoneAdapter(Context context, LinkedHashMap<Integer, String> hmZones) {
            this.hmZones = hmZones;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (XPressEntry.getInstance().isMusterSiteAssigned()) {
                sMusterZones = XPressEntry.getInstance().getMusterSiteZoneIds();
            } else {
                sMusterZones = XPressEntry.getInstance().getMusterZoneIds();//From Zone
            }

            boolean isSelected = false;
            // The stored selection is split on commas with optional surrounding whitespace, and
            // each zone key is compared as a string. Example: "3, 5" gives ["3", "5"], so zones 3
            // and 5 start checked.
            List<String> list = Arrays.asList(sMusterZones.split("\\s*,\\s*"));

            for (Map.Entry<Integer, String> entry : hmZones.entrySet()) {
                isSelected = list.contains("" + entry.getKey());
                musterToZoneList.add(new ModelMusterSetting(entry.getKey(), entry.getValue(), isSelected));
            }
        }

        @Override
        public int getCount() {
            return musterToZoneList.size();
        }

        @Override
        public Object getItem(int i) {
            return musterToZoneList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.checkbox_text_row, parent, false);
                holder = new ViewHolder();
                holder.chkBox = convertView.findViewById(R.id.chkBox);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Rows are rebound on reuse, so the enabled state and the click listener are reset
            // every time a row is drawn.
            if (XPressEntry.getInstance().disableMusterZoneSetting()) {
                holder.chkBox.setEnabled(false);
            } else {
                holder.chkBox.setEnabled(true);
            }
            holder.chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModelMusterSetting musterZone = musterToZoneList.get(position);
                    CheckBox cb = (CheckBox) view;
                    musterZone.setSelected(cb.isChecked());

                    // Row 0 sets or clears every row. For another row, when select-all was on and
                    // some row is now unchecked, row 0 is cleared. When select-all was off and the
                    // click completes the set, every row is checked. && binds tighter than ||, so
                    // bAllZonesChecked alone also leads into the first branch.
                    if (position == 0) {// if Checked Change All Zones Status with First
                        if (cb.isChecked()) {
                            checkAllZones(musterToZoneList);
                            bAllZonesChecked = true;
                        } else {
                            unCheckAllZones(musterToZoneList);
                            bAllZonesChecked = false;
                        }
                    } else if (musterToZoneList.get(0).isSelected() && musterToZoneList.get(0).getZoneId() == -1 || bAllZonesChecked) {
                        if (!isAllZonesAreChecked(musterToZoneList)) {//if All Zones not checked then Set the first checkbox with UnChecked
                            musterToZoneList.get(0).setSelected(false);
                            bAllZonesChecked = false;
                        }

                    } else {
                        if (isAllZonesAreChecked(musterToZoneList)) {//if All Zones checked then check every checkbox
                            checkAllZones(musterToZoneList);
                            bAllZonesChecked = true;
                        }
                    }

                    // Saves the selection, then swaps in a new adapter so every row redraws with
                    // the changed checks.
                    setZoneList();
                    updateAdapter(hmZones);
                }

            });
            holder.chkBox.setText(musterToZoneList.get(position).getZoneName());
            holder.chkBox.setChecked(musterToZoneList.get(position).isSelected());

            return convertView;
        }

        /**
         * Returns true only if every row whose zone id is not -1 is selected, so an empty list
         * gives true. It reads ids from musterToZoneList and selection from modelList, which are
         * the same list at every call here.
         */
        private boolean isAllZonesAreChecked(ArrayList<ModelMusterSetting> modelList) {
            boolean bCheckedAllZones = true;
            for (int i = 0; i < modelList.size(); i++) {
                if (musterToZoneList.get(i).getZoneId() == -1)
                    continue;
                if (!modelList.get(i).isSelected())
                    bCheckedAllZones = false;
            }
            return bCheckedAllZones;
        }

        private void checkAllZones(ArrayList<ModelMusterSetting> modelList) {
            for (int i = 0; i < modelList.size(); i++) {
                if (!modelList.get(i).isSelected())
                    modelList.get(i).setSelected(true);
            }
        }

        private void unCheckAllZones(ArrayList<ModelMusterSetting> modelList) {
            for (int i = 0; i < modelList.size(); i++) {
                if (modelList.get(i).isSelected())
                    modelList.get(i).setSelected(false);
            }
        }

        /**
         * Joins the selected ids with commas in list order, including -1 when the first row holds
         * that id and is checked. For example, selected 3 and 7 give "3,7", and no selection gives
         * an empty string. The preference key depends on whether a muster site is assigned.
         */
        public void setZoneList() {
            sMusterZones = "";
            for (ModelMusterSetting model : musterToZoneList) {
                if (model.isSelected()) {
                    if (sMusterZones.isEmpty())
                        sMusterZones += model.getZoneId();
                    else
                        sMusterZones += "," + model.getZoneId();
                }
            }

            if (XPressEntry.getInstance().isMusterSiteAssigned()) {
                prefs.edit().putString("muster_from_site_zone_ids", sMusterZones).apply();
            } else {
                prefs.edit().putString("muster_from_zone_ids", sMusterZones).apply();
            }
        }

        class ViewHolder {
            private CheckBox chkBox;
        }
    }

    public void updateAdapter(LinkedHashMap<Integer, String> hmZones) {
        lv_zones.setAdapter(new RowZoneAdapter(getActivity(), hmZones));
    }

}
