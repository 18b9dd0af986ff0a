/*
 * Lets the user find people in the local core database by typing a name or a badge or employee
 * number, and lists the matches in a RecyclerView. With auto-search on, each edit restarts a 600
 * ms timer that calls performSearchTask; with it off, the search button or the keyboard's Done
 * action goes through handleSearchClick first. performSearchTask starts a GetUsersAsyncTask, which
 * queries SearchUtils in the background and then copies the results into mUserInfoList, the list
 * the adapter shows. While a search runs, the task shows the progress bar, disables the button and
 * makes the window ignore touches; resetSearch undoes this when the task finishes or is cancelled,
 * and onPause undoes it too. The global XPressEntry.g_Mode decides which host activity type the
 * fragment and the task cast to.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.SearchUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Search screen shown inside one of several host activities, found again by GetUsersAsyncTask
 * through TAG.
 */
public class SearchUserFragment extends Fragment {

    /**
     * Tag under which the host activity's fragment manager must hold this fragment, because
     * GetUsersAsyncTask looks it up by this value to reach the progress bar, button and adapter.
     */
    public static final String TAG = "SearchUserFragment";
    /**
     * Mirrors the auto_search_users preference, read in onCreateView; true hides the search button
     * and searches on typing, and the task reads it to decide whether to touch the button.
     */
    public boolean bAutoSearch = false;
    TextView txt_no_users_found;
    public static final int INVALID_ID = -1;
    private GetUsersAsyncTask getUsersAsyncTask;

    private UserSearchAdapter mAdapter;
    private RecyclerView rvSearch;
    private EditText etSearch;
    private Button mBtnSearch;
    private ImageView ivSearch;
    private ImageView ivSearchFilter;
    private ProgressBar mProgressBarSearch;
    /**
     * Pending debounce timer, replaced on every edit and cancelled before each new one, so only
     * the last edit's timer fires.
     */
    private Timer timer;
    /**
     * List the adapter displays; it is cleared here and refilled by GetUsersAsyncTask on the UI
     * thread, so the adapter must be notified after each change.
     */
    private List<UserInfo> mUserInfoList = new ArrayList<>();
    private SharedPreferences prefs;
    private CoreDatabase db;

    public SearchUserFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set back button in toolbar
        ((BaseActivity) getActivity()).showBackButton(true);

        View view = inflater.inflate(R.layout.fragment_entryexitverify_search, container, false);

