/*
 * Searches the local core database for users by name, badge or employee number and lists the
 * matches in a RecyclerView, either while the user types or when a search button is pressed. A
 * TextWatcher swaps the search icon between its search and clear states and empties the results
 * when the field is cleared. In auto-search mode it restarts a 600 ms timer on each change, so
 * only a pause in typing launches a query. Each query runs in GetUsersAsyncTask, which finds this
 * fragment again by its tag, blocks touches while it works, gathers users through SearchUtils off
 * the UI thread, then refills the shared userInfoList and restores the UI. A running task is
 * cancelled before a new one starts, and the filter dialog's callback refreshes the hint through
 * setSearchHint.
 */
package com.melbevio.xpressentry.activity.event;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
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
 * The fragment must be added under the tag TAG, because GetUsersAsyncTask looks it up with
 * findFragmentByTag(TAG) to reach its views and bAutoSearch.
 */
public class EventSearchFragment extends Fragment {
    private ImageView ivSearch;
    private EditText etSearch;
    TextView txt_no_users_found;
    RecyclerView rvSearch;
    Button mBtnSearch;
    private EventUserSearchAdapter mAdapter;
    private SharedPreferences prefs;
    private CoreDatabase db;

    /**
     * Read from the auto_search_users preference in onCreateView, with true as the default. It
     * decides whether typing schedules searches or the search button is shown, and the task reads
     * it to decide whether to lock and relabel the button.
     */
    public boolean bAutoSearch = false;
    /**
     * This one list object is handed to the adapter and to every GetUsersAsyncTask, so clearing or
     * refilling it here and calling notifyDataSetChanged is how results reach the screen.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();
    /**
     * Holds only the latest task, so a still-running search can be cancelled before the next
     * starts.
     */
    private GetUsersAsyncTask getUsersAsyncTask;
    /**
     * Holds the pending debounce timer. onTextChanged cancels it and afterTextChanged replaces it,
     * so at most the newest timer can fire.
     */
    private Timer timer;
    public static final int INVALID_ID = -1;

    public static final String TAG = "EventSearchFragment";
    private ImageView ivSearchFilter;

