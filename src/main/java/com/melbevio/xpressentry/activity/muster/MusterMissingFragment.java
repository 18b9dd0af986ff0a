/*
 * Shows a paged list of people still missing from a muster and lets an operator search, swipe or
 * long-press to take them off the list. By default it lists people whose last recorded zone is a
 * hazard zone among the configured muster zones and who have no muster activity row.
 * getFullMusterSQL builds each page's SQL from the shared fields currentPage and userFilter and
 * from preferences. GetUsers runs that SQL against the local core database, turns the rows into
 * UserInfo objects and refreshes the count label. loadFirstPage and loadNextPage feed the adapter.
 * onResume, the search controls, the debounced auto search and the pagination scroll listener all
 * start them after resetting or advancing the paging flags. Sync callers patch the list in place
 * through updateListViewFromSync, or fall back to a full reload.
 */
package com.melbevio.xpressentry.activity.muster;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.SwipeUtil;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.PaginationScrollListener;
import com.melbevio.xpressentry.util.RecyclerTouchListener;
import com.melbevio.xpressentry.util.XPETimerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusterMissingFragment extends Fragment {
    /**
     * Tag used by the Log calls in GetUsers and loadNextPage.
     */
    public static final String TAG = "MusterMissingFragment";
    public static final String TAGSEARCH = "MusterMissingSearchFragment";
    public static final int INVALID_ID = -1;

    private CoreDatabase core;
    private SharedPreferences prefs;
    /**
     * List handed to the adapter when it is built; updateListView and onHiddenChanged clear it,
     * and removeUserFromListView searches it by user id.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();
    private Context context;
    private TextView tvMissingCount;
    private EditText etSearch;
    private ImageView ivSearch, imageView;
    private LinearLayout linearLayout, ll_missing;
    private RecyclerView rvMissing;
    private Timer timer;
    private MusterMissingAdapter mAdapter;
    private static final int PAGE_START = 0;
    /**
     * Rows per page; page n covers query rows n*30 to n*30+29, so page 2 starts at offset 60.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Below this many adapter items, updateListViewFromSync reloads everything instead of patching
     * the list item by item.
     */
    private static final int REFRESH_MIN_LIST_SIZE = 10;
    private SwipeUtil swipeHelper;
    /**
     * Reported to the pagination listener as the page total and compared with currentPage in
     * loadFirstPage.
     */
    private int TOTAL_PAGES = 1;
    /**
     * Last count fetched by setLabels and shown in tvMissingCount.
     */
    int missingCount;
    /**
     * Paging flags shared by the scroll listener and the load methods; every first-page load
     * resets all three together.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int currentPage = PAGE_START;
    private LinearLayoutManager mLayoutManager;
    /**
     * Empty means the unfiltered muster list; any other text switches getFullMusterSQL to its
     * search queries.
     */
    private String userFilter = "";
    private List<UserInfo> newMusterList = new ArrayList<>();
    TextView txt_no_users_found;
    RelativeLayout rlSearch;
    /**
     * Set when the fragment is opened with the isSearch argument; it stops the scroll listener
     * from bringing the header image back.
     */
    boolean bSearch = false;
    /**
     * Passed to the adapter; getFullMusterSQL reads the same preference again on each query to
     * pick the sort column.
     */
    boolean bShowLastReaderScan = false;
    /**
     * Zone clause rebuilt by GetUsers before each query and reused by setLabels, so the count
     * covers the same zones as the list.
     */
    private String sZonesFilter;

    /**
     * Column list shared by every list query. lf and fl join the names with no separator so a
     * search like "smithjohn" can match. badge_no is the lowest badge that is not deleted.
     * zone_name falls back to 'Unknown' for a null or empty name; otherwise RTRIM strips trailing
     * digits and parentheses, so "Plant (12)" becomes "Plant ". status is always the constant 0.
     */
    private String m_sMusterMissingFields = " users.id as user_id, last_name || ', ' || first_name as name,  last_name || first_name as lf,  first_name || last_name as fl, last_name, first_name, users.created_locally, users.gender, (SELECT badge_no from badges where badges.user_id = users.id AND badges.deleted_at is NULL ORDER by badge_no ASC LIMIT 1) as badge_no, users.picture as picture, users.host_id as host_id, zones.id as zone_id,CASE " +
            "WHEN zones.name IS NULL THEN 'Unknown' " +
            "WHEN zones.name = ''THEN 'Unknown' " +
            "ELSE RTRIM(zones.name,')1234567890(') END as zone_name, users_last_zone.current_zone_timestamp as timestamp, users_last_zone.last_seen_timestamp as last_seen_timestamp, readers.name as last_seen_reader_name, users.employee_no, 0 as status ";
    /**
     * Set by getMusterMissingFields on every call; GetUsers reads it to tell whether a failed
     * query carried the custom column.
     */
    private boolean bUseCustomListDisplay = false;

    /**
     * When the muster_custom_list_sql preference is non-empty, its text is wrapped as a sub-select
     * and prepended as the custom_display column. Because this also sets bUseCustomListDisplay,
     * the flag always describes the query built most recently.
     */
    private String getMusterMissingFields() {
        final String customSubSelect = prefs.getString("muster_custom_list_sql", "");
        if (!TextUtils.isEmpty(customSubSelect)) {
            bUseCustomListDisplay = true;
            return "(" + customSubSelect + ") as custom_display" + ", " + m_sMusterMissingFields;
        }
        bUseCustomListDisplay = false;
        return m_sMusterMissingFields;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_muster_missing, container, false);
        // The activity is kept as context for the adapter, toasts, the keyboard service and the
        // swipe colour.
        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        rlSearch = view.findViewById(R.id.rl_search);
        ivSearch = view.findViewById(R.id.ivSearch);
        etSearch = view.findViewById(R.id.etSearch);
        txt_no_users_found = view.findViewById(R.id.txt_no_users_found);
        imageView = view.findViewById(R.id.ivCaptureImage);
        ll_missing = view.findViewById(R.id.ll_missing);

        rlSearch.setVisibility(View.GONE);
        btnSearchMuster = view.findViewById(R.id.btnSearchMuster);

        // searchMuster and showKeyboard use the views, prefs and context assigned above, so this
        // block must stay after those lookups.
        if (getArguments() != null) {
            if (getArguments().getBoolean("isSearch")) {
                bSearch = true;
                searchMuster();
                showKeyboard();
            }
        }

        // The icon's tag selects its role. With the clear tag it empties the text, resets the
        // filter and page, pops a back-stack entry and restores the normal header; it does not
        // reload by itself. In both modes it clears focus, and the focus listener then hides the
        // keyboard.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ivSearch.getTag().toString().equals(getString(R.string.clear))) {
                    etSearch.setText("");
                    currentPage = 0;
                    userFilter = "";
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                    imageView.setVisibility(View.VISIBLE);
                    rlSearch.setVisibility(View.GONE);
                    ll_missing.setVisibility(View.VISIBLE);

                }
                etSearch.clearFocus();
            }
        });
        tvMissingCount = view.findViewById(R.id.tV_MissingCount);
        linearLayout = view.findViewById(R.id.missing_fragment);
        // Shared core database used by GetUsers, GetUsersLastZone and GetMusterUsersToRemove.
        core = DatabaseSingleton.get().getCoreDB();
        bShowLastReaderScan = prefs.getBoolean("show_and_sort_by_last_reader_scan", false);

        rvMissing = view.findViewById(R.id.lV_missingUserList);
        mAdapter = new MusterMissingAdapter(userInfoList, bShowLastReaderScan, context, MusterMissingFragment.this);
        mLayoutManager = new LinearLayoutManager(context);
        rvMissing.setLayoutManager(mLayoutManager);
        rvMissing.setItemAnimator(new DefaultItemAnimator());
        rvMissing.setAdapter(mAdapter);
        rvMissing.setHasFixedSize(true);
        rvMissing.setItemViewCacheSize(20);
        rvMissing.setDrawingCacheEnabled(true);

        // Together, beforeTextChanged and afterTextChanged debounce the search: each keystroke
        // cancels the pending timer and starts a new one. Typing "sm" quickly therefore runs one
        // search for "sm" 600 ms after the second key.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text turns the icon into a clear button. Emptying the text restores
                // the search icon and pops a back-stack entry.
                if (s.length() > 0) {
                    ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                    ivSearch.setTag(getString(R.string.clear));
                } else {
                    ivSearch.setImageResource(android.R.drawable.ic_menu_search);
                    ivSearch.setTag(getString(R.string.Search));
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                //auto search
                if (prefs.getBoolean("auto_search_users", false)) {
                    final int TRIGGER_AFTER_TYPING_STOPPED_FOR_DELAY = 600; // milliseconds
                    // TimerTask runs on a background thread, so only the fields are set there.
                    // loadFirstPage touches views and is posted to the UI thread, and it is
                    // skipped if the fragment has lost its activity.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isLoading = false;
                            isLastPage = false;
                            currentPage = PAGE_START;
                            userFilter = s.toString();
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadFirstPage();
                                    }
                                });
                        }
                    }, TRIGGER_AFTER_TYPING_STOPPED_FOR_DELAY);
                }
            }
        });

        // loadMoreItems advances currentPage before loadNextPage, which uses that page to compute
        // the SQL offset; the other overrides expose the shared paging flags to the listener.
        rvMissing.addOnScrollListener(new PaginationScrollListener(mLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isLoading = true;
                currentPage += 1;
                loadNextPage();
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.setVisibility(View.GONE);
            }
        });

        // Shows the header image only when the first row is fully visible after scrolling settles
        // and search mode is off. It hides the image once a downward scroll moves past the first
        // row.
        rvMissing.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int completelyVisibleItemPosition = ((LinearLayoutManager)
                            rvMissing.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if (completelyVisibleItemPosition == 0 && !bSearch) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    int firstPosition = ((LinearLayoutManager) rvMissing.getLayoutManager()).findFirstVisibleItemPosition();
                    if (firstPosition > 0) {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Losing focus hides the soft keyboard, and any failure is written to the crash report
        // file. Gaining focus hides the header image, turns the icon into the clear button and
        // shows the keyboard.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } catch (Exception e) {
                        String errorInfo = CrashReport.getStackTrace(e);
                        CrashReport.writeToFile(errorInfo);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                    ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                    ivSearch.setTag(getString(R.string.clear));
                    showKeyboard();
                }
            }
        });

        // Called last, because the swipe setup needs rvMissing, mAdapter and context to be ready.
        updateSwipe();

        return view;
    }

    //FOR SWIPE

    public void updateSwipe() {
        // Applies only when swipe mustering is enabled. A long press then does the same job as a
        // swipe, removing the row through the adapter at once. A toast explains when no muster
        // zone is set, since -1 means none is configured.
        if (XPressEntry.getInstance().checkSwipeMuster()) {
            setSwipeForRecyclerView();
            rvMissing.addOnItemTouchListener(new RecyclerTouchListener(context, rvMissing, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onLongClick(View view, final int position) {

                    if (XPressEntry.getInstance().getMusterToZoneID() == -1) {
                        Toast.makeText(context, getString(R.string.No_Muster_Point_set_Set_Muster_Point_in_Zones_tab_or_contact_admin) + " ", Toast.LENGTH_LONG).show();
                    } else {
                        // play a sound for long click

                        XPressEntry.getInstance().playReaderValidationSound(1);

                        mAdapter.removePosition(position);

                        // Refreshes the missing count after the adapter has dropped the row.
                        setLabels();
                    }
                }

                @Override
                public void onClick(View view, int position) {

                }
            }));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            ((MusterActivity) getActivity()).searchMenuItem.setVisible(true);
        } catch (Exception e) {

        }
    }

    /**
     * Looked up in onCreateView; searchMuster shows it only when auto search is off.
     */
    private Button btnSearchMuster;

    /**
     * Switches the view into search mode. With auto search off, the button starts the search: it
     * resets the paging flags, takes the typed text as the filter and loads page 0. With auto
     * search on, the button is hidden and the text watcher searches instead.
     */
    public void searchMuster() {
        imageView.setVisibility(View.GONE);
        rlSearch.setVisibility(View.VISIBLE);
        if (!prefs.getBoolean("auto_search_users", false)) {
            btnSearchMuster.setVisibility(View.VISIBLE);
            btnSearchMuster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isLoading = false;
                    isLastPage = false;
                    currentPage = PAGE_START;
                    userFilter = etSearch.getText().toString();
                    loadFirstPage();
                }
            });
        } else {
            btnSearchMuster.setVisibility(View.GONE);
        }
        ll_missing.setVisibility(View.GONE);
        etSearch.requestFocus();
        ((BaseActivity) getActivity()).showBackButton(true);
    }

    /**
     * Reverses the visibility changes made by searchMuster; the filter and the loaded rows stay as
     * they are.
     */
    public void hideSearchMuster() {
        rlSearch.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        ll_missing.setVisibility(View.VISIBLE);
        ((BaseActivity) getActivity()).showBackButton(false);
    }

    /**
     * Forces the soft keyboard on through the input method service.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        linearLayout.getWindowVisibleDisplayFrame(r);
                        linearLayout.getRootView()
                                .getHeight();

                        if (getFragmentManager() != null) {
                            getFragmentManager().findFragmentById(R.id.MusterLayout);
                        }
                    }
                });
    }

    /**
     * Without a muster zone, no swipe handling is attached. A swipe in either direction passes the
     * row to the adapter's pendingRemoval, and its callback refreshes the count once the adapter
     * has finished with the row.
     */
    private void setSwipeForRecyclerView() {


        if (XPressEntry.getInstance().getMusterToZoneID() == -1)
            return;

        swipeHelper = new SwipeUtil(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, context) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();

                mAdapter.pendingRemoval(position, new MusterMissingAdapter.MyCounterUpdateListener() {
                    @Override
                    public void callback() {
                        setLabels();
                    }
                });

            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                final int position = viewHolder.getAdapterPosition();

                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(swipeHelper);
        mItemTouchHelper.attachToRecyclerView(rvMissing);
        //set the label if necessary
        swipeHelper.setSwipeLabel("Muster");

        //set the color if necessary
        swipeHelper.setSwipeColor(ContextCompat.getColor(context, R.color.Red));

    }

    /**
     * Request code 111 returns the affected user as the user_details extra; that user is taken out
     * of the list and the count is refreshed. Other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                UserInfo _UserInfo = (UserInfo) data.getParcelableExtra("user_details");
                mAdapter.remove(_UserInfo);
                setLabels();
            }
        }
    }

    /**
     * Only the shown transition acts, clearing the cached rows and reloading from page 0; hiding
     * does nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            //Fragment just got hidden
        } else {
            //Fragment just got shown
            if (rvMissing != null) {
                // When the fragment is shown again, the cached rows are cleared and reloaded.
                userInfoList.clear();
                mAdapter.notifyDataSetChanged();
                updateListView();
            }
        }

    }

    /**
     * Undoes the registrations made in onResume: it unregisters the preference listener, disposes
     * the reader inactivity timer and hides the back button.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity) getActivity()).showBackButton(false);
        prefs.unregisterOnSharedPreferenceChangeListener(spChanged);
        XPETimerUtils.get().disposeReaderInactivityTimer();
    }

    /**
     * The inactivity timer logs the user off when it fires. Each resume resets the paging state
     * and rebuilds the list from page 0, so mustering done elsewhere is picked up.
     */
    @Override
    public void onResume() {
        super.onResume();

        XPETimerUtils.get().setReaderInactivityTimer(new XPETimerUtils.ReaderInactivityTimerCallback() {
            @Override
            public void onRun() {
                ((BaseActivity) getActivity()).logOffUser(false);
            }
        });

        prefs.registerOnSharedPreferenceChangeListener(spChanged);
        isLoading = false;
        isLastPage = false;
        currentPage = PAGE_START;
        loadFirstPage();
    }

    /**
     * Reloads the list when a preference that affects list display or the custom column changes; a
     * null key is skipped.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                                              String key) {
            if ((key != null) && (key.equals("muster_custom_list_size")
                    || (key.equals("muster_custom_list_alignment")
                    || (key.equals("muster_custom_list_sql")) || (key.equals("timestamp_display_format"))))) {
                updateListView();
            }
        }
    };

    /**
     * Cancelling the timer stops a pending debounced search from firing after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (timer != null)
            timer.cancel();
    }

    /**
     * Runs GetUsers off the UI thread and appends the result. A full page adds the loading footer;
     * a shorter one marks the last page.
     */
    public class GetUsersAsync extends AsyncTask<String, List<UserInfo>, List<UserInfo>> {

        protected List<UserInfo> doInBackground(String... str) {

            return GetUsers();
        }

        protected void onPostExecute(List<UserInfo> result) {
            mAdapter.addAll(result);

            if (result.size() >= PAGE_SIZE)
                mAdapter.addLoadingFooter();
            else
                isLastPage = true;
        }
    }


    private OnItemSelectedListener listener;

    /**
     * Ordering defaults to the newest current-zone time, or to the newest reader scan when that
     * preference is on, with last and first name as tie-breakers. The offset is currentPage *
     * PAGE_SIZE, so page 3 starts at row 90. sZonesFilter ends in "AND " so it joins directly to
     * the next condition. "LIMIT offset,count" and "LIMIT count OFFSET offset" mean the same in
     * SQLite.
     */
    private String getFullMusterSQL(final String sZonesFilter) {
        String musterFullMissingSQL = null;
        int offset = (currentPage * PAGE_SIZE);
        String sLastQueryStatement = " ORDER BY users_last_zone.current_zone_timestamp DESC ";

        if (prefs.getBoolean("show_and_sort_by_last_reader_scan", false)) {
            sLastQueryStatement = " ORDER BY users_last_zone.last_seen_timestamp DESC ";
        }
        sLastQueryStatement = sLastQueryStatement.concat(", users.last_name ASC, users.first_name ASC");

        if (!userFilter.equals("")) {

            // quotes are doubled so the search text stays inside the SQL string literal
            String filteredString = userFilter.toLowerCase().replace(" ", "").replace("'", "''");
            String sBadgeNoMatchClause = "(SELECT badge_no from badges where badges.user_id = users.id AND badges.deleted_at is NULL ORDER by badge_no ASC LIMIT 1)";

            String sQueryUserInput = userFilter.replace("'", "''");

            String sBadgeNoOrNameMatchClause = "";

            // Every pattern is a prefix match. The raw text is matched against "last, first" and
            // against either the employee number or the first badge number, depending on the
            // preference.
            if (prefs.getBoolean("search_employee_no_instead_of_badge_no", false)) {
                sBadgeNoOrNameMatchClause = "(last_name || ', ' || first_name LIKE '" + sQueryUserInput + "%' OR employee_no LIKE '" + sQueryUserInput + "%' OR fl LIKE '" + filteredString + "%' OR lf LIKE '" + filteredString + "%') ";
            } else {
                sBadgeNoOrNameMatchClause = "(last_name || ', ' || first_name LIKE '" + sQueryUserInput + "%' OR " + sBadgeNoMatchClause + " LIKE '" + sQueryUserInput + "%' OR fl LIKE '" + filteredString + "%' OR lf LIKE '" + filteredString + "%') ";
            }

            // With missing search off, the search covers every user, whatever their zone or muster
            // state. Users with no last-zone row are kept too, because of the LEFT JOINs.
            if (!prefs.getBoolean("muster_enable_missing_search", false)) {
                musterFullMissingSQL = "SELECT " + getMusterMissingFields() + "FROM users LEFT JOIN users_last_zone on users.id = users_last_zone.user_id  LEFT JOIN readers on readers.id=users_last_zone.last_seen_reader_id LEFT JOIN zones on users_last_zone.zone_id = zones.id WHERE " + sBadgeNoOrNameMatchClause + sLastQueryStatement + " LIMIT " + offset + "," + PAGE_SIZE;
            } else {
                // With missing search on, the search keeps the default list's rules: the last zone
                // must be a hazard zone in the muster set, and the user must have no muster
                // activity.
                musterFullMissingSQL = "SELECT " + getMusterMissingFields() + " from users_last_zone INNER JOIN users  on users.id = users_last_zone.user_id LEFT join zones on users_last_zone.zone_id = zones.id  LEFT JOIN readers on readers.id=users_last_zone.last_seen_reader_id WHERE " + sBadgeNoOrNameMatchClause + "AND zones.id IS NOT NULL AND users_last_zone.zone_id <> -1 AND zones.is_hazard_area <> 0 AND " + sZonesFilter + "(NOT (users.id IN(SELECT muster_activities.user_id FROM muster_activities))) " + sLastQueryStatement + " LIMIT " + offset + "," + PAGE_SIZE;
            }
        } else {

            musterFullMissingSQL = "SELECT " + getMusterMissingFields() + " from users_last_zone INNER JOIN users  on users.id = users_last_zone.user_id LEFT join zones on users_last_zone.zone_id = zones.id  LEFT JOIN readers on readers.id=users_last_zone.last_seen_reader_id WHERE zones.id IS NOT NULL AND users_last_zone.zone_id <> -1 AND zones.is_hazard_area <> 0 AND " + sZonesFilter + "(NOT (users.id IN(SELECT muster_activities.user_id FROM muster_activities))) " + sLastQueryStatement + " LIMIT " + PAGE_SIZE + " OFFSET " + offset;
        }
        return musterFullMissingSQL;
    }
    /**
     * Queries one page and returns its rows as UserInfo objects. If a query with the custom column
     * returns no cursor, the custom SQL preference is cleared and the query is rebuilt and run
     * once without the column. After closing the cursor it posts a count refresh to the UI thread.
     * On an exception it logs and returns the rows collected so far.
     */
    private List<UserInfo> GetUsers() {

        List<UserInfo> userInfoList1 = new ArrayList<>();
        Cursor UsersCursor;
        String musterFullMissingSQL = null;

        // Uses the site's zone ids when a muster site is assigned, otherwise the muster zone ids;
        // ids "4,7" give " zones.id IN (4,7 ) AND ".
        sZonesFilter = " zones.id IN (" + (XPressEntry.getInstance().isMusterSiteAssigned() ? XPressEntry.getInstance().getMusterSiteZoneIds() : XPressEntry.getInstance().getMusterZoneIds()) + " ) AND ";
        musterFullMissingSQL = getFullMusterSQL(sZonesFilter);


        try {
            UsersCursor = core.GetDataRowsBySQL(musterFullMissingSQL); //from the local user table
            if (bUseCustomListDisplay && UsersCursor == null) {
                Toast.makeText(context, "BAD SUBSELECT SQL QUERY", Toast.LENGTH_SHORT).show();
                prefs.edit().putString("muster_custom_list_sql", "").apply();
                musterFullMissingSQL = getFullMusterSQL(sZonesFilter);
                UsersCursor = core.GetDataRowsBySQL(musterFullMissingSQL); //from the local user table
            }


            if (UsersCursor.moveToFirst()) {
                while (!UsersCursor.isAfterLast()) {
                    final int iUserId = UsersCursor.getInt(UsersCursor.getColumnIndex("user_id"));
                    if (userInfoList.isEmpty() || !userInfoList.contains("" + iUserId)) {
                        userInfoList1.add(new UserInfo(UsersCursor));
                    }

                    UsersCursor.moveToNext();
                }
            }
            UsersCursor.close();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLabels();
                }
            });

            return userInfoList1;

        } catch (Exception ex) {
            Log.e(TAG, "GetUsers: " + ex);
            String errorInfo = CrashReport.getStackTrace(ex);
            CrashReport.writeToFile(errorInfo);
            ex.printStackTrace();

        }
        return userInfoList1;
    }

    /**
     * Looks up the given users with no zone or muster filter, so updateListViewFromSync can sort
     * them itself. Arrays.toString gives "[3, 8]" and the regex strips the brackets, leaving "3,
     * 8". The caller only passes a non-empty list, so the IN clause is never empty.
     */
    private List<UserInfo> GetUsersLastZone(ArrayList<Integer> arlMusteredUserIds) {
        List<UserInfo> lstUserInfo = new ArrayList<>();
        String musterFullMissingSQL = null;

        musterFullMissingSQL = "SELECT " + getMusterMissingFields() + " from users_last_zone INNER JOIN users  on users.id = users_last_zone.user_id LEFT join zones on users_last_zone.zone_id = zones.id  LEFT JOIN readers on readers.id=users_last_zone.last_seen_reader_id WHERE users.id IN (" + Arrays.toString(arlMusteredUserIds.toArray()).replaceAll("\\[|\\]", "") + ")";


        try (Cursor mCursor = core.GetDataRowsBySQL(musterFullMissingSQL)) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    final int iUserId = mCursor.getInt(mCursor.getColumnIndex("user_id"));
                    if (userInfoList.isEmpty() || !userInfoList.contains("" + iUserId)) {
                        lstUserInfo.add(new UserInfo(mCursor));
                    }

                    mCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            String stackTrace = CrashReport.getStackTrace(e);
            CrashReport.writeToFile(stackTrace);
            Log.d("Exception1:", e.toString());
            e.printStackTrace();
        }

        return lstUserInfo;
    }

    /**
     * Maps muster activity ids to the ids of the users they belong to. The ids are joined as
     * "5,9," and the trailing comma is cut off. This needs at least one id, because an empty list
     * would give substring an end index of -1; the caller checks the size first.
     */
    private List<Integer> GetMusterUsersToRemove(ArrayList<Integer> activityIds) {
        List<Integer> usersToRemove = new ArrayList<>();
        StringBuilder activityIdsSB = new StringBuilder();
        for (int activityId : activityIds) {
            activityIdsSB.append(activityId + ",");
        }
        String activityIdsStr = activityIdsSB.toString();
        activityIdsStr = activityIdsStr.substring(0, activityIdsStr.length() - 1);

        String SQLStatement = "SELECT users.id as user_id FROM muster_activities LEFT JOIN users ON users.id = muster_activities.user_id WHERE muster_activities.id IN(" + activityIdsStr + ")";

        try (Cursor mCursor = core.GetDataRowsBySQL(SQLStatement)) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {

                    final int size = mCursor.getCount();
                    usersToRemove.add(mCursor.getInt(mCursor.getColumnIndex("user_id")));

                    mCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            String stackTrace = CrashReport.getStackTrace(e);
            CrashReport.writeToFile(stackTrace);
            Log.e("GetUsersToRemove:", e.toString());
            e.printStackTrace();
        }

        return usersToRemove;
    }

    /**
     * Reads the count from the database rather than the adapter, so it covers rows on pages not
     * yet loaded; 12 is shown as " (12)". It sets view text, so it must run on the UI thread.
     */
    public void setLabels() {
        missingCount = DatabaseSingleton.get().getMissingCount(sZonesFilter);

        String sLabel = " (" + missingCount + ")";
        tvMissingCount.setText(sLabel);
    }

    /**
     * With fewer than 10 rows loaded, a full reload is cheaper than patching. Otherwise the owners
     * of newly synced muster activities are removed. Users from the second list who are not
     * already being removed are looked up again. Those flagged as mustered, or whose zone is not a
     * hazard zone in the muster set, are removed; the rest are added. The count refreshes only if
     * something changed.
     */
    public void updateListViewFromSync(ArrayList<Integer> userActivitiesMusteredSync, ArrayList<Integer> elementsIDMusteredSync){

        if(mAdapter.getItemCount() < REFRESH_MIN_LIST_SIZE){
            updateListView();
            return;
        }


        List<Integer> lstUserIdsToRemove = new ArrayList<>();
        List<UserInfo> lstUserToAdd = new ArrayList<>();

        if (userActivitiesMusteredSync != null && userActivitiesMusteredSync.size() > 0) {
            lstUserIdsToRemove.addAll(GetMusterUsersToRemove(userActivitiesMusteredSync));
        }

        if (elementsIDMusteredSync != null && elementsIDMusteredSync.size() > 0) {
            // remove already removed users
            for (int idx = 0; idx < lstUserIdsToRemove.size(); idx++) {
                if (elementsIDMusteredSync.contains(lstUserIdsToRemove.get(idx))) {
                    // get() returns an Integer, so this removes by value, not by index.
                    elementsIDMusteredSync.remove(lstUserIdsToRemove.get(idx));
                }

            }

            if (elementsIDMusteredSync.size() > 0) {
                List<UserInfo> rawLastZoneList = GetUsersLastZone(elementsIDMusteredSync);

                // get zones selected
                String[] arrMusterZones = XPressEntry.getInstance().isMusterSiteAssigned() ? XPressEntry.getInstance().getMusterSiteZoneIds().split(",") : XPressEntry.getInstance().getMusterZoneIds().split(",");

                ArrayList<Integer> arlAllMusterZones = new ArrayList<>();

                for (int i = 0; i < arrMusterZones.length; i++) {
                    arlAllMusterZones.add(Integer.parseInt(arrMusterZones[i]));
                }

                ArrayList<Integer> arlLargerHazardZoneIDs = DatabaseSingleton.get().getHazardZonesOnly(arlAllMusterZones);

                if (rawLastZoneList != null) {
                    for (int rawIDx = 0; rawIDx < rawLastZoneList.size(); rawIDx++) {
                        UserInfo userInfoCache = rawLastZoneList.get(rawIDx);

                        if (userInfoCache.getIsMustered()) {
                            lstUserIdsToRemove.add(userInfoCache.getiID());
                            continue;
                        }

                        if (!arlLargerHazardZoneIDs.contains(userInfoCache.getZoneId())) {
                            lstUserIdsToRemove.add(userInfoCache.getiID());
                            continue;
                        }

                        lstUserToAdd.add(userInfoCache);
                    }
                }
            }

        }

        if (lstUserIdsToRemove.size() > 0)
            mAdapter.removeAll(lstUserIdsToRemove);

        if (lstUserToAdd.size() > 0)
            mAdapter.addAll(lstUserToAdd);

        if (lstUserToAdd.size() > 0 || lstUserIdsToRemove.size() > 0)
            setLabels();
    }

    /**
     * Rebuilds from page 0: it clears the cached rows and the adapter, resets the paging flags,
     * loads the first page and notifies the adapter.
     */
    public void updateListView() {
        userInfoList.clear();
        mAdapter.clearList();
        currentPage = 0;
        mAdapter.clearList();
        currentPage =0;
        isLoading = false;
        isLastPage = false;
        loadFirstPage();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Scans from the end and removes only the last row with that id, through the adapter's
     * removeWithoutMuster. The count is refreshed even when no row matched.
     */
    public void removeUserFromListView(int iUserID) {


        for (int idx = userInfoList.size() - 1; idx >= 0; idx--) {
            final UserInfo userInfoCache = userInfoList.get(idx);
            if (userInfoCache.getiID() == iUserID) {
                mAdapter.removeWithoutMuster(userInfoCache);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }

        setLabels();
    }

    /**
     * Removes the row through the adapter's remove; unlike removeUserFromListView, it does not
     * call setLabels.
     */
    public void removeUserFromMissingListView(UserInfo userInfo) {
        mAdapter.remove(userInfo);
    }

    public void setLogMessage(String message) {
        Log.d("StartMusterActivity:", message);
    }

    /**
     * Runs GetUsers on the calling thread and replaces the adapter's contents. An empty result
     * swaps the list for the "no users found" text. A full page of 30 adds the loading footer so
     * scrolling can fetch more. Fewer rows, for example 12, mark the last page.
     */
    private void loadFirstPage(){
        txt_no_users_found.setVisibility(View.GONE);
        rvMissing.setVisibility(View.VISIBLE);
        List<UserInfo> userList = GetUsers();
        if (userList.isEmpty()) {
            txt_no_users_found.setVisibility(View.VISIBLE);
            rvMissing.setVisibility(View.GONE);
        }
        mAdapter.clearList();
        mAdapter.addAll(userList);
        rvMissing.setAdapter(mAdapter);

        if (currentPage <= TOTAL_PAGES && userList.size() >= PAGE_SIZE)
            mAdapter.addLoadingFooter();
        else isLastPage = true;

    }

    /**
     * The footer is removed before appending so it stays after the new rows. isLoading is cleared
     * before the fetch, which finishes on this thread before the scroll listener runs again.
     */
    private void loadNextPage() {
        Log.d(TAG, "loadNextPage: " + currentPage);

        mAdapter.removeLoadingFooter();
        isLoading = false;
        List<UserInfo> userList = GetUsers();
        mAdapter.addAll(userList);

        if (userList.size() >= PAGE_SIZE)
            mAdapter.addLoadingFooter();
        else isLastPage = true;
    }

    /**
     * Forwards a fixed string to the registered OnItemSelectedListener.
     */
    public void onSomeClick(View v) {
        listener.onRssItemSelected("some link");
    }

    /**
     * Callback that a host sets on the listener field to receive onSomeClick events.
     */
    public interface OnItemSelectedListener {
        public void onRssItemSelected(String link);
    }
}
