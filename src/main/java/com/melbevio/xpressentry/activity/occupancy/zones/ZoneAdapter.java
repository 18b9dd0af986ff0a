/*
 * Shows the zone tree as indented rows. Each row is titled with the zone's trimmed name and the
 * number of users_last_zone rows whose zone is that zone or any of its descendants. The counts are
 * queried again each time a row is bound. Tapping a row runs the same kind of query to load each
 * occupant, adds name, picture, gender and badge from users and badges, sorts by last name and
 * opens the occupants fragment. A text filter swaps the list of shown items, and binding,
 * counting, clicks and arrow state all index that filtered list.
 */
package com.melbevio.xpressentry.activity.occupancy.zones;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.occupancy.multilevelview.MultiLevelAdapter;
import com.melbevio.xpressentry.activity.occupancy.multilevelview.MultiLevelRecyclerView;
import com.melbevio.xpressentry.activity.occupancy.users.UserZoneModel;
import com.melbevio.xpressentry.activity.occupancy.users.ZoneOccupantsFragment;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.CursorUtils;
import com.melbevio.xpressentry.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ZoneAdapter extends MultiLevelAdapter implements Filterable{

    /**
     * Full list given at construction; the filter searches this one, so clearing the search brings
     * every item back.
     */
    private List<ZoneItem> mListItems;
    /**
     * Items currently displayed. This starts as the same list object as mListItems and is replaced
     * whenever filter results are published.
     */
    private List<ZoneItem> mListItemsFiltered;
    private Context mContext;
    private MultiLevelRecyclerView mMultiLevelRecyclerView;
    /**
     * Reassigned on every bind, so it refers only to the row bound last.
     */
    private Holder mViewHolder;
    private CoreDatabase db;
    /**
     * Ids of every zone loaded by the fragment, used to count and list occupants for an item whose
     * zone id is -1.
     */
    private ArrayList<Integer> allZoneList;

    public ZoneAdapter(Context mContext, List<ZoneItem> listItems, MultiLevelRecyclerView multiLevelRecyclerView, ArrayList<Integer> allZoneList) {
        super(listItems);
        this.mListItems = listItems;
        this.mListItemsFiltered = listItems;
        this.mContext = mContext;
        db = DatabaseSingleton.get().getCoreDB();
        mMultiLevelRecyclerView = multiLevelRecyclerView;
        this.allZoneList= allZoneList;
    }

    /**
     * Sets the arrow without animation. Any rotation still running from a recycled row is
     * cancelled first, then the arrow turns to 180 degrees when expanded and 0 when collapsed.
     */
    private void setExpandButton(ImageView ivArrow, boolean isExpanded) {
        ivArrow.animate().cancel();
        ivArrow.setImageResource(R.drawable.ic_arrow_down_black_24dp);
        ivArrow.setRotation(isExpanded ? 180f : 0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_zones, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mListItemsFiltered == null){
            return;
        }
        mViewHolder = (Holder) holder;
        ZoneItem listItem = mListItemsFiltered.get(position);

        int userCount;
        // A real zone counts users in itself and every descendant, which getAllZoneIds collects;
        // an id of -1 counts users across all zones in allZoneList.
        if(listItem.getZoneOccupancyModel().getId() != -1) {
            ArrayList<Integer> allZoneList = getAllZoneIds(listItem.getZoneOccupancyModel());
            userCount = getUserCount(getQueryForUsersLastZone(allZoneList));
        } else {
            userCount = getUserCount(getQueryForUsersLastZone(allZoneList));
        }
        // The count goes in parentheses after the title text, so a title "Gym" with three matching
        // rows shows "Gym (3)".
        String zone_name = listItem.getText_1()+" ("+userCount+")";
        mViewHolder.mTitle.setText(zone_name);

        // The expand area is shown only for items that have at least one child.
        if (listItem.hasChildren() && listItem.getChildren().size()>0) {
            setExpandButton(mViewHolder.ivArrow, listItem.isExpanded());
            mViewHolder.llExpandField.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.llExpandField.setVisibility(View.GONE);
        }
        // Change layout params marginLeft, according to children level.
        float scale = mContext.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mViewHolder.llZoneField.getLayoutParams();
        // The left indent grows by 24 dp per view type, converted to pixels and rounded; for view
        // type 2 at density 2.0 this is 24*2*2+0.5 = 96.5, truncated to 96 px.
        int margin = (int) (24 * (getItemViewType(position)) * scale + 0.5f);
        params.leftMargin = margin;
    }

    /**
     * Builds an IN list from the ids, skipping -1, with a comma after every id except the one at
     * the last index; [3, 5, 7] gives "SELECT * FROM users_last_zone WHERE zone_id IN (3,5,7)".
     */
    private String getQueryForUsersLastZone(ArrayList<Integer> allZoneList){
        String query = "SELECT * FROM users_last_zone WHERE zone_id IN (";
        for(int i = 0; i < allZoneList.size(); i++) {
            int zone_id = allZoneList.get(i);
            if(zone_id != -1) {
                query = query + zone_id;
                if (i != allZoneList.size() - 1) {
                    query = query + ",";
                }
            }
        }
        query = query + ")";

        return query;
    }

    /**
     * Returns the zone's own id followed by all descendant ids in depth-first order; zone 1 with
     * children 2 and 3, where 2 has child 4, gives [1, 2, 4, 3].
     */
    private ArrayList<Integer> getAllZoneIds(ZoneOccupancyModel zoneOccupancyModel){
        ArrayList<Integer> allZoneId = new ArrayList<>();
        allZoneId.add(zoneOccupancyModel.getId());
        if(zoneOccupancyModel.getChildZoneList().size() > 0){
            addZoneIds(zoneOccupancyModel.getChildZoneList(), allZoneId);
        }
        return allZoneId;
    }

    /**
     * Appends each child's id and then, recursively, the ids of its descendants before moving to
     * the next sibling, which gives the depth-first order used by getAllZoneIds.
     */
    private void addZoneIds(ArrayList<ZoneOccupancyModel> childList, ArrayList<Integer> allZoneId){
        for(int i = 0; i< childList.size(); i++){
            ZoneOccupancyModel zone = childList.get(i);
            allZoneId.add(zone.getId());
            if(zone.getChildZoneList().size() > 0){
                addZoneIds(zone.getChildZoneList(), allZoneId);
            }
        }
    }

    /**
     * Will show zone occupant fragment
     */
    private void handleZoneClick(String zoneName, String query) {
        
        // Each row the query returns becomes one occupant, filled in by getUserDetails with a
        // second query against users.
        ArrayList<UserZoneModel> userOccupantsList = new ArrayList<>();
        Cursor c;
        c = db.rawQuery(query,null);

        //check if table have data
        if(c != null && c.getCount()> 0) {
            if (c.moveToFirst()) { // Move to first row
                while(!c.isAfterLast()) {
                    UserZoneModel userZoneModel = getUserDetails(c);

                    //Substitute null value with empty string
                    if(userZoneModel.getBadgeNo() == null){
                        userZoneModel.setBadgeNo("");
                    }

                    if(userZoneModel.getFirstName() == null){
                        userZoneModel.setFirstName("");
                    }

                    if(userZoneModel.getLastName() == null){
                        userZoneModel.setLastName("");
                    }

                    // By this point badge, first name and last name are non-null, and the
                    // comparator below depends on that when it calls compareTo.
                    userOccupantsList.add(userZoneModel);
                    c.moveToNext();
                }
            }
            // The cursor is closed here before sorting, and in the else branch below, so it is
            // released on both paths.
            c.close();

            if(userOccupantsList.size() > 0) {
                //Sort on the basis of last name
                Collections.sort(userOccupantsList, new Comparator<UserZoneModel>() {
                    // Both branches compare last names lexicographically, so the order is
                    // case-sensitive and does not use the check-in date.
                    @Override
                    public int compare(UserZoneModel u1, UserZoneModel u2) {
                        if (u2.getDate() == null || u1.getDate() == null){
                            return u1.getLastName().compareTo(u2.getLastName());
                        }
                        return u1.getLastName().compareTo(u2.getLastName());
                    }
                });

                //Show Occupant fragment
                showZoneOccupantFragment(userOccupantsList, zoneName);

            }else{
                Toast.makeText(mContext, mContext.getString(R.string.no_Occupants_Found), Toast.LENGTH_SHORT).show();
            }
        }else{
            if (c != null) {
                c.close();
            }
            Toast.makeText(mContext, mContext.getString(R.string.no_Occupants_Found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the number of rows the query produces by reading the cursor's count. A null cursor
     * or an empty result gives 0, and the cursor is closed on both paths.
     */
    private int getUserCount(String query) {

        Cursor c = db.rawQuery(query,null);

        //check if table have data
        if(c != null && c.getCount()> 0) {
            int count =  c.getCount();
            c.close();
            return count;
        } else {
            if (c != null) {
                c.close();
            }
            return 0;
        }
    }

    /**
     * Reads user_id and current_zone_timestamp from the current row of c without moving the
     * cursor. It then runs a separate query for that user's profile and first undeleted badge.
     */
    private UserZoneModel getUserDetails(Cursor c){

        //Get user related values
        int userID = c.getInt(c.getColumnIndex("user_id"));
        String date = c.getString(c.getColumnIndex("current_zone_timestamp"));
        Date checkin = Utils.convertStringToDate(date, "yyyy-MM-dd HH:mm:ss");

        UserZoneModel userZoneModel =  new UserZoneModel();
        userZoneModel.setUserID(userID);
        userZoneModel.setDate(checkin);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date currentTimeStamp = new Date();
        try {
            // The elapsed time since check-in is stored as text. If Utils throws, the error is
            // written to the crash report file and setTimeStamp is skipped, but the user is still
            // returned.
            String timeDifference = Utils.getTimeDifference(checkin, currentTimeStamp, mContext);
            userZoneModel.setTimeStamp(timeDifference);
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }

        Cursor users;
        // The badge subquery takes one badges row with deleted_at null for this user, so badge_no
        // is null when there is none; handleZoneClick then replaces that null with an empty
        // string.
        String query = "SELECT first_name, last_name, picture, gender, (SELECT badge_no FROM badges WHERE deleted_at IS NULL AND user_id = "+userID+" limit 1) as badge_no FROM users WHERE id = "+userID;
        users = db.rawQuery(query,null);

        // Move to first row
        if (users.moveToFirst()) {
            // Each matching row overwrites the same model, so if several rows came back the last
            // one would win. With no rows, the model keeps only the id, date and timestamp.
            while (!users.isAfterLast()) {

                String first_name = users.getString(users.getColumnIndex("first_name"));
                String last_name = users.getString(users.getColumnIndex("last_name"));
                String picture = users.getString(users.getColumnIndex("picture"));
                String codeNo = users.getString(users.getColumnIndex("badge_no"));
                String gender = CursorUtils.getStringOrDefault(users, "gender", "");

                userZoneModel.setFirstName(first_name);
                userZoneModel.setLastName(last_name);
                // The display name puts the last name first, for example "Smith, Anna".
                userZoneModel.setName(last_name + ", " + first_name);
                userZoneModel.setImagePath(picture);
                userZoneModel.setBadgeNo(codeNo);
                userZoneModel.setGender(gender);

                users.moveToNext();
            }
        }
        users.close();

        return userZoneModel;
    }

    /**
     * Will show zone occupant fragment
     * @param userList users list
     */
    private void showZoneOccupantFragment(ArrayList<UserZoneModel> userList, String zoneName) {
        // Requires mContext to be an Activity, since the transaction goes through its fragment
        // manager. The fragment replaces whatever is in R.id.MusterLayout and is pushed onto the
        // back stack as "ZoneFragment", so Back returns to the zones.
        ZoneOccupantsFragment fragment = new ZoneOccupantsFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("userOccupantsList", userList);
        args.putString("zone_name", zoneName);
        fragment.setArguments(args);


        ((Activity)mContext).getFragmentManager().beginTransaction()
                .replace(R.id.MusterLayout, fragment, "ZoneOccupantsFragment")
                .addToBackStack("ZoneFragment")
                .commit();
    }

    @Override
    public int getItemCount() {
        // Counts only the filtered items, so the positions given to bind and to the click handlers
        // index mListItemsFiltered.
        return mListItemsFiltered.size();
    }

    /**
     * Row views for one zone. The click listeners are attached once and look up the item by
     * adapter position at click time, so a recycled holder acts on the item it currently shows.
     */
    private class Holder extends RecyclerView.ViewHolder {
        TextView mTitle;
        ImageView ivArrow;
        LinearLayout llZoneField;
        LinearLayout llExpandField;

        Holder(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            llZoneField = itemView.findViewById(R.id.llZoneField);
            llExpandField = itemView.findViewById(R.id.llExpandField);

            llZoneField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a real zone lists the occupants of it and all its descendants; a
                    // zone with id -1 lists occupants across every zone in allZoneList.
                    ZoneOccupancyModel zoneOccupancyModel = mListItemsFiltered.get(getAdapterPosition()).getZoneOccupancyModel();
                    if(zoneOccupancyModel.getId() != -1) {
                        ArrayList<Integer> allZoneList = getAllZoneIds(zoneOccupancyModel);
                        handleZoneClick(zoneOccupancyModel.getName_1(), getQueryForUsersLastZone(allZoneList));
                    } else {
                        handleZoneClick(zoneOccupancyModel.getName_1(), getQueryForUsersLastZone(allZoneList));
                    }
                }
            });

            llExpandField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group is toggled first so that isExpanded, read next, already reflects
                    // the new state. The arrow then animates to 180 degrees when open and back to
                    // 0 when closed.
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    float rotation = mListItemsFiltered.get(getAdapterPosition()).isExpanded() ? 180f : 0f;
                    ivArrow.animate().rotation(rotation).start();
                }
            });
        }
    }

    /**
     * Returns a new filter on each call. Matching is a case-insensitive substring test on each
     * item's full text, not the trimmed title, over the items in mListItems.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<ZoneItem> resultList;
                // An empty query publishes the original list itself, not a copy.
                if (charString.isEmpty()) {
                    resultList = mListItems;
                } else {
                    //search in text
                    ArrayList<ZoneItem> filteredList = new ArrayList<>();
                    for (ZoneItem zoneItem : mListItems) {

                        if (zoneItem.getText().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(zoneItem);
                        }
                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter delivers results here on the UI thread. Replacing the displayed list and
                // notifying redraws every row, which also runs every occupant count query again.
                mListItemsFiltered = (ArrayList<ZoneItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    private void searchInChild(ArrayList<ZoneOccupancyModel> childList, String charSequence, ArrayList<ZoneItem> filteredList, ZoneItem zoneItem) {
        for(int i = 0; i< childList.size(); i++){
            if(childList.get(i).getName().toLowerCase().contains(charSequence.toLowerCase())){
                filteredList.add(zoneItem);
            } else {
                searchInChild(childList.get(i).getChildZoneList(), charSequence, filteredList, zoneItem);
            }
        }
    }
}
