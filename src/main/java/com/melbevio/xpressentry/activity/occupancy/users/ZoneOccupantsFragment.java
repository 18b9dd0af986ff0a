/*
 * Shows the occupants of one zone, read from the fragment arguments, in a vertical list with a
 * search box and three sortable column headers. Each header's tag holds its sort state: 1 for
 * ascending, 2 for descending, none before its first sort. A header tap reads that tag, sorts the
 * shared list in place and notifies the adapter. Text typed in the search box is passed to the
 * adapter's filter after each edit. The plus and minus menu items change the ViewSizeModel sizes,
 * which are reset when the view is destroyed.
 */
package com.melbevio.xpressentry.activity.occupancy.users;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.occupancy.CurrentOccupantsActivity;
import com.melbevio.xpressentry.activity.occupancy.ViewSizeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZoneOccupantsFragment extends Fragment {

    private RecyclerView rvZoneUsers;
    private EditText etSearch;
    private ImageView ivSearch;
    /**
     * Each header layout's tag records its column's sort direction; the click listeners read it to
     * choose the next direction.
     */
    private LinearLayout llTitleNameLast, llTitleNameFirst, llTimeInZoneTitle;
    private TextView tvTitleNameLast,tvTitleNameFirst;
    private ImageView ivTitleNameLast,ivTitleNameFirst;
    private TextView tvTitleTime;
    private ImageView ivTitleTime;
    private UserZoneAdapter adapter;

    /**
     * The list from the arguments, which is also handed to the adapter; the sort methods reorder
     * this field and then notify the adapter.
     */
    ArrayList<UserZoneModel> userZoneModelArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment gets no onPrepareOptionsMenu calls, so the plus and minus
        // items would never be shown or wired.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_zone_users, container, false);

        rvZoneUsers = view.findViewById(R.id.rvZones);
        etSearch = view.findViewById(R.id.etSearch);
        llTitleNameLast = view.findViewById(R.id.llNameLast);
        tvTitleNameLast = view.findViewById(R.id.tvTitleNameLast);
        ivTitleNameLast = view.findViewById(R.id.ivTitleName);

        llTitleNameFirst=view.findViewById(R.id.llTitleNameFirst);
        tvTitleNameFirst=view.findViewById(R.id.tvTitleNameFirst);
        ivTitleNameFirst= view.findViewById(R.id.ivTitleNameFirst);

        llTimeInZoneTitle = view.findViewById(R.id.llTimeInZoneTitle);
        tvTitleTime = view.findViewById(R.id.tvTitleTime);
        ivTitleTime = view.findViewById(R.id.ivTitleTime);
        // With nested scrolling off, the list does not send its scroll events to a scrolling
        // parent.
        rvZoneUsers.setNestedScrollingEnabled(false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments, the adapter, the title and every listener are left unset.
        if (getArguments() != null) {
            String zoneName = getArguments().getString("zone_name");
            // May be null if the key is absent; the title and the sort methods both allow for
            // that.
            userZoneModelArrayList = getArguments().getParcelableArrayList("userOccupantsList");

            String title;

            if (userZoneModelArrayList != null) {
                // For example, zone "Lobby" with three occupants gives "Lobby (3)"; a null list
                // gives just the zone name.
                title = zoneName + " (" + userZoneModelArrayList.size() + ")";
            } else {
                title = zoneName;
            }

            ((CurrentOccupantsActivity) getActivity()).updateTitle(title);
            // A vertical, top-to-bottom list with a divider between rows.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            rvZoneUsers.setLayoutManager(mLayoutManager);
            rvZoneUsers.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            rvZoneUsers.setItemAnimator(new DefaultItemAnimator());
            adapter = new UserZoneAdapter(getActivity(), userZoneModelArrayList);
            rvZoneUsers.setAdapter(adapter);

            // Tag 1 marks last name as sorted ascending, so the first tap on that header sorts
            // descending. The other two headers start with no tag, so their first tap sorts
            // ascending.
            llTitleNameLast.setTag(1);
            highlightSortedView(ivTitleNameLast);

            ivSearch = view.findViewById(R.id.ivSearch);
            ivSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the clear string only while the box has text, as set by the
                    // watcher below; otherwise the tap does nothing.
                    if (ivSearch.getTag().toString().equals(getString(R.string.clear))) {
                        etSearch.setText("");
                    }
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The icon and its tag change together, so the click handler above can tell
                    // which icon is showing.
                    if (s.length() > 0) {
                        ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                        ivSearch.setTag(getString(R.string.clear));
                    } else {
                        ivSearch.setImageResource(android.R.drawable.ic_menu_search);
                        ivSearch.setTag(getString(R.string.Search));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filtering runs after every edit, including the edit made when the box is
                    // cleared.
                    adapter.getFilter().filter(s);
                }
            });

            llTitleNameLast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null tag or tag 2 gives ascending, and tag 1 gives descending. So taps
                    // alternate: with tag 1, a tap sorts descending and the comparator sets tag 2,
                    // and the next tap sorts ascending again.
                    if (llTitleNameLast.getTag() == null) {
                        sortLastName(true);
                    } else if ((int) llTitleNameLast.getTag() == 1) {
                        sortLastName(false);
                    } else {
                        sortLastName(true);
                    }
                }
            });

            llTitleNameFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(llTitleNameFirst.getTag()==null){
                        sortFirstName(true);
                    }else if((int)llTitleNameFirst.getTag()==1){
                        sortFirstName(false);
                    }else{
                        sortFirstName(true);
                    }
                }
            });

            llTimeInZoneTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llTimeInZoneTitle.getTag() == null) {
                        sortTimeInZone(true);
                    } else if ((int) llTimeInZoneTitle.getTag() == 1) {
                        sortTimeInZone(false);
                    } else {
                        sortTimeInZone(true);
                    }
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Either item may be missing from the host's menu, hence the null checks; the listeners
        // are set again each time the menu is prepared.
        MenuItem plusMenu = menu.findItem(R.id.menu_plus);
        MenuItem minusMenu = menu.findItem(R.id.menu_minus);

        if (plusMenu != null) {
            plusMenu.setVisible(true);

            plusMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ViewSizeModel.shrinkViewSize(true);
                    // Refreshing the adapter makes the rows rebind after the size change;
                    // setViewSizes then applies the new sizes to the header row.
                    adapter.notifyDataSetChanged();
                    setViewSizes();

                    return true;
                }
            });
        }

        if (minusMenu != null) {
            minusMenu.setVisible(true);

            minusMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ViewSizeModel.shrinkViewSize(false);
                    adapter.notifyDataSetChanged();
                    setViewSizes();

                    return true;
                }
            });
        }
    }

    /**
     * ViewSizeModel is used through class-level calls, so its sizes outlive this view; resetting
     * them here means the next view starts from the reset state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //reset view sizes
        ViewSizeModel.reset();
    }

    /**
     * TextView.setTextSize(float) takes scaled pixels, while layout params width and height are
     * raw pixels.
     */
    private void setViewSizes() {
        tvTitleNameLast.setTextSize(ViewSizeModel.getTitleTextSize());
        tvTitleNameFirst.setTextSize(ViewSizeModel.getTitleTextSize());
        tvTitleTime.setTextSize(ViewSizeModel.getTitleTextSize());

        ivTitleNameLast.getLayoutParams().height = ViewSizeModel.getArrowSize();
        ivTitleNameLast.getLayoutParams().width = ViewSizeModel.getArrowSize();
        ivTitleNameFirst.getLayoutParams().height = ViewSizeModel.getArrowSize();
        ivTitleNameFirst.getLayoutParams().width = ViewSizeModel.getArrowSize();
        ivTitleTime.getLayoutParams().height = ViewSizeModel.getArrowSize();
        ivTitleTime.getLayoutParams().width = ViewSizeModel.getArrowSize();
    }

    /**
     * A null or empty list is left untouched. The tag, the arrow and the highlight change inside
     * compare, so they update only when at least one comparison runs, that is, with two or more
     * occupants.
     */
    private void sortLastName(final boolean isAscending) {

        if (userZoneModelArrayList != null && userZoneModelArrayList.size() > 0) {

            Collections.sort(userZoneModelArrayList, new Comparator<UserZoneModel>() {
                @Override
                public int compare(UserZoneModel o1, UserZoneModel o2) {

                    highlightSortedView(ivTitleNameLast);

                    if (isAscending) {
                        llTitleNameLast.setTag(1);
                        ivTitleNameLast.setImageResource(R.drawable.ic_arrow_down_black_24dp);

                        // String.compareTo is case-sensitive, so in ascending order "Zed" comes
                        // before "adams" because uppercase letters sort first.
                        return (o1.getLastName()).compareTo(o2.getLastName());
                    } else {
                        llTitleNameLast.setTag(2);
                        ivTitleNameLast.setImageResource(R.drawable.ic_arrow_up_black_24dp);

                        return (o2.getLastName()).compareTo(o1.getLastName());
                    }
                }
            });

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same toggle pattern as sortLastName, applied to first names with the first-name header's tag
     * and arrow.
     */
    private void sortFirstName(final boolean isAscending){

        if (userZoneModelArrayList != null && userZoneModelArrayList.size() > 0) {

            Collections.sort(userZoneModelArrayList, new Comparator<UserZoneModel>() {
                @Override
                public int compare(UserZoneModel o1, UserZoneModel o2) {

                    highlightSortedView(ivTitleNameFirst);

                    if (isAscending) {
                        llTitleNameFirst.setTag(1);
                        ivTitleNameFirst.setImageResource(R.drawable.ic_arrow_down_black_24dp);
                        return (o1.getFirstName()).compareTo(o2.getFirstName());
                    } else {
                        llTitleNameFirst.setTag(2);
                        ivTitleNameFirst.setImageResource(R.drawable.ic_arrow_up_black_24dp);
                        return (o2.getFirstName()).compareTo(o1.getFirstName());
                    }
                }
            });
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * A null or empty list is left untouched; as with the name sorts, the header updates happen
     * inside compare.
     */
    private void sortTimeInZone(final boolean isAscending) {

        if (userZoneModelArrayList != null && userZoneModelArrayList.size() > 0) {

            Collections.sort(userZoneModelArrayList, new Comparator<UserZoneModel>() {
                @Override
                public int compare(UserZoneModel o1, UserZoneModel o2) {

                    // The tag, arrow and highlight are updated only when both dates are present. A
                    // list where at most one occupant has a date sorts without changing the
                    // header.
                    if(o2.getDate()!=null && o1.getDate()!=null) {
                        highlightSortedView(ivTitleTime);

                        if (isAscending) {
                            llTimeInZoneTitle.setTag(1);
                            ivTitleTime.setImageResource(R.drawable.ic_arrow_down_black_24dp);

                            // Ascending compares o2 to o1 and descending compares o1 to o2, the
                            // reverse of the name sorts.
                            return (o2.getDate()).compareTo(o1.getDate());
                        } else {
                            llTimeInZoneTitle.setTag(2);
                            ivTitleTime.setImageResource(R.drawable.ic_arrow_up_black_24dp);

                            return (o1.getDate()).compareTo(o2.getDate());
                        }
                    }else{
                        if (o1.getDate() == null && o2.getDate() == null) {
                            return 0;
                        }
                        // Occupants without a date always go last, in either direction; for
                        // example, [null, d] orders as [d, null].
                        return o1.getDate() == null ? 1 : -1;
                    }
                }
            });

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * All three arrows are dimmed first and the chosen one is tinted black last. Because the
     * chosen view is one of the three, reversing this order would dim it again.
     */
    private void highlightSortedView(ImageView ivTitleView) {
        setColorFilter(ivTitleNameLast, R.color.frame_background);
        setColorFilter(ivTitleNameFirst, R.color.frame_background);
        setColorFilter(ivTitleTime, R.color.frame_background);
        setColorFilter(ivTitleView, R.color.black);
    }

    private void setColorFilter(ImageView view, int color) {
        // SRC_IN replaces the drawable's colors with the given color but keeps its alpha, so the
        // arrow shape stays the same.
        view.setColorFilter(ContextCompat.getColor(getActivity(), color), android.graphics.PorterDuff.Mode.SRC_IN);
    }
}