    public EventSearchFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_entryexitverify_search, container, false);

        ivSearch = (ImageView) rootView.findViewById(R.id.ivSearch);

        ivSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon's tag records its mode. Only in the clear mode does a tap empty the
                // field, hide the keyboard and drop the current results.
                if (ivSearch.getTag().toString().equals(getString(R.string.clear))) {
                    etSearch.setText("");
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    txt_no_users_found.setVisibility(View.GONE);


                    userInfoList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        etSearch = (EditText) rootView.findViewById(R.id.etSearch);
        txt_no_users_found = (TextView) rootView.findViewById(R.id.txt_no_users_found);
        mBtnSearch = (Button) rootView.findViewById(R.id.search_button);

        db = DatabaseSingleton.get().getCoreDB();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Read once when the view is built, so a change to this preference takes effect the next
        // time the view is created.
        bAutoSearch = prefs.getBoolean("auto_search_users", true);


        rvSearch = (RecyclerView) rootView.findViewById(R.id.rvUserList);
        mAdapter = new EventUserSearchAdapter(userInfoList, getActivity(), prefs.getBoolean("search_by_badge", false));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvSearch.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvSearch.setLayoutManager(mLayoutManager);
        rvSearch.setItemAnimator(new DefaultItemAnimator());
        rvSearch.setAdapter(mAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Non-empty text turns the icon into a clear button, and only when it is still in
                // search mode. Empty text restores search mode and wipes the results, so clearing
                // by backspace and by the clear icon end in the same state.
                if (s.length() > 0) {
                    if (ivSearch.getTag().equals(getString(R.string.Search))) {
                        ivSearch.setImageResource(android.R.drawable.ic_notification_clear_all);
                        ivSearch.setTag(getString(R.string.clear));
                    }

                } else {
                    ivSearch.setImageResource(android.R.drawable.ic_menu_search);
                    ivSearch.setTag(getString(R.string.Search));

                    final InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                    txt_no_users_found.setVisibility(View.GONE);
                    userInfoList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // onTextChanged runs before afterTextChanged for the same edit, so this cancel
                // always precedes the new schedule. Typing "abc" quickly cancels the timers for
                // "a" and "ab", and one search for "abc" runs 600 ms after the last key.
                if (timer != null) {
                    timer.cancel();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Shows the list and hides the empty message at once; a search that finds nothing
                // hides the list again in resetSearch.
                if (bAutoSearch) {
                    rvSearch.setVisibility(View.VISIBLE);

                    txt_no_users_found.setVisibility(View.GONE);

                    // An empty field schedules nothing, since onTextChanged has already cleared
                    // the results.
                    if (s.length() > 0) {
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // The TimerTask runs on the Timer's own thread and the fragment
                                // may be detached by then. It checks for an activity and moves the
                                // work onto the UI thread, where the AsyncTask must be created and
                                // started.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Only a task in the RUNNING state is cancelled; its
                                            // onCancelled then calls resetSearch.
                                            if (getUsersAsyncTask != null && getUsersAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
                                                getUsersAsyncTask.cancel(true);

                                            // The cast assumes the host activity is an
                                            // EventActivity. The text is read when the timer
                                            // fires, not when it was scheduled.
                                            getUsersAsyncTask = new GetUsersAsyncTask((EventActivity) getActivity(), userInfoList,
                                                    prefs, db);
                                            getUsersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etSearch.getText().toString());
                                        }
                                    });
                                }
                            }
                        }, 600);
                    }
                }
            }
        });


        // Without auto search the button is the only trigger; it is hidden when typing drives the
        // search.
        if (bAutoSearch) {
            mBtnSearch.setVisibility(View.GONE);

        } else {
            mBtnSearch.setVisibility(View.VISIBLE);
            mBtnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the auto path, a button search empties the visible list first, so old
                    // matches vanish while the new query runs.
                    userInfoList.clear();
                    mAdapter.notifyDataSetChanged();

                    rvSearch.setVisibility(View.VISIBLE);

                    txt_no_users_found.setVisibility(View.GONE);

                    if (getUsersAsyncTask != null && getUsersAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
                        getUsersAsyncTask.cancel(true);

                    getUsersAsyncTask = new GetUsersAsyncTask((EventActivity) getActivity(), userInfoList,
                            prefs, db);
                    getUsersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etSearch.getText().toString());
                }
            });

        }

        ivSearchFilter = rootView.findViewById(R.id.ivSearchFilter);
        // Whether the filter icon is shown comes from XPressEntry; its click listener is attached
        // in either case.
        if (XPressEntry.getInstance().showSearchFilter()) {
            ivSearchFilter.setVisibility(View.VISIBLE);
        } else {
            ivSearchFilter.setVisibility(View.GONE);
        }

        ivSearchFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.getInt("search_filter", 0);
                // After the user picks a filter, the callback refreshes the hint and the icon
                // through setSearchHint.
                SearchUtils.getInstance().showSearchFilterDialog(getActivity(), new SearchUtils.SearchFilterCallback() {
                    @Override
                    public void onSetSearchHint() {
                        setSearchHint();
                    }
                });
            }
        });
        // Called once here so the hint and the icon reflect the filter saved before the view was
        // built.
        setSearchHint();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host extends BaseActivity. onDestroy hides the back button again.
        BaseActivity activity = ((BaseActivity) getActivity());
        activity.showBackButton(true);
    }

    private void setSearchHint() {
        // 1 selects the name hint, 2 the badge or employee-number hint, and any other value the
        // plain search hint with the unfilled filter icon.
        int searchFilter = XPressEntry.getInstance().getSavedSearchFilter();
        switch (searchFilter) {
            case 1: // name filter
                etSearch.setHint(getActivity().getString(R.string.search_name));
                ivSearchFilter.setImageResource(R.drawable.ic_filter_filled);

                break;
            case 2: // badge / employee number filter
                etSearch.setHint(getActivity().getString(R.string.search_badge_employee_number));
                ivSearchFilter.setImageResource(R.drawable.ic_filter_filled);

                break;
            default:
                etSearch.setHint(getActivity().getString(R.string.search));
                ivSearchFilter.setImageResource(R.drawable.ic_filter);

                break;
        }
    }

    /**
     * Fills userInfoList from one substring query, posting adapter updates to the UI thread before
     * and after the query. The INNER JOIN keeps only users with at least one badge row and gives
     * one row per badge without merging repeats.
     */
    private void GetUsers(String sSearchName) {

        userInfoList.clear();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.changeList(userInfoList);
            }
        });

        // fl is the search text in lower case with spaces removed, matched against the joined
        // first-and-last and last-and-first columns. For "Ann Lee" it is "annlee", which matches
        // fl "AnnLee" because SQLite LIKE ignores ASCII case.
        String fl = sSearchName.toLowerCase().replace(" ", "");
        String searchFilter = "name LIKE '%' || ? || '%' " + " OR badge_number LIKE '%' || ? || '%' " +
                " OR fl LIKE '%' || ? || '%' OR lf LIKE '%' || ? || '%'";

        // This preference swaps the badge_number condition for employee_no; the name, fl and lf
        // conditions stay the same.
        if (prefs.getBoolean("search_employee_no_instead_of_badge_no", false)) {
            searchFilter = "name LIKE '%' || ? || '%' " + " OR employee_no LIKE '%' || ? || '%' " +
                    " OR fl LIKE '%' || ? || '%' OR lf LIKE '%' || ? || '%'";
        }
        // The order follows the four placeholders: raw text for name and for badge or employee
        // number, then fl twice for the fl and lf columns.
        String[] searchArgs = new String[]{sSearchName, sSearchName, fl, fl};

        String filterNotAllowed = " ";

        // Unless invalid badges may be searched, rows whose badges.invalid is non-empty are
        // dropped. A NULL or empty value counts as valid.
        if (!prefs.getBoolean("allow_search_of_invalid_badge", false))
            filterNotAllowed = " (badges.invalid = '' OR badges.invalid IS NULL) AND ";

        // badge_number falls back to 'None' when badge_no is NULL. name is built as "last, first",
        // which is what the first LIKE is tested against.
        String sQuery = "SELECT users.id as user_id, last_name || ', ' || first_name as name, " +
                " last_name || first_name as lf, " +
                " first_name || last_name as fl, users.created_locally, " +
                " last_name, first_name, users.picture as picture, employee_no, " +
                " CASE WHEN (badges.badge_no IS NOT NULL) THEN badges.badge_no ELSE 'None' END AS badge_number " +
                " from users INNER JOIN badges on users.id = badges.user_id WHERE " + filterNotAllowed +
                " (" + searchFilter + ") ;";

        try {
            Cursor c = db.rawQuery(sQuery, searchArgs);

            // When the cursor is empty the list stays as cleared above and the adapter keeps the
            // empty list posted earlier.
            if (c.moveToFirst()) {
                do {
                    Integer iID = c.getInt(c.getColumnIndex("user_id"));
                    String sName = c.getString(c.getColumnIndex("name"));
                    String sPicturePath = c.getString(c.getColumnIndex("picture"));


                    UserInfo info = new UserInfo();
                    info.setiID(iID);
                    info.setsName(sName);
                    info.setsFirstName(c.getString(c.getColumnIndex("first_name")));
                    info.setsLastName(c.getString(c.getColumnIndex("last_name")));
                    info.setsImagePath(sPicturePath);
                    info.setsBadgeNo(c.getString(c.getColumnIndex("badge_number")));
                    info.setsEmployeeNo(c.getString(c.getColumnIndex("employee_no")));
                    info.setbCreatedLocally(c.getInt(c.getColumnIndex("created_locally")) != 0);
                    userInfoList.add(info);

                    c.moveToNext();
                } while (!c.isAfterLast());

                // The loop fills the list on the calling thread; only the adapter update is moved
                // onto the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.changeList(userInfoList);
                    }
                });
            }
            c.close();

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.d("Exception1:", e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Same query shape as the instance GetUsers, but as a prefix search touching no fragment
     * state. It uses a LEFT JOIN so users without a badge also appear, and drops repeated rows of
     * one user.
     */
    private static void GetUsers(String sSearchName, List<UserInfo> userInfoList, SharedPreferences prefs, CoreDatabase db) {
        String fl = sSearchName.toLowerCase().replace(" ", "");
        userInfoList.clear();
        // Each placeholder is followed by '%', so a value matches only when it begins with the
        // text. "lee" matches a badge "LEE1", but not a name "Ann, Lee", which begins with "Ann".
        String searchFilter = "name LIKE ? || '%' " + " OR badge_number LIKE ? || '%' " +
                " OR fl LIKE ? || '%' OR lf LIKE ? || '%'";
        if (prefs.getBoolean("search_employee_no_instead_of_badge_no", false)) {
            searchFilter = "name LIKE ? || '%' " +
                    " OR employee_no LIKE ? || '%' " +
                    " OR fl LIKE ? || '%' OR lf LIKE ? || '%'";
        }
        // Same argument order as the substring query: raw text twice, then the lower-case
        // spaceless form twice.
        String[] searchArgs = new String[]{sSearchName, sSearchName, fl, fl};

        String filterNotAllowed = " ";

        if (!prefs.getBoolean("allow_search_of_invalid_badge", false))
            filterNotAllowed = " (badges.invalid = '' OR badges.invalid IS NULL) AND ";

        // With the LEFT JOIN, a user without badges gets NULL badge columns, so the invalid-badge
        // test passes and badge_number becomes 'None'. LIMIT 100 counts rows before the repeats
        // are dropped, so fewer than 100 users can come back.
        String sQuery = "SELECT users.id as user_id, last_name || ', ' || first_name as name, " +
                " last_name || first_name as lf, " +
                " first_name || last_name as fl, users.created_locally, " +
                " last_name, first_name, users.picture as picture, badges.facility_code, employee_no, " +
                " CASE WHEN (badges.badge_no IS NOT NULL) THEN badges.badge_no ELSE 'None' END AS badge_number " +
                " from users " +
                " LEFT JOIN badges on users.id = badges.user_id " +
                " WHERE " + filterNotAllowed +
                " (" + searchFilter + ") " +
                " ORDER BY last_name ASC LIMIT 100 ";


        try {
            Cursor c = db.rawQuery(sQuery, searchArgs);

            if (c.moveToFirst()) {
                do {
                    int iID = c.getInt(c.getColumnIndex("user_id"));
                    String sName = c.getString(c.getColumnIndex("name"));
                    String sPicturePath = c.getString(c.getColumnIndex("picture"));

                    UserInfo info = new UserInfo();
                    info.setiID(iID);
                    info.setsName(sName);
                    info.setsFirstName(c.getString(c.getColumnIndex("first_name")));
                    info.setsLastName(c.getString(c.getColumnIndex("last_name")));
                    info.setsImagePath(sPicturePath);
                    info.setsBadgeNo(c.getString(c.getColumnIndex("badge_number")));
                    info.setsFacilityCode(c.getString(c.getColumnIndex("facility_code")));
                    info.setsEmployeeNo(c.getString(c.getColumnIndex("employee_no")));
                    info.setbCreatedLocally(c.getInt(c.getColumnIndex("created_locally")) != 0);

                    // skip consecutive rows of the same user (one row per badge)
                    if (userInfoList.size() <= 0 || (userInfoList.get(userInfoList.size() - 1).getiID() != iID))
                        userInfoList.add(info);

                    c.moveToNext();
                } while (!c.isAfterLast());

            }

            c.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cast assumes the host still extends BaseActivity; the back button shown in onResume
        // is hidden here.
        BaseActivity activity = ((BaseActivity) getActivity());
        activity.showBackButton(false);
    }

    /**
     * An inner, non-static class, so resetSearch can use the outer fragment's rvSearch and
     * txt_no_users_found directly. Its other view work goes through the fragment found by TAG.
     */
    public class GetUsersAsyncTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<EventActivity> activityWeakReference;

        private List<UserInfo> userInfoList;
        private SharedPreferences prefs;
        private CoreDatabase db;
        private List<UserInfo> foundUsers;

        /**
         * Holds the activity only weakly, while the list, prefs and database are the same objects
         * the fragment uses, so results land in the fragment's own list.
         */
        GetUsersAsyncTask(EventActivity context, List<UserInfo> userInfoList, SharedPreferences prefs,
                          CoreDatabase db) {
            activityWeakReference = new WeakReference<>(context);
            this.userInfoList = userInfoList;
            this.prefs = prefs;
            this.db = db;
        }

        @Override
        protected void onPreExecute() {
            EventActivity activity = activityWeakReference.get();
            // The progress bar, button lock and touch block are applied only when the tagged
            // fragment is attached, has a view and is visible.
            EventSearchFragment fragment = (EventSearchFragment) activity.getFragmentManager().findFragmentByTag(TAG);
            if (fragment != null && fragment.getView() != null && fragment.isAdded() && fragment.isVisible()) {
                ProgressBar pbLoading = fragment.getView().findViewById(R.id.progressBarSearch);

                if (!fragment.bAutoSearch) {
                    Button btnSearch = fragment.getView().findViewById(R.id.search_button);
                    btnSearch.setEnabled(false);
                    btnSearch.setText(R.string.please_wait);
                }

                pbLoading.setVisibility(View.VISIBLE);
                // FLAG_NOT_TOUCHABLE stops the window taking touches until resetSearch clears it.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String searchString = params[0];
            // The results are gathered on the background thread. The list is filled in
            // onPostExecute and the adapter told in resetSearch, both on the UI thread.
            foundUsers = SearchUtils.getInstance().getUsers(searchString, prefs, db);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread after a normal finish and replaces the shared list's contents
            // in place, so the adapter holding it sees the new users.
            userInfoList.clear();
            userInfoList.addAll(foundUsers);
            resetSearch();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the list keeps its earlier contents. This
            // still hides the progress bar, clears the touch block and re-enables the button.
            resetSearch();
            super.onCancelled();
        }

        private void resetSearch() {
            EventActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            EventSearchFragment fragment = (EventSearchFragment) activity.getFragmentManager().findFragmentByTag(TAG);
            // Runs even when the fragment is no longer visible. An empty list after a search or a
            // cancel hides the RecyclerView and shows the no-users message.
            if (userInfoList.isEmpty()) {
                rvSearch.setVisibility(View.GONE);
                txt_no_users_found.setVisibility(View.VISIBLE);
            }

            // UI restoration mirrors onPreExecute and needs the same conditions, so a hidden
            // fragment keeps its last UI state.
            if (fragment != null && fragment.getView() != null && fragment.isAdded() && fragment.isVisible()) {
                ProgressBar pbLoading = fragment.getView().findViewById(R.id.progressBarSearch);
                pbLoading.setVisibility(View.GONE);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                if (!fragment.bAutoSearch) {
                    Button btnSearch = fragment.getView().findViewById(R.id.search_button);
                    btnSearch.setEnabled(true);
                    btnSearch.setText(R.string.search);
                }
                // Tells the adapter about the list refilled in onPostExecute; the list was changed
                // in place.
                fragment.mAdapter.notifyDataSetChanged();
            }
        }
    }


}
