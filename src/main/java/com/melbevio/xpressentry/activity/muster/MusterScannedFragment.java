/*
 * Shows a paged, searchable list of the people recorded in muster_activities for the current
 * muster site or muster zones, with a scanned-count label above it. onResume, a search, or a sync
 * reset the paging fields and call loadFirstPage. loadFirstPage calls GetUsers, which builds SQL
 * from userFilter, currentPage and the site/zone setting and fills the adapter. Scrolling advances
 * currentPage and appends through loadNextPage. GetUsers and GetUserFromID also rebuild the shared
 * sZonesFilter, which GetMusterUsersToAdd and setLabels only read, so one of those two must run
 * before either reader.
 */
package com.melbevio.xpressentry.activity.muster;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.CursorUtils;
import com.melbevio.xpressentry.util.PaginationScrollListener;
import com.melbevio.xpressentry.util.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusterScannedFragment extends Fragment {

    public static final String TAG = "MusterScannedFragment";
    public static final String TAG_SEARCH = "MusterScannedSearchFragment";
    /**
     * Sentinel zone id placed in MusterZoneIds when no zones have been supplied.
     */
    public static final int INVALID_ID = -1;

    SharedPreferences prefs;
    private RecyclerView rvScanned;
    private TextView tvScannedCount;
    TextView txt_no_users_found;
    Context context;
    /**
     * The same list instance is handed to the adapter's constructor in onCreateView, and
     * addUserToListView searches it for an existing entry.
     */
    private final List<UserInfo> userInfoList = new ArrayList<>();
    private EditText etSearch;
    private ImageView ivSearch;
    private LinearLayout linearLayout, ll_scanned;
    private RelativeLayout rootLayout;
    private ImageView imageView;
    /**
     * User ids kept as strings; GetUsers skips any row whose user id appears here, so ids must be
     * added in their decimal string form to take effect.
     */
    ArrayList<String> scannedUsers;
    /**
     * Seeded with a single INVALID_ID in onCreateView when null, so GetMusterZoneIDList always has
     * an element to strip the trailing comma from.
     */
    ArrayList<Integer> MusterZoneIds;
    /**
     * SQL predicate selecting either one muster site or a set of end zones; it is rebuilt by
     * GetUsers and GetUserFromID and read without rebuilding by GetMusterUsersToAdd and setLabels.
     */
    private String sZonesFilter;
    private MusterScannedAdapter mAdapter;
    private CoreDatabase core;
    private LinearLayoutManager mLayoutManager;
    private static final int PAGE_START = 0;
    private static final int PAGE_SIZE = 30;
    /**
     * Sync batches with more ids than this trigger a full reload in updateListViewFromSync;
     * smaller batches are fetched and appended individually.
     */
    private static final int MIN_REFRESH_LIST_SIZE = 4;
    /**
     * loadFirstPage only adds a loading footer while currentPage is at most this value; it is also
     * reported to the pagination listener as the total page count.
     */
    private final int TOTAL_PAGES = 1;

    // Indicates if footer ProgressBar is shown i.e. next page is loading
    private boolean isLoading = false;

    // If current page is the last page (Pagination will stop after this page
    // load)
    private boolean isLastPage = false;

    // indicates the current page which Pagination is fetching.
    private int currentPage = PAGE_START;
    private Button btnSearchMuster;
    /**
     * Debounce timer for auto search; it is cancelled on each new keystroke and in onDestroyView
     * so only the latest pending search can run.
     */
    private Timer timer;
    /**
     * Current search text, inserted as a prefix LIKE pattern by GetUsers and GetUserFromID; an
     * empty string means no name or badge filter.
     */
    private String userFilter = "";

    public MusterScannedFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_muster_scanned, parent, false);
        context = this.getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        core = DatabaseSingleton.get().getCoreDB();

        linearLayout = view.findViewById(R.id.scanned_fragment);
        tvScannedCount = view.findViewById(R.id.tV_ScannedCount);

        etSearch = view.findViewById(R.id.etSearch);
        ivSearch = view.findViewById(R.id.ivSearch);
        rootLayout = view.findViewById(R.id.rootLayout);
        txt_no_users_found = view.findViewById(R.id.txt_no_users_found);
        ll_scanned = view.findViewById(R.id.ll_scanned);

        rootLayout.setVisibility(View.GONE);
        etSearch.setVisibility(View.GONE);
        imageView = view.findViewById(R.id.ivCaptureImage);

        btnSearchMuster = view.findViewById(R.id.btnSearchMuster);

        // Must stay after the view lookups above, because searchMuster touches imageView,
        // rootLayout, btnSearchMuster, etSearch and ll_scanned; bSearch set here stops the scroll
        // listener from bringing the header image back.
        if (getArguments() != null && getArguments().getBoolean("isSearch")) {
            bSearch = true;
            searchMuster();
            showKeyboard();
        }

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tag holds the clear string only while the box has text or focus, so this
                // click acts as a clear button in that state and otherwise only drops focus.
                if (ivSearch.getTag().toString().equals(getString(R.string.clear))) {
                    //clear
                    etSearch.setText("");
                    userFilter = "";
                    // Popping the back stack leaves any search fragment entry, matching the
                    // non-search views restored just below.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                    imageView.setVisibility(View.VISIBLE);
                    rootLayout.setVisibility(View.GONE);
                    etSearch.setVisibility(View.GONE);

                    ll_scanned.setVisibility(View.VISIBLE);
                }

                etSearch.clearFocus();
            }
        });

        scannedUsers = new ArrayList<>();
        // Kept only when already set, so a list assigned before the view is created is not
        // overwritten by the default.
        if (MusterZoneIds == null) {
            MusterZoneIds = new ArrayList<>();
            MusterZoneIds.add(INVALID_ID);
        }

        rvScanned = view.findViewById(R.id.lV_scannedUserList);
        mAdapter = new MusterScannedAdapter(userInfoList, context, this);
        mLayoutManager = new LinearLayoutManager(context);
        rvScanned.setLayoutManager(mLayoutManager);
        rvScanned.setItemAnimator(new DefaultItemAnimator());
        rvScanned.addOnScrollListener(new PaginationScrollListener(mLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // The listener calls this for the next page; isLoading is set before currentPage
                // advances so a second scroll event does not request the same page twice, and
                // loadNextPage clears it again.
                isLoading = true;
                currentPage += 1;
                loadNextPage();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }
        });
        // A second scroll listener that only controls the capture image header, independent of
        // paging.
        rvScanned.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The image reappears only once scrolling stops or settles with item 0 fully
                // visible, and never while in search mode.
                if ((newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) && (((LinearLayoutManager) rvScanned.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) && !bSearch) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // Only downward scrolls hide the image, and only after the first visible item is
                // past position 0.
                if (dy > 0) {
                    if ((((LinearLayoutManager) rvScanned.getLayoutManager()).findFirstVisibleItemPosition()) > 0)
                        imageView.setVisibility(View.GONE);
                }
            }
        });

        rvScanned.addOnItemTouchListener(new RecyclerTouchListener(context, rvScanned, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Tapping any row clears the search text, which runs the TextWatcher below: the
                // icon reverts to search, the back stack is popped, and with auto search on the
                // unfiltered list reloads after the delay.
                etSearch.setText("");
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        rvScanned.setAdapter(mAdapter);
        rvScanned.setHasFixedSize(true);
        // Optimize for performance
        rvScanned.setItemViewCacheSize(20);
        rvScanned.setDrawingCacheEnabled(true);
        ViewCompat.setNestedScrollingEnabled(rvScanned, false);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Cancelling here, before every edit, is what makes the 600 ms search a debounce:
                // typing "smi" quickly schedules three tasks but only the last survives.
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any text switches the icon to clear; the tag is what the ivSearch click handler
                // compares against.
                if (s.length() > 0) {
                    ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                    ivSearch.setTag(getString(R.string.clear));

                } else {
                    ivSearch.setImageResource(android.R.drawable.ic_menu_search);
                    ivSearch.setTag(getString(R.string.Search));

                    // Emptying the box leaves the search back-stack entry as the clear button
                    // does.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // With auto search off, no query runs on typing; searchMuster instead shows a
                // button that applies the text.
                if (prefs.getBoolean("auto_search_users", false)) {
                    // The task runs on the Timer thread, so the paging fields, filter and view
                    // work are all posted to the UI thread, and skipped if the fragment has lost
                    // its activity.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isLoading = false;
                                        isLastPage = false;
                                        currentPage = PAGE_START;
                                        userFilter = s.toString();
                                        loadFirstPage();
                                    }
                                });
                            }
                        }
                    }, 600);
                }
            }
        });

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.setVisibility(View.GONE);
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus hides the soft keyboard; gaining it hides the header image, turns
                // the icon into a clear button and forces the keyboard up, and failures in hiding
                // are written to the crash report file.
                if (!b) {
                    try {
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception ex) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                    }
                } else {
                    Log.d("focus", "focused");
                    imageView.setVisibility(View.GONE);

                    ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                    ivSearch.setTag(getString(R.string.clear));
                    showKeyboard();
                }
            }
        });

        return view;
    }

    /**
     * True once the fragment was opened with the isSearch argument; it suppresses the header image
     * in the scroll listener.
     */
    boolean bSearch = false;

    /**
     * Switches the layout into search mode; it needs the views from onCreateView and an activity
     * that is a BaseActivity, since it shows that activity's back button.
     */
    public void searchMuster() {
        imageView.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);
        // In manual mode the button applies the typed text: it copies it to userFilter, resets the
        // paging state to page 0 and reloads the first page.
        if (!prefs.getBoolean("auto_search_users", false)) {
            btnSearchMuster.setVisibility(View.VISIBLE);

            btnSearchMuster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    userFilter = etSearch.getText().toString();
                    isLoading = false;
                    isLastPage = false;
                    currentPage = PAGE_START;
                    loadFirstPage();
                }
            });
        } else btnSearchMuster.setVisibility(View.GONE);
        etSearch.setVisibility(View.VISIBLE);
        ll_scanned.setVisibility(View.GONE);
        etSearch.requestFocus();

        ((BaseActivity) getActivity()).showBackButton(true);
    }

    /**
     * Reverses the visibility changes of searchMuster and hides the activity's back button;
     * bSearch and userFilter are left as they are.
     */
    public void hideSearchMuster() {
        rootLayout.setVisibility(View.GONE);
        etSearch.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        ll_scanned.setVisibility(View.VISIBLE);

        ((BaseActivity) getActivity()).showBackButton(false);
    }

    /**
     * SHOW_FORCED toggles the input method, so calling this while the keyboard is already up can
     * hide it instead.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Shows the activity's search menu item; any exception, such as the host not being a
        // MusterActivity, is ignored.
        try {
            ((MusterActivity) getActivity()).searchMenuItem.setVisible(true);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                linearLayout.getWindowVisibleDisplayFrame(r);
                linearLayout.getRootView().getHeight();
                int bottom = r.bottom;

                if (getFragmentManager() != null) {
                    getFragmentManager().findFragmentById(R.id.MusterLayout);
                }
            }
        });
    }

    /**
     * Hides the back button whenever the fragment pauses, so search mode does not leave it visible
     * on the host activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity) getActivity()).showBackButton(false);
    }

    @Override
    public void onDestroyView() {
        // Stops a pending auto-search task from running after the views it would update are gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Refreshes the rows when the fragment is shown again; the null check skips this before
     * onCreateView has set up the list.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (rvScanned != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the latest muster record of one user, filtered like GetUsers by search text,
     * visibility and site or zones; it returns null when the query throws, and a UserInfo with no
     * fields set when no row matches.
     */
    public UserInfo GetUserFromID(int iUser) {
        UserInfo u = new UserInfo();

        // The site's zone ids are used when a muster site is assigned, otherwise the general
        // muster zone ids.
        String sZones = XPressEntry.getInstance().isMusterSiteAssigned() ? XPressEntry.getInstance().getMusterSiteZoneIds() : XPressEntry.getInstance().getMusterZoneIds();

        String sUser = "";
        //Set Filter
        if (!userFilter.equals("")) {
            // Escape quotes so the filter stays a SQL string literal
            String sFilter = userFilter.replace("'", "''");
            // The lowercase, space-free form is matched against the fl and lf concatenations, so
            // "John Smith" becomes "johnsmith" and matches the first_name||last_name value of a
            // user named John Smith.
            String u_name = sFilter.toLowerCase().replace(" ", "");
            sUser = "(name LIKE '" + sFilter + "%' OR m_log.badge_no LIKE '" + sFilter + "%' OR fl LIKE '" + u_name + "%' OR lf LIKE '" + u_name + "%') AND ";
        }
        // This rebuilds the shared sZonesFilter the same way as GetUsers, and the setLabels call
        // after it counts with that filter.
        sZonesFilter = XPressEntry.getInstance().isMusterSiteAssigned() ? " m_log.muster_site_id = " + XPressEntry.getInstance().getMusterSiteId() + " " : " m_log.zone_end_id IN (" + sZones + " ) ";

        // RTRIM strips trailing digits and parentheses from the zone name, so "Gate (12)" is shown
        // as "Gate ", and an empty or missing zone becomes Unknown; ORDER BY timestamp DESC with
        // LIMIT 1 keeps the newest record.
        String sSQL = "SELECT (last_name || ', ' || first_name) as name, last_name || first_name as lf, first_name || last_name as fl, last_name, first_name, 2 as status, m_log.badge_no as badge_no, users.employee_no, users.picture as picture, users.created_locally, m_log.timestamp as timestamp, CASE WHEN zones.name IS NULL THEN 'Unknown' WHEN zones.name = ''THEN 'Unknown' " +
                "ELSE RTRIM(zones.name,')1234567890(') END as zone_name " +
                "FROM muster_activities m_log " +
                "LEFT JOIN users on users.id = m_log.user_id " +
                "LEFT JOIN companies on companies.id = users.company_id " +
                "LEFT JOIN zones on zones.id = m_log.zone_end_id " +
                "WHERE " + sUser + " m_log.user_id = " + iUser + " AND visible <> 0 AND " + sZonesFilter + "GROUP by m_log.user_id ORDER BY timestamp DESC, users.last_name ASC, users.first_name ASC LIMIT 1";

        try {
            try (Cursor cursorUserList = core.GetDataRowsBySQL(sSQL)) {
                // Only the first row is read, and iUser comes from the argument rather than the
                // cursor.
                if (cursorUserList.moveToFirst()) {

                    {
                        u.setiID(iUser);
                        u.setsName(cursorUserList.getString(cursorUserList.getColumnIndex("name")));
                        u.setsFirstName(cursorUserList.getString(cursorUserList.getColumnIndex("first_name")));
                        u.setsLastName(cursorUserList.getString(cursorUserList.getColumnIndex("last_name")));
                        u.setsImagePath(cursorUserList.getString(cursorUserList.getColumnIndex("picture")));
                        u.setsBadgeNo(cursorUserList.getString(cursorUserList.getColumnIndex("badge_no")));
                        u.setsEmployeeNo(cursorUserList.getString(cursorUserList.getColumnIndex("employee_no")));
                        u.setLastZone(cursorUserList.getString(cursorUserList.getColumnIndex("zone_name")));
                        u.setTimestamp(cursorUserList.getString(cursorUserList.getColumnIndex("timestamp")), false);
                        u.setbCreatedLocally(cursorUserList.getInt(cursorUserList.getColumnIndex("created_locally")) != 0);
                    }
                }
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
            return null;
        }

        return u;
    }


    /**
     * Applies a sync result: null, empty or more than MIN_REFRESH_LIST_SIZE ids reload the whole
     * list from page 0, while 1 to 4 ids are fetched and appended, so 3 ids append and 5 reload;
     * the count label is refreshed in every case.
     */
    public void updateListViewFromSync(final ArrayList<Integer> arrUserIds, final ArrayList<Integer> arrUserIdToRemove) {
        if (arrUserIds != null) {
            // These ids go to GetMusterUsersToAdd, which matches them against muster_activities
            // row ids, not user ids.
            if (arrUserIds.size() > MIN_REFRESH_LIST_SIZE) {
                updateListView();
                updateListView();
            } else if (arrUserIds.size() > 0) {
                List<UserInfo> usersToAdd = GetMusterUsersToAdd(arrUserIds, arrUserIdToRemove);
                mAdapter.addAll(usersToAdd);
                // When the list had been replaced by the no-users text and now has rows, the list
                // is shown again.
                if (txt_no_users_found.getVisibility() == View.VISIBLE && mAdapter.getUsersListInfoCount() > 0) {
                    rvScanned.setVisibility(View.VISIBLE);
                    txt_no_users_found.setVisibility(View.GONE);
                }
            } else {
                updateListView();
            }
        } else {
            updateListView();
        }
        setLabels();
    }

    /**
     * Loads the activity rows whose m_log.id is in incomingUserIds, restricted to positive user
     * ids and the current sZonesFilter, then drops any whose user id is in arrUserIdToRemove; on
     * any error it logs and returns what it has collected.
     */
    private List<UserInfo> GetMusterUsersToAdd(ArrayList<Integer> incomingUserIds, ArrayList<Integer> arrUserIdToRemove) {
        List<UserInfo> userInfoList = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        for (Integer i : incomingUserIds) {
            sb.append(i + ",");
        }
        String sKeys = sb.toString();
        // Strips the trailing comma, so [5, 9] becomes "5,9"; this needs at least one id, which
        // updateListViewFromSync guarantees by calling only when the list is non-empty.
        sKeys = sKeys.substring(0, sKeys.length() - 1);


        // sZonesFilter is used as last built by GetUsers or GetUserFromID, so the zone or site
        // scope matches the list already on screen.
        String sSQL =
                "SELECT m_log.user_id as user_id" +
                        ", CASE WHEN last_name IS NULL THEN 'Unknown' ELSE last_name END || ', ' || CASE WHEN first_name IS NULL THEN 'Unknown' ELSE first_name END as username" +
                        ", last_name, first_name, users.created_locally" +
                        ", CASE WHEN last_name IS NULL THEN 1 ELSE 2 END as status " +
                        ", m_log.badge_no as badge_no, users.employee_no, users.picture as picture, m_log.timestamp as timestamp, CASE WHEN zones.name IS NULL THEN 'Unknown' WHEN zones.name = ''THEN 'Unknown' " +
                        "ELSE RTRIM(zones.name,')1234567890(') END as zone_name " +
                        "FROM muster_activities m_log " +
                        "LEFT JOIN users on users.id = m_log.user_id " +
                        "LEFT JOIN zones on zones.id = m_log.zone_end_id " +
                        "WHERE m_log.user_id > 0 AND " + sZonesFilter +
                        " AND m_log.id IN(" + sKeys + ")";
        try {
            try (Cursor cursorUserList = core.GetDataRowsBySQL(sSQL)) {
                if (cursorUserList.moveToFirst()) {
                    while (!cursorUserList.isAfterLast()) {
                        UserInfo u = new UserInfo();
                        int iUser = cursorUserList.getInt(cursorUserList.getColumnIndex("user_id"));
                        u.setiID(iUser);
                        u.setsName(cursorUserList.getString(cursorUserList.getColumnIndex("username")));
                        u.setsFirstName(cursorUserList.getString(cursorUserList.getColumnIndex("first_name")));
                        u.setsLastName(cursorUserList.getString(cursorUserList.getColumnIndex("last_name")));
                        u.setsImagePath(cursorUserList.getString(cursorUserList.getColumnIndex("picture")));
                        u.setsBadgeNo(cursorUserList.getString(cursorUserList.getColumnIndex("badge_no")));
                        u.setLastZone(cursorUserList.getString(cursorUserList.getColumnIndex("zone_name")));
                        u.setsEmployeeNo(cursorUserList.getString(cursorUserList.getColumnIndex("employee_no")));

                        u.setTimestamp(cursorUserList.getString(cursorUserList.getColumnIndex("timestamp")), false);
                        u.setbCreatedLocally(cursorUserList.getInt(cursorUserList.getColumnIndex("created_locally")) != 0);
                        userInfoList.add(u);
                        cursorUserList.moveToNext();
                    }
                }

                // Matches are collected first and removed afterwards, because removing inside the
                // for-each loop would throw ConcurrentModificationException.
                List<UserInfo> toRemove = new ArrayList<>();
                for (UserInfo info : userInfoList) {
                    if (arrUserIdToRemove.contains(info.getiID())) {
                        toRemove.add(info);
                    }
                }

                userInfoList.removeAll(toRemove);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("GetUsersToRemove:", e.toString());
            e.printStackTrace();
        }
        return userInfoList;
    }


    /**
     * Fetches one page of muster entries for the current filter and page, and refreshes the count
     * label as a side effect; on a query error it logs and returns whatever rows were read.
     */
    public List<UserInfo> GetUsers() {

        // Row offset of the requested page: page 2 with PAGE_SIZE 30 skips 60 rows.
        int paging = currentPage * PAGE_SIZE;

        String sZones = XPressEntry.getInstance().isMusterSiteAssigned() ? XPressEntry.getInstance().getMusterSiteZoneIds() : XPressEntry.getInstance().getMusterZoneIds();

        String sUser = "";
        //Set Filter
        if (!userFilter.equals("")) {
            // Escape quotes so the filter stays a SQL string literal
            String sFilter = userFilter.replace("'", "''");
            // Name parts are compared without spaces and in lowercase; the full text is compared
            // against the "Last, First" username and the badge number.
            String u_name = sFilter.toLowerCase().replace(" ", "");
            sUser = "(username LIKE '" + sFilter + "%' OR m_log.badge_no LIKE '" + sFilter +
                    "%' OR first_name LIKE '" + u_name + "%' OR last_name LIKE '" + u_name + "%') AND ";
        }
        // Rebuilding sZonesFilter here keeps setLabels, called below, and later
        // GetMusterUsersToAdd calls scoped the same as this page.
        if (XPressEntry.getInstance().isMusterSiteAssigned()) {
            sZonesFilter = " m_log.muster_site_id = " +
                    XPressEntry.getInstance().getMusterSiteId() + " ";

        } else {
            sZonesFilter = " m_log.zone_end_id IN (" + sZones + " ) ";
        }

        // AND binds tighter than OR, so rows pass with a visible, positive user id, or with user
        // id -1 regardless of visibility; grouping by user id and badge keeps each badge scanned
        // under -1 as its own row, and missing names fall back to Unknown or User.
        String sSQL =
                "SELECT m_log.user_id as user_id" +
                        ", CASE WHEN last_name IS NULL THEN 'Unknown' ELSE last_name END || ', ' || CASE WHEN first_name IS NULL THEN 'Unknown' ELSE first_name END as username" +
                        ", last_name, first_name, users.created_locally" +
                        ", users.gender" +
                        ", CASE WHEN first_name IS NULL THEN 'Unknown' ELSE first_name END as first_name" +
                        ", CASE WHEN last_name IS NULL THEN 'User' ELSE last_name END as last_name" +
                        ", CASE WHEN last_name IS NULL THEN 1 ELSE 2 END as status " +
                        ", m_log.badge_no as badge_no, users.employee_no, users.picture as picture, m_log.timestamp as timestamp, CASE WHEN zones.name IS NULL THEN 'Unknown' WHEN zones.name = ''THEN 'Unknown' " +
                        "ELSE RTRIM(zones.name,')1234567890(') END as zone_name " +
                        "FROM muster_activities m_log " +
                        "LEFT JOIN users on users.id = m_log.user_id " +
                        "LEFT JOIN companies on companies.id = users.company_id " +
                        "LEFT JOIN zones on zones.id = m_log.zone_end_id " +
                        "WHERE " + sUser + " (visible <> 0 AND m_log.user_id > 0 OR m_log.user_id = -1) AND " + sZonesFilter +
                        "GROUP by m_log.user_id, m_log.badge_no " +
                        "ORDER BY timestamp DESC LIMIT " + PAGE_SIZE + " OFFSET " + paging;

        List<UserInfo> tempUserInfo = new ArrayList<>();

        try {
            try (Cursor cursorUserList = core.GetDataRowsBySQL(sSQL)) {
                if (cursorUserList.moveToFirst()) {
                    while (!cursorUserList.isAfterLast()) {
                        int iUser = cursorUserList.getInt(cursorUserList.getColumnIndex("user_id"));
                        // Rows whose user id is already in scannedUsers are skipped, so a page can
                        // return fewer than PAGE_SIZE entries even when more rows exist.
                        if ((scannedUsers.isEmpty() || !scannedUsers.contains("" + iUser))) {
                            UserInfo u = new UserInfo();
                            u.setiID(iUser);
                            u.setsName(cursorUserList.getString(cursorUserList.getColumnIndex("username")));
                            u.setsFirstName(cursorUserList.getString(cursorUserList.getColumnIndex("first_name")));
                            u.setsLastName(cursorUserList.getString(cursorUserList.getColumnIndex("last_name")));
                            u.setsImagePath(cursorUserList.getString(cursorUserList.getColumnIndex("picture")));
                            u.setsBadgeNo(cursorUserList.getString(cursorUserList.getColumnIndex("badge_no")));
                            u.setsEmployeeNo(cursorUserList.getString(cursorUserList.getColumnIndex("employee_no")));
                            u.setLastZone(cursorUserList.getString(cursorUserList.getColumnIndex("zone_name")));
                            String timestamp = cursorUserList.getString(cursorUserList.getColumnIndex("timestamp"));
                            u.setTimestamp(timestamp, false);

                            u.setbCreatedLocally(cursorUserList.getInt(cursorUserList.getColumnIndex("created_locally")) != 0);
                            u.setGender(CursorUtils.getStringOrDefault(cursorUserList, "gender", ""));
                            tempUserInfo.add(u);
                        }

                        cursorUserList.moveToNext();
                    }
                }

                // Called inside the cursor block so the count uses the sZonesFilter just built for
                // this query.
                setLabels();
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return tempUserInfo;
    }

    /**
     * Joins the ids with commas, so [3, 7] becomes "3,7"; the substring call requires at least one
     * id, which the INVALID_ID default provides.
     */
    private String GetMusterZoneIDList() {
        String sTempZones = "";
        for (Integer MusterZoneID : MusterZoneIds) {
            sTempZones += MusterZoneID + ",";
        }

        return sTempZones.substring(0, sTempZones.length() - 1);
    }

    /**
     * Every resume restarts at page 0 and reloads from the database, so rows added while the
     * fragment was paused appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        currentPage = PAGE_START;
        isLastPage = false;
        loadFirstPage();
    }


    /**
     * Shows the total counted by the database for the current sZonesFilter, for example " (42)",
     * independent of how many rows are paged in.
     */
    public void setLabels() {
        int zoneScannedCount = DatabaseSingleton.get().getScannedCount(sZonesFilter);

        String sCount = " (" + zoneScannedCount + ")";
        tvScannedCount.setText(sCount);
    }

    /**
     * Empties both the fragment's list and the adapter's, then reloads from page 0; the paging
     * state must be reset before loadFirstPage because GetUsers reads currentPage.
     */
    public void updateListView() {
        userInfoList.clear();
        mAdapter.clearList();

        currentPage = PAGE_START;
        isLastPage = false;
        // load first page
        loadFirstPage();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the user's row with a fresh copy from GetUserFromID and updates the count; scanning
     * backwards and stopping at the first match removes only the last entry with that id.
     */
    public void addUserToListView(int iUser) {
        UserInfo user = GetUserFromID(iUser);
        for (int i = userInfoList.size() - 1; i >= 0; i--) {
            UserInfo info = userInfoList.get(i);
            if (info != null && info.getiID() == iUser) {
                mAdapter.remove(info);
                break;
            }
        }
        mAdapter.add(user); //Add New list one by one
        mAdapter.notifyDataSetChanged();
        setLabels();
    }

    /**
     * The list is made visible before querying and swapped for the no-users text only when the
     * page is empty; the adapter's contents are replaced rather than appended.
     */
    private void loadFirstPage() {
        txt_no_users_found.setVisibility(View.GONE);
        rvScanned.setVisibility(View.VISIBLE);

        List<UserInfo> users = GetUsers();
        if (users.isEmpty()) {
            txt_no_users_found.setVisibility(View.VISIBLE);
            rvScanned.setVisibility(View.GONE);
        }
        mAdapter.clearList();
        mAdapter.addAll(users);
        rvScanned.setAdapter(mAdapter);

        // A full page on page 0 or 1 adds a loading footer so scrolling can fetch more; for
        // example 30 rows adds the footer, while 12 rows marks this as the last page.
        if (currentPage <= TOTAL_PAGES && users.size() >= PAGE_SIZE) mAdapter.addLoadingFooter();
        else isLastPage = true;
    }


    /**
     * Runs after the scroll listener has advanced currentPage; it removes the previous footer
     * before appending, and clears isLoading so the listener can request again.
     */
    private void loadNextPage() {
        Log.d(TAG, "loadNextPage: " + currentPage);
        mAdapter.removeLoadingFooter();
        isLoading = false;

        List<UserInfo> users = GetUsers();

        mAdapter.addAll(users);

        // Unlike loadFirstPage there is no TOTAL_PAGES check here; only a short page ends paging.
        if (users.size() >= PAGE_SIZE) mAdapter.addLoadingFooter();
        else isLastPage = true;
    }
}
