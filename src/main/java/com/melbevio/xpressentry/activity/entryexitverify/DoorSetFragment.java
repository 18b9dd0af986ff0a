/*
 * Lists doors, verification zones or muster sites by id and lets the user pick one, with the title
 * and the effect of a pick both chosen by the global XPressEntry.g_Mode. The id-to-name map
 * travels through the fragment arguments as two parallel lists, is rebuilt in onCreate in the same
 * order, and lstKeys maps a row position back to its id. A pick is saved in the default shared
 * preferences; in door modes a changed door is also sent to the server as an UPDATE_READER
 * request, and in muster mode a local broadcast announces the new site. Afterwards the host
 * activity refreshes its mode UI and the fragment is popped off the back stack.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.SingleRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DoorSetFragment extends Fragment implements SingleRecyclerViewAdapter.SingleClickListener {

    /**
     * Insertion order here is the row order shown in the list.
     */
    private LinkedHashMap<Integer, String> hmList;
    private SharedPreferences prefs;
    private Activity activity;
    private SingleRecyclerViewAdapter mAdapter;
    /**
     * Entry i is the id of row i; rebuilt in onCreateView from the same map as the row names.
     */
    private ArrayList<Integer> lstKeys;
    private String title;
    private int currentID;


    /**
     * Used by the system when it recreates the fragment; the values then come from the saved
     * arguments.
     */
    public DoorSetFragment() {
    }

    // The values go into the arguments, which the system keeps when it recreates the fragment;
    // the ids and names are kept as two lists so that the row order survives.
    public DoorSetFragment(String type, LinkedHashMap<Integer, String> hmList, int currentID) {
        Bundle args = new Bundle();
        args.putString("title", type);
        args.putIntegerArrayList("ids", new ArrayList<>(hmList.keySet()));
        args.putStringArrayList("names", new ArrayList<>(hmList.values()));
        args.putInt("current_id", currentID);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        title = args.getString("title");
        currentID = args.getInt("current_id");
        hmList = new LinkedHashMap<>();
        ArrayList<Integer> ids = args.getIntegerArrayList("ids");
        ArrayList<String> names = args.getStringArrayList("names");
        // Pairs the lists by index, so ids [4, 7] with names ["A", "B"] give {4: "A", 7: "B"}; the
        // two lists must have the same length.
        for (int i = 0; i < ids.size(); i++)
            hmList.put(ids.get(i), names.get(i));
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorset, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.single_fragment_recycler_view);
        TextView txtTitle = view.findViewById(R.id.tvTitle);

        // Modes outside these three branches keep the title that the layout defines.
        if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
            txtTitle.setText(R.string.set_door);
        } else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
            txtTitle.setText(R.string.set_zone);
        } else if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
            txtTitle.setText(R.string.set_muster_site);
        }

        ArrayList<String> arrayList = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : hmList.entrySet()) {
            arrayList.add(entry.getValue());
        }
        lstKeys = new ArrayList<>(hmList.keySet());
        mAdapter = new SingleRecyclerViewAdapter(arrayList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // If currentID is not one of the keys, indexOf gives -1 and the adapter receives -1.
        mAdapter.selectedItem(lstKeys.indexOf(currentID));
        mAdapter.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClickListener(int position, View view) {
        // The highlight moves even when the pick below turns out to change nothing.
        mAdapter.selectedItem(position);
        int doorID = lstKeys.get(position);
        if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT || XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT) {

            // Picking the door that is already stored returns here, before any write, server
            // request or UI refresh, so the fragment stays open.
            int currentDoorID = prefs.getInt("current_door_id", 0);
            if (doorID == currentDoorID)
                return;
            prefs.edit().putInt("current_door_id", doorID).apply();

            // Sent as -1 when no reader id has been stored.
            int readerId = prefs.getInt("reader_id", -1);
            Cursor cur_reader = DatabaseSingleton.get().getDoorFromID(doorID);
            String selectedDoor = "";
            // The name comes from the first matching row; with no row the message ends in an empty
            // name.
            if (cur_reader != null && cur_reader.moveToNext()) {
                selectedDoor = cur_reader.getString(cur_reader.getColumnIndex("name"));
            }

            //Notify the Web Interface that the reader has been updated
            ServerSync sync = new ServerSync(activity.getApplicationContext());
            ServerRequest request = new ServerRequest();
            request.setRequestName("UPDATE_READER");
            request.setDoorID(doorID);
            request.setReaderID(readerId);
            request.setMode(XPressEntry.g_Mode);
            request.setMessageContent("Door Changed to " + selectedDoor);
            // The door change is handed to ServerSync as a queued request rather than waited on
            // here.
            sync.enqueueRequest(request);
        } else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
            // Stored without comparing to the previous zone, so re-picking the same zone still
            // refreshes and closes.
            prefs.edit().putInt("current_verify_zone_id", doorID).apply();
        } else if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
            // Same value as hmList.get(doorID).
            String localMusterSiteName = hmList.get(lstKeys.get(position));
            prefs.edit().putInt("local_muster_site_id", doorID).apply();
            prefs.edit().putString("local_muster_site_name", localMusterSiteName).apply();

            //clear current zone cache
            XPressEntry.getInstance().clearMusterZoneIds();

            // Choosing the default muster site drops the local override: with a default id of 2,
            // picking 2 overwrites the id and name just saved with -1 and an empty string.
            if (doorID == XPressEntry.getInstance().getDefaultMusterSiteId()) {
                prefs.edit().putInt("local_muster_site_id", -1).apply();
                prefs.edit().putString("local_muster_site_name", "").apply();
            }
            XPressEntry.getInstance().setMusterToZoneID(-1);
            // Sent for every muster pick, including a pick of the default site.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.melbevio.xpressentry.action.update_muster_site"));
        } else {
            // In any other mode nothing is saved and the fragment stays open.
            return;
        }

        // Only the matching host type gets the mode UI refresh; the two checks are independent.
        if (activity instanceof EntryExitVerifyActivity) {
            ((EntryExitVerifyActivity) activity).switchModeUI(XPressEntry.g_Mode);
        }
        if (activity instanceof MultiUserEntryActivity) {
            ((MultiUserEntryActivity) activity).switchModeUI(XPressEntry.g_Mode);
        }

        ((BaseActivity) activity).popBackFragmentBaseActivity();
    }
}