        etSearch = (EditText) view.findViewById(R.id.etSearch);
        // The keyboard's Done action runs the same path as the manual search button, whatever the
        // auto-search setting.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleSearchClick(v);
                    return true;
                }
                return false;
            }
        });

        ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
        // The icon's tag holds its state as the text of either the Search or the clear string; a
        // click does anything only in the clear state, when it empties the field and the results.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ivSearch.getTag().toString().equals(getString(R.string.clear))) {
                    etSearch.setText("");
                    hideKeyboard(v);
                    txt_no_users_found.setVisibility(View.GONE);
                    mUserInfoList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        txt_no_users_found = (TextView) view.findViewById(R.id.txt_no_users_found);

        db = DatabaseSingleton.get().getCoreDB();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Auto-search defaults to on when the preference has never been saved.
        bAutoSearch = prefs.getBoolean("auto_search_users", true);

        mBtnSearch = (Button) view.findViewById(R.id.search_button);
        if (bAutoSearch)
            mBtnSearch.setVisibility(View.GONE);
        else {
            mBtnSearch.setVisibility(View.VISIBLE);
            mBtnSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleSearchClick(v);
                }
            });
        }

        mProgressBarSearch = (ProgressBar) view.findViewById(R.id.progressBarSearch);

        rvSearch = (RecyclerView) view.findViewById(R.id.rvUserList);

        // The adapter gets the same list object the task fills, so results show after
        // notifyDataSetChanged without a new adapter.
        mAdapter = new UserSearchAdapter(mUserInfoList, getActivity());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        rvSearch.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvSearch.setLayoutManager(mLayoutManager);
        rvSearch.setItemAnimator(new DefaultItemAnimator());
        rvSearch.setAdapter(mAdapter);

        // Debounce: both before and during a change the pending timer is cancelled, and
        // afterTextChanged schedules a fresh one, so typing "ab" quickly searches once, about 600
        // ms after the "b".
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {

                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // The icon switches to clear only on the first non-empty edit, when its tag still
                // reads Search, so later keystrokes leave it alone.
                if (s.length() > 0) {
                    if (ivSearch.getTag().equals(getString(R.string.Search))) {
                        ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                        ivSearch.setTag(getString(R.string.clear));
                    }
                } else {
                    // Emptying the field resets the icon, hides the keyboard and clears old
                    // results, so no stale list stays under an empty box.
                    ivSearch.setImageResource(android.R.drawable.ic_menu_search);
                    ivSearch.setTag(getString(R.string.Search));

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    txt_no_users_found.setVisibility(View.GONE);
                    mUserInfoList.clear();
                    mAdapter.notifyDataSetChanged();
                }

                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Without auto-search no timer is scheduled; the search waits for the button or
                // the Done key.
                if (bAutoSearch) {
                    rvSearch.setVisibility(View.VISIBLE);
                    txt_no_users_found.setVisibility(View.GONE);

                    // An empty field never schedules a search.
                    if (s.length() > 0) {
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The timer runs on its own background thread, so the search is
                                // posted to the UI thread, where views may be touched and the
                                // AsyncTask must be started; a null activity means the fragment
                                // has been detached and the search is dropped.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            performSearchTask();
                                        }
                                    });
                                }
                            }
                        }, 600);
                    }
                }
            }
        });

        ivSearchFilter = (ImageView) view.findViewById(R.id.ivSearchFilter);

        // The filter icon is shown only when XPressEntry allows it.
        if (XPressEntry.getInstance().showSearchFilter()) {
            ivSearchFilter.setVisibility(View.VISIBLE);
        } else {
            ivSearchFilter.setVisibility(View.GONE);
        }

        ivSearchFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prefs.getInt("search_filter", 0);
                // The dialog changes the saved filter; its callback reapplies the hint and icon so
                // they match the new choice.
                SearchUtils.getInstance().showSearchFilterDialog(getActivity(), new SearchUtils.SearchFilterCallback() {
                    @Override
                    public void onSetSearchHint() {
                        setSearchHint();
                    }
                });
            }
        });

        // Applied once at start so the hint reflects a filter saved earlier.
        setSearchHint();

        // Show the keypad
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        return view;
    }

    /**
     * Manual search entry point: hides the keyboard, shows the list area and starts a search for
     * the current text.
     */
    private void handleSearchClick(View view) {
        hideKeyboard(view);
        // Results are cleared before the search, and the adapter is told at once.
        mUserInfoList.clear();
        mAdapter.notifyDataSetChanged();
        rvSearch.setVisibility(View.VISIBLE);
        txt_no_users_found.setVisibility(View.GONE);
        performSearchTask();
    }

    /**
     * Starts one search for the field's current text, first cancelling any task still running so
     * an older result cannot arrive after a newer one starts.
     */
    private void performSearchTask() {

        if (getUsersAsyncTask != null && getUsersAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            getUsersAsyncTask.cancel(true);
        }

        // The host activity is cast by mode; the cast must match the activity that hosts this
        // fragment in that mode, or it throws ClassCastException.
        if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
            getUsersAsyncTask = new GetUsersAsyncTask((FreedomActivity) getActivity(), mUserInfoList, prefs, db);
        } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
            getUsersAsyncTask = new GetUsersAsyncTask((MultiUserEntryActivity) getActivity(), mUserInfoList, prefs, db);
        } else if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
            getUsersAsyncTask = new GetUsersAsyncTask((EntryExitItemActivity) getActivity(), mUserInfoList, prefs, db);
        } else if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT) {
            getUsersAsyncTask = new GetUsersAsyncTask((VehicleEntryActivity) getActivity(), mUserInfoList, prefs, db);
        } else {
            getUsersAsyncTask = new GetUsersAsyncTask((EntryExitVerifyActivity) getActivity(), mUserInfoList, prefs, db);
        }

        // Runs on the thread pool executor so searches are not queued behind other AsyncTasks on
        // the serial default executor.
        getUsersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etSearch.getText().toString());
    }

    /**
     * Uses the view's own context and window token, and does nothing if the input service is
     * missing.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only in multi-user and item modes does leaving the search hide the host's back button; other
     * modes keep it as it is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // In multi-user or item modes, hide the back button in toolbar
        if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY
                || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT
                || XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM
                || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
            ((BaseActivity) getActivity()).showBackButton(false);
        }
    }

    /**
     * Cancels a running search and restores the waiting UI at once, so the window is not left
     * untouchable and the button not disabled while the fragment is off screen; isAdded guards
     * against touching views after detaching.
     */
    @Override
    public void onPause() {

        if (getUsersAsyncTask != null && getUsersAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            getUsersAsyncTask.cancel(true);
        }

        if (isAdded()) {
            mProgressBarSearch.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            mBtnSearch.setEnabled(true);
            mBtnSearch.setText(R.string.search);
        }

        super.onPause();
    }

    /**
     * Builds and runs a LIKE query against users joined to badges and fills userInfoList with at
     * most one entry per consecutive user id.
     */
    private static void GetUsers(String sSearchName, List<UserInfo> userInfoList, SharedPreferences prefs, CoreDatabase db) {

        // Lowercased with spaces removed so it can match the concatenated lf and fl columns; for
        // example "Smith J" becomes "smithj", which matches lf "SmithJohn" under SQLite's
        // case-insensitive ASCII LIKE, while "Smith J%" does not match name "Smith, John".
        String normalized_sSearchName = sSearchName.toLowerCase().replace(" ", "");
        UserInfo userInfo;
        userInfoList.clear();

        String sWhere;
        String sField;
        // The second search column is the employee number or the badge number, chosen by a
        // preference that defaults to badge number.
        if (prefs.getBoolean("search_employee_no_instead_of_badge_no", false))
            sField = "employee_no";
        else
            sField = "badge_number";

        // Search terms are bound as query arguments
        sWhere = "name LIKE ? OR " + sField + " LIKE ? OR fl LIKE ? OR lf LIKE ?";
        // The raw text is used for name and the id column, and the normalized text for the two
        // concatenated name columns; each gets a trailing % so only prefixes match.
        String[] whereArgs = new String[]{
                sSearchName + "%",
                sSearchName + "%",
                normalized_sSearchName + "%",
                normalized_sSearchName + "%"};

        // The invalid-badge condition, when added, sits in the LEFT JOIN clause rather than in
        // WHERE, so a user whose badges are all invalid still appears, with badge_number shown as
        // 'None'.
        String sQuery = "SELECT users.id as user_id, last_name || ', ' || first_name as name, " +
                " last_name || first_name as lf, " +
                " first_name || last_name as fl, " +
                " last_name, " +
                "first_name, " +
                "users.picture as picture, " +
                " CASE WHEN (badges.badge_no IS NOT NULL) THEN badges.badge_no ELSE 'None' END AS badge_number, " +
                " badges.facility_code, " +
                "employee_no, " +
                "users.host_id as host_id, " +
                "users.created_locally " +
                " FROM users " +
                "LEFT JOIN badges on users.id = badges.user_id " +
                ((prefs.getBoolean("allow_search_of_invalid_badge", false) == false) ? " AND (badges.invalid = '' OR badges.invalid IS NULL) " : "") +
                " WHERE (" + sWhere + ") " +
                " ORDER BY last_name ASC, badges.invalid ASC LIMIT 100 ";

        // Any database failure is written to the crash report file and leaves the list holding
        // whatever rows were added before it.
        try {
            Cursor cursor = db.rawQuery(sQuery, whereArgs);

            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    // A user with several badges yields one row per badge; these rows are merged
                    // below.
                    int iUserID = cursor.getInt(cursor.getColumnIndex("user_id"));
                    String sName = cursor.getString(cursor.getColumnIndex("name"));

                    String sImagePath = cursor.getString(cursor.getColumnIndex("picture"));
                    userInfo = new UserInfo();
                    userInfo.setiID(iUserID);
                    userInfo.setsName(sName);
                    userInfo.setsFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                    userInfo.setsLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                    userInfo.setsImagePath(sImagePath);

                    userInfo.setsBadgeNo(cursor.getString(cursor.getColumnIndex("badge_number")));
                    userInfo.setsFacilityCode(cursor.getString(cursor.getColumnIndex("facility_code")));
                    userInfo.setsEmployeeNo(cursor.getString(cursor.getColumnIndex("employee_no")));
                    // A stored 0 means not created locally; any other value means it was.
                    userInfo.setbCreatedLocally((cursor.getInt(cursor.getColumnIndex("created_locally")) == 0 ? false : true));

                    // Host id is set only when the column is not NULL, leaving UserInfo's default
                    // otherwise.
                    if (!cursor.isNull(cursor.getColumnIndex("host_id")))
                        userInfo.setHostId(cursor.getInt(cursor.getColumnIndex("host_id")));

                    //prevent duplicate users
                    if (userInfoList.size() <= 0 || userInfoList.get(userInfoList.size() - 1).getiID() != iUserID)
                        userInfoList.add(userInfo);

                    // LIMIT 100 counts joined rows, so after merging the list can hold fewer than
                    // 100 users.
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }
    }

    /**
     * Matches the hint and filter icon to the saved filter: 1 is name-only, 2 is badge or employee
     * number, and any other value shows the general hint with the unfilled icon.
     */
    private void setSearchHint() {

        switch (XPressEntry.getInstance().getSavedSearchFilter()) {
            default:

                etSearch.setHint(getActivity().getString(R.string.search));

                ivSearchFilter.setImageResource(R.drawable.ic_filter);
                break;

            case 1:

                etSearch.setHint(getActivity().getString(R.string.search_name));

                ivSearchFilter.setImageResource(R.drawable.ic_filter_filled);
                break;

            case 2:

                etSearch.setHint(getActivity().getString(R.string.search_badge_employee_number));

                ivSearchFilter.setImageResource(R.drawable.ic_filter_filled);
                break;
        }
    }

    /**
     * Runs one user search off the UI thread and drives the fragment's waiting state; only one of
     * the five weak references is set, chosen by constructor, so every later step must take the
     * same g_Mode branch as the one used to build it.
     */
    public class GetUsersAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Weak references let the task hold the activity without keeping it alive after it is
         * destroyed.
         */
        private WeakReference<EntryExitVerifyActivity> activityWeakReference;
        private WeakReference<FreedomActivity> activityWeakReferenceFreedom;
        private WeakReference<MultiUserEntryActivity> activityWeakReferenceMultiEntry;
        private WeakReference<EntryExitItemActivity> activityWeakReferenceEntryExitItem;
        private WeakReference<VehicleEntryActivity> activityWeakReferenceVehicleEntry;

        private List<UserInfo> userInfoList;
        /**
         * Private buffer filled in the background so the shared list is never changed off the UI
         * thread.
         */
        private List<UserInfo> results = new ArrayList<>();
        private SharedPreferences prefs;
        private CoreDatabase db;

        /**
         * One constructor per host activity type; each stores only its own reference and shares
         * the list, preferences and database with the fragment.
         */
        GetUsersAsyncTask(EntryExitVerifyActivity activity, List<UserInfo> userinfolist, SharedPreferences prefs, CoreDatabase db) {
            activityWeakReference = new WeakReference<>(activity);
            this.userInfoList = userinfolist;
            this.prefs = prefs;
            this.db = db;
        }

        GetUsersAsyncTask(FreedomActivity activity, List<UserInfo> userinfolist, SharedPreferences prefs, CoreDatabase db) {
            activityWeakReferenceFreedom = new WeakReference<>(activity);
            this.userInfoList = userinfolist;
            this.prefs = prefs;
            this.db = db;
        }

        GetUsersAsyncTask(MultiUserEntryActivity activity, List<UserInfo> userinfolist, SharedPreferences prefs, CoreDatabase db) {
            activityWeakReferenceMultiEntry = new WeakReference<>(activity);
            this.userInfoList = userinfolist;
            this.prefs = prefs;
            this.db = db;
        }

        GetUsersAsyncTask(EntryExitItemActivity activity, List<UserInfo> userinfolist, SharedPreferences prefs, CoreDatabase db) {
            activityWeakReferenceEntryExitItem = new WeakReference<>(activity);
            this.userInfoList = userinfolist;
            this.prefs = prefs;
            this.db = db;
        }

        GetUsersAsyncTask(VehicleEntryActivity activity, List<UserInfo> userinfolist, SharedPreferences prefs, CoreDatabase db) {
            activityWeakReferenceVehicleEntry = new WeakReference<>(activity);
            this.userInfoList = userinfolist;
            this.prefs = prefs;
            this.db = db;
        }

        /**
         * Runs on the UI thread before the search: finds the fragment through the host's fragment
         * manager and, if it is visible, shows the progress bar, disables the manual button and
         * blocks touches on the whole window.
         */
        @Override
        protected void onPreExecute() {

            SearchUserFragment fragment;

            if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
                fragment = (SearchUserFragment) activityWeakReferenceFreedom.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                fragment = (SearchUserFragment) activityWeakReferenceMultiEntry.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
                fragment = (SearchUserFragment) activityWeakReferenceEntryExitItem.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT) {
                fragment = (SearchUserFragment) activityWeakReferenceVehicleEntry.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else {
                fragment = (SearchUserFragment) activityWeakReference.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            }

            // All four checks must pass before views are touched; a fragment without a view or not
            // on screen is left unchanged.
            if (fragment != null && fragment.getView() != null && fragment.isAdded() && fragment.isVisible()) {

                ProgressBar progressBar = (ProgressBar) fragment.getView().findViewById(R.id.progressBarSearch);

                // The button is touched only in manual mode, since with auto-search it stays
                // hidden.
                if (!fragment.bAutoSearch) {
                    Button btnSearch = (Button) fragment.getView().findViewById(R.id.search_button);
                    btnSearch.setEnabled(false);
                    btnSearch.setText(R.string.please_wait);
                }

                progressBar.setVisibility(View.VISIBLE);

                // FLAG_NOT_TOUCHABLE set with itself as mask blocks input until resetSearch clears
                // it.
                if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
                    this.activityWeakReferenceFreedom.get().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                    this.activityWeakReferenceMultiEntry.get().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
                    this.activityWeakReferenceEntryExitItem.get().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT) {
                    this.activityWeakReferenceVehicleEntry.get().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    this.activityWeakReference.get().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        }

        /**
         * Takes the search text from the first parameter and always returns true; the returned
         * value is not read in onPostExecute.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            String sSearchText = params[0];
            // Results are gathered here, off the UI thread, and copied into the list in onPostExecute.
            results.addAll(SearchUtils.getInstance().getUsers(sSearchText, prefs, db));

            return true;
        }

        /**
         * On the UI thread, replaces the shared list's contents with the results, then resetSearch
         * notifies the adapter.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            userInfoList.clear();
            userInfoList.addAll(results);
            resetSearch();
        }

        /**
         * A cancelled task leaves the shared list as it was but still undoes the waiting UI.
         */
        @Override
        protected void onCancelled() {
            resetSearch();
            super.onCancelled();
        }

        /**
         * Undoes onPreExecute's waiting state and refreshes the list; it runs after both
         * completion and cancellation.
         */
        private void resetSearch() {

            SearchUserFragment fragment;

            if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
                fragment = (SearchUserFragment) activityWeakReferenceFreedom.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                fragment = (SearchUserFragment) activityWeakReferenceMultiEntry.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
                fragment = (SearchUserFragment) activityWeakReferenceEntryExitItem.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT) {
                fragment = (SearchUserFragment) activityWeakReferenceVehicleEntry.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            } else {
                fragment = (SearchUserFragment) activityWeakReference.get().getFragmentManager().findFragmentByTag(SearchUserFragment.TAG);
            }

            // The empty-result message uses the enclosing fragment's own views and is shown even
            // when the fragment is not visible.
            if (userInfoList.isEmpty()) {
                rvSearch.setVisibility(View.GONE);
                txt_no_users_found.setVisibility(View.VISIBLE);
            }

            // Only a visible fragment gets its progress bar hidden, its touches restored and its
            // adapter notified; the same visibility check as in onPreExecute keeps each step in
            // pairs.
            if (fragment != null && fragment.getView() != null && fragment.isAdded() && fragment.isVisible()) {

                ProgressBar progressBar = (ProgressBar) fragment.getView().findViewById(R.id.progressBarSearch);
                progressBar.setVisibility(View.GONE);

                if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
                    this.activityWeakReferenceFreedom.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                    this.activityWeakReferenceMultiEntry.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM) {
                    this.activityWeakReferenceEntryExitItem.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY || XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT) {
                    this.activityWeakReferenceVehicleEntry.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    this.activityWeakReference.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                if (!fragment.bAutoSearch) {
                    Button btnSearch = (Button) fragment.getView().findViewById(R.id.search_button);
                    btnSearch.setEnabled(true);
                    btnSearch.setText(R.string.search);
                }

                // The adapter is notified last, after the shared list holds the final results.
                fragment.mAdapter.notifyDataSetChanged();
            }
        }
    }
}
