/*
 * Loads the zones not marked outside from the database and links each child zone to its parent by
 * parent_zone_id to form a tree. It then flattens that tree into leveled ZoneItem rows for a
 * multi-level list backed by ZoneAdapter. Every zone id read is recorded in allZoneList, which the
 * adapter uses for an item whose zone id is -1. A search box filters the list through the adapter
 * and switches its icon between search and clear, and the icon's tag tells the click handler which
 * icon is showing. Loading happens in onViewCreated, so it relies on onCreateView having already
 * set up the database handle and the empty lists.
 */
package com.melbevio.xpressentry.activity.occupancy.zones;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.occupancy.CurrentOccupantsActivity;
import com.melbevio.xpressentry.activity.occupancy.multilevelview.MultiLevelRecyclerView;
import com.melbevio.xpressentry.activity.occupancy.multilevelview.RecyclerViewItem;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Zone Fragment will show all zones
 */

public class ZoneFragment extends Fragment {

    public static final String TAG = "ZoneFragment";

    // UI References
    private MultiLevelRecyclerView multiLevelRecyclerView;
    private EditText etSearch;
    private ImageView ivSearch;

    //Database
    private CoreDatabase db;
    /**
     * Top-level zones, whose parent_zone_id is null, zero or less, or empty.
     */
    private ArrayList<ZoneOccupancyModel> parentZoneList;
    /**
     * Zones with a positive parent id. The same objects are also linked into their parents' child
     * lists, so the whole tree shares them.
     */
    private ArrayList<ZoneOccupancyModel> childZoneList;
    /**
     * Id of every zone read by getZoneFromCursor, from both queries.
     */
    private ArrayList<Integer> allZoneList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.fragment_zone, container, false);

        multiLevelRecyclerView = (MultiLevelRecyclerView) v.findViewById(R.id.rvZones);
        etSearch = (EditText) v.findViewById(R.id.etSearch);

        db = DatabaseSingleton.get().getCoreDB();
        // The lists are created fresh here, so a recreated view loads the zones again without
        // duplicating earlier entries.
        parentZoneList = new ArrayList<>();
        childZoneList = new ArrayList<>();
        allZoneList = new ArrayList<>();

        return v;
    }

    /**
     * load zones on the page
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Get parent zones i.e zones which have no parent zone
        Cursor parentZonesCursor = db.rawQuery("SELECT id, RTRIM(zones.name,')-1234567890(') as name_1, name, zone_Occupancy, parent_zone_id FROM zones WHERE zone_outside=0 AND (parent_zone_id IS NULL OR parent_zone_id <= 0 OR parent_zone_id = '')", null);
        // RTRIM in the query above strips trailing parentheses, hyphens and digits from the name
        // to give name_1, so "Lobby (12)" becomes "Lobby " with the space kept. The full name
        // stays in name.
        if (parentZonesCursor.moveToFirst()) {
            while (!parentZonesCursor.isAfterLast()) {
                parentZoneList.add(getZoneFromCursor(parentZonesCursor));
                parentZonesCursor.moveToNext();
            }
        }
        parentZonesCursor.close();

        //Get child Zones
        Cursor childZonesCursor = db.rawQuery("SELECT id, RTRIM(zones.name,')-1234567890(') as name_1, name, zone_Occupancy, parent_zone_id FROM zones WHERE zone_outside=0 AND parent_zone_id >0 AND parent_zone_id <> ''", null);
        // The child query takes any zone with a positive parent id, whatever its depth, so zones
        // from every lower level end up in this one flat list.
        if (childZonesCursor.moveToFirst()) {
            while (!childZonesCursor.isAfterLast()) {
                childZoneList.add(getZoneFromCursor(childZonesCursor));
                childZonesCursor.moveToNext();
            }
        }
        childZonesCursor.close();

        // Gives each top-level zone its direct children.
        addChildToParentZones(parentZoneList);

        // Gives every child zone its own children. Because those objects already sit in their
        // parents' lists, this links the deeper levels of the tree. The returned count is never
        // negative, so the loop ends after this single pass.
        while(true){
            int res = addChildToParentZones(childZoneList);
            if(res >= 0) { break; }
        }

        List<?> mList = getListItems();

        multiLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ZoneAdapter adapter = new ZoneAdapter(getActivity(), (List<ZoneItem>)mList, multiLevelRecyclerView, allZoneList);
        multiLevelRecyclerView.setAdapter(adapter);

        // Expansion is driven by the arrow area's listener in ZoneAdapter, which calls
        // toggleItemsGroup itself, while a tap on the zone area opens its occupants.
        multiLevelRecyclerView.setToggleItemOnClick(false);
        multiLevelRecyclerView.setAccordion(false);
        //set all the zones are open by default at all level
        multiLevelRecyclerView.openTill(0, 1, 2, 3, 4, 5);


        ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the text only when the tag says the clear icon is showing. Clearing fires
                // onTextChanged, which restores the full list and the search icon.
                if (ivSearch.getTag().toString().equals(getString(R.string.clear))) {
                    etSearch.setText("");

                }
            }
        });

        //Toggle the search / clear icon
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tag records which icon is showing, because the click handler checks the tag,
                // not the image. The text filters the tree.
                adapter.getFilter().filter(s);
                if(s.length() > 0){
                    ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                    ivSearch.setTag(getString(R.string.clear));
                } else {
                    ivSearch.setImageResource(android.R.drawable.ic_menu_search);
                    ivSearch.setTag(getString(R.string.Search));
                }
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        });
    }

    /**
     * Get Items to be set to adapter
     * @return List
     */
    private List<?> getListItems() {
        // Each top-level zone becomes a level 0 item, and recursivePopulateChildData nests its
        // descendants below it.
        List<ZoneItem> mList = new ArrayList<>();

        for(int i = 0; i < parentZoneList.size(); i++) {
            ZoneOccupancyModel parentZoneModel = parentZoneList.get(i);

            ZoneItem mainItem = new ZoneItem(0);
            mainItem.setText(parentZoneModel.getName());
            mainItem.setText_1(parentZoneModel.getName_1());
            mainItem.setZoneOccupancyModel(parentZoneModel);

            ArrayList<ZoneOccupancyModel> childList = parentZoneModel.getChildZoneList();
            recursivePopulateChildData(childList, mainItem, 1);

            mList.add(mainItem);
        }

        return mList;
    }

    /**
     * Recursively add data into child list
     * @param childList child zones of the parent item
     * @param level nesting level of the child items
     */
    private void recursivePopulateChildData(ArrayList<ZoneOccupancyModel> childList, ZoneItem mParentItem, int level) {
        // Each child becomes a ZoneItem one level deeper than its parent and gets its own children
        // before the next sibling is handled. A null or empty list adds no children, so the
        // adapter shows no expand area for that item.
        List<RecyclerViewItem> mChildList = new ArrayList<>();
        if(childList != null && childList.size() > 0) {
            for (int i = 0; i < childList.size(); i++) {
                ZoneOccupancyModel zoneModel = childList.get(i);
                ZoneItem emp = new ZoneItem(level);
                emp.setText(zoneModel.getName());
                emp.setText_1(zoneModel.getName_1());
                emp.setZoneOccupancyModel(zoneModel);
                mChildList.add(emp);
                recursivePopulateChildData(zoneModel.getChildZoneList(), emp , level+1);
            }
            mParentItem.addChildren(mChildList);
        }
    }

    /**
     * Will add child zone to its nearest parent
     * @param completeZoneList ArrayList<Zone Model>
     * @return number of checked child zones that already have children
     */
    private int addChildToParentZones(ArrayList<ZoneOccupancyModel> completeZoneList){
        // For each listed zone, collects every child zone whose parent_zone_id parses to that
        // zone's id and replaces the zone's child list with the result, so repeated calls rebuild
        // the lists rather than append to them. The count rises once for each pair of a listed
        // zone and a child zone that already has children; with 2 listed zones and 1 such child,
        // it returns 2.
        int exitLoopCount = 0;
        for(int i = 0; i < completeZoneList.size(); i++) {
            ZoneOccupancyModel currentZone =  completeZoneList.get(i);

            int currentParentZone = currentZone.getId();
            ArrayList<ZoneOccupancyModel> childList = new ArrayList<>();
            for(int j = 0; j< childZoneList.size(); j++){
                ZoneOccupancyModel tempChildModel = childZoneList.get(j);
                String parentZoneId = tempChildModel.getParentZoneId();

                // Empty parent ids are skipped before parsing.
                if(!parentZoneId.equals("") && currentParentZone == Integer.parseInt(parentZoneId)){
                    childList.add(tempChildModel);
                }

                //Count child zones that already have children
                ArrayList<ZoneOccupancyModel> childModelList = tempChildModel.getChildZoneList();
                if (childModelList != null && childModelList.size() > 0){
                    exitLoopCount++;
                }
            }
            currentZone.setChildZoneList(childList);
        }
        return exitLoopCount;
    }

    @Override
    public void onResume() {
        // Requires the host activity to be CurrentOccupantsActivity; the title is reset each time
        // this fragment resumes.
        super.onResume();

        ((CurrentOccupantsActivity) getActivity()).updateTitle(getString(R.string.occupancy_label));

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private ZoneOccupancyModel getZoneFromCursor(Cursor zoneCursor){
        ZoneOccupancyModel zoneModel = new ZoneOccupancyModel();

        // parent_zone_id is kept as a string and only parsed in addChildToParentZones, after its
        // empty check.
        int id = zoneCursor.getInt(zoneCursor.getColumnIndex("id"));
        String name = zoneCursor.getString(zoneCursor.getColumnIndex("name"));
        String name_1 = zoneCursor.getString(zoneCursor.getColumnIndex("name_1"));
        String zoneOccupancy = zoneCursor.getString(zoneCursor.getColumnIndex("zone_Occupancy"));
        String parentZoneId = zoneCursor.getString(zoneCursor.getColumnIndex("parent_zone_id"));
        zoneModel.setId(id);
        zoneModel.setName(name);
        zoneModel.setName_1(name_1);
        zoneModel.setZoneOccupancy(zoneOccupancy);
        zoneModel.setParentZoneId(parentZoneId);

        //keep track of all the zones we have on the screen
        allZoneList.add(id);

        // By now this zone's id is also in allZoneList, whichever query the cursor came from.
        return zoneModel;
    }
}
