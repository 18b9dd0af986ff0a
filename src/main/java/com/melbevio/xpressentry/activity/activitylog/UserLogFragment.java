/*
 * Shows a paged list of logged activity read from the local core database. The list can show
 * queued activities, queued event scans, the activity history, or the scans for the current event.
 * newInstance packs the sliding flag and the log type into arguments, onCreateView reads them and
 * a history cap from preferences, and onViewCreated wires a RecyclerView with a paging scroll
 * listener before getUsersLog loads the first page. Each page runs one raw SQL query at offset
 * currentPage times PAGE_SIZE, and getUserInfo turns each row into a UserInfo, reparsing the
 * '&'-separated message text for some modes. The scroll listener and the page loaders share
 * currentPage, isLoading and isLastPage, and getUsersLog resets them before every fresh load.
 */
package com.melbevio.xpressentry.activity.activitylog;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.melbevio.xpressentry.db.CoreDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.PaginationScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be a BaseActivity, because onResume and onDetach cast getActivity() to it without
 * checking.
 */
public class UserLogFragment extends Fragment {

    public static final String TAG = "user_log_fragment";

    /**
     * Pages count from zero, so page n starts at row n times PAGE_SIZE; for example, page 2 starts
     * at row 60.
     */
    private static final int PAGE_START = 0;
    private static final int PAGE_SIZE = 30;
    private static final String KEY_LOG_TYPE = "log_history_type";
    /**
     * Preference key for the history cap; a missing value reads as 0, which means no cap.
     */
    private static final String KEY_MAX_SCAN_HISTORY_COUNT = "max_scan_history_count";
    private static final String KEY_FROM_SLIDING = "key_sliding";

    /**
     * Handed to the adapter when it is built in onViewCreated.
     */
    private ArrayList<UserInfo> usersArrayList = new ArrayList<>();
    /**
     * Read by the scroll listener to decide whether to request another page; set by loadMoreItems
     * and cleared by loadNextPage.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int currentPage = PAGE_START;
    private LogHistoryType logType = LogHistoryType.NONE;
    private TextView tvNoData;
    private RecyclerView rvUserList;
    ActivityLogAdapter mAdapter;
    SharedPreferences prefs;
    private LinearLayoutManager mLayoutManager;
    private int maxScanHistoryCount = 0;
    private boolean isFromSliding = false;
    View viewFreeSpace;

    /**
     * Stores the log type as its int value, and onCreateView maps it back with
     * LogHistoryType.getType. onCreateView calls getArguments() without a null check, so the
     * fragment should be created through this method.
     */
    public static UserLogFragment newInstance(boolean isFromSliding, LogHistoryType logHistoryType) {
        UserLogFragment fragment = new UserLogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FROM_SLIDING, isFromSliding);
        args.putInt(KEY_LOG_TYPE, logHistoryType.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_log, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Sets the bLog flag that onDetach checks before hiding the back button.
        prefs.edit().putBoolean("bLog", true).apply();
        maxScanHistoryCount = prefs.getInt(KEY_MAX_SCAN_HISTORY_COUNT, 0);

        rvUserList = v.findViewById(R.id.rvUserList);
        tvNoData = v.findViewById(R.id.tvNoData);
        viewFreeSpace = v.findViewById(R.id.freeSpace);
        isFromSliding = getArguments().getBoolean(KEY_FROM_SLIDING, false);
        logType = LogHistoryType.getType(getArguments().getInt(KEY_LOG_TYPE));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before getUsersLog runs, since getUsersLog calls
        // mAdapter.setLogTypes first.
        mAdapter = new ActivityLogAdapter(usersArrayList, getActivity());
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvUserList.setLayoutManager(mLayoutManager);
        rvUserList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvUserList.setItemAnimator(new DefaultItemAnimator());
        rvUserList.addOnScrollListener(new PaginationScrollListener(mLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // Marking loading first stops the listener from firing again while this page is
                // read; loadNextPage clears the flag once the footer is gone.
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
                return 1;
            }
        });
        // Sets up the sliding area or the queue notice before the first page loads.
        checkAndShowFreeSpaceForSlider();
        getUsersLog(logType);
    }

    /**
     * In sliding mode the free-space view becomes a tap area that closes this fragment by popping
     * the back stack; otherwise the pending-queue notice is offered instead.
     */
    private void checkAndShowFreeSpaceForSlider() {
        if (isFromSliding) {
            viewFreeSpace.setVisibility(View.VISIBLE);
            viewFreeSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops only when an entry exists, so a tap on an empty back stack does
                    // nothing.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            showPendingActivityQueueMessage();
        }
    }

    /**
     * Does nothing when the queue counter is below one. Otherwise it waits 500 ms and reads the
     * counter again, so a counter of 3 at that moment shows "3 " followed by the
     * waiting-activities text.
     */
    private void showPendingActivityQueueMessage() {
        if (DatabaseSingleton.get().getQueueCounter() < 1)
            return;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The fragment can be detached during the 500 ms delay, and without an activity
                // there is no root view or context for the snackbar.
                if (getActivity() == null)
                    return;
                String strQueueCount = Integer.toString(DatabaseSingleton.get().getQueueCounter()) + " " + getString(R.string.activities_waiting_to_be_sent_to_Server);

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), strQueueCount, Snackbar.LENGTH_LONG);

                View view = snackbar.getView();
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.BlueViolet));
                TextView textView = view.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);

                snackbar.setAction(getString(R.string.show), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Show action opens the queue only when the host is a UserLogActivity;
                        // with any other host a tap does nothing.
                        if (getActivity() instanceof UserLogActivity) {
                            ((UserLogActivity) getActivity()).showQueue();
                        }
                    }
                });
                TextView tvAction = snackbar.getView().findViewById(R.id.snackbar_action);
                // getDimension already returns pixels, so the size is set in px units to avoid
                // scaling it twice.
                tvAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_m));
                tvAction.setTypeface(tvAction.getTypeface(), Typeface.BOLD);
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.show();

            }
        }, 500);
    }

    /**
     * Can be called again to switch log type. Resetting currentPage to 0 restarts the offset, and
     * clearing isLastPage lets paging resume after an earlier short page.
     */
    public void getUsersLog(LogHistoryType logType) {
        this.logType = logType;
        currentPage = 0;
        isLoading = false;
        isLastPage = false;
        mAdapter.setLogTypes(logType);
        loadFirstPage();
    }

    /**
     * Shows the empty-state text instead of the list when the first page has no rows. It replaces
     * the adapter contents rather than appending to them, then attaches the adapter to the list.
     */
    private void loadFirstPage() {
        List<UserInfo> usersList = getUsersFromActivityLogTable();
        if (usersList.isEmpty()) {
            tvNoData.setVisibility(View.VISIBLE);
            rvUserList.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.GONE);
            rvUserList.setVisibility(View.VISIBLE);
        }
        mAdapter.clear();
        mAdapter.addAll(usersList);
        rvUserList.setAdapter(mAdapter);

        // A full page means more rows may follow, so a footer is added: 30 rows gives a footer,
        // while 12 rows marks the last page. currentPage is 0 after getUsersLog, so the page check
        // holds here.
        if (currentPage <= 1 && usersList.size() >= PAGE_SIZE) {
            mAdapter.addLoadingFooter();
        } else {
            isLastPage = true;
        }
    }

    private void loadNextPage() {
        Log.d(TAG, "loadNextPage: " + currentPage);
        // Removing the footer before adding rows keeps the new rows after the real items rather
        // than after the footer.
        mAdapter.removeLoadingFooter();
        isLoading = false;
        List<UserInfo> usersList = getUsersFromActivityLogTable();

        mAdapter.addAll(usersList);
        // Applies the same full-page rule as loadFirstPage; for example, a second page of 8 rows
        // ends paging.
        if (usersList.size() >= PAGE_SIZE) {
            mAdapter.addLoadingFooter();
        } else {
            isLastPage = true;
        }
    }

    /**
     * Builds one query for the current log type and returns an empty list for any other type. If a
     * query or row parse throws, the error goes to the crash file and the rows read before the
     * failure are still returned.
     */
    public ArrayList<UserInfo> getUsersFromActivityLogTable() {
        ArrayList<UserInfo> usersList = new ArrayList<>();
        Cursor cursor = null;
        String strQuery = "";
        String[] queryArgs = null;
        // For example, page 2 gives offset 60.
        int iOffset = currentPage * PAGE_SIZE;
        // With maxScanHistoryCount 70, page 2 gets limit min(30, 70 - 60) = 10, and page 3 gets
        // max(0, -20) = 0, so it returns no rows.
        int iLimit = PAGE_SIZE;
        // Cap the page so the history never goes past the configured maximum scan count
        if (maxScanHistoryCount > 0)
            iLimit = Math.max(0, Math.min(iLimit, maxScanHistoryCount - iOffset));
        // Pages are selected by offset alone. The filter text spliced into the queries below stays
        // empty, except that the queued events are the event scans among the queued activities.
        if (logType == LogHistoryType.ACTIVITY_QUEUED || logType == LogHistoryType.EVENTS_QUEUED) {
            // For queued events, strQuery first holds only the WHERE clause with a placeholder,
            // and the full query built next splices it in. For queued activities, strQuery stays
            // empty and queryArgs stays null, so every queued row is read.
            if (logType == LogHistoryType.EVENTS_QUEUED) {
                strQuery = " WHERE activity_queue.request = ?";
                queryArgs = new String[]{ServerRequest.REQUEST_NAME_EVENT};
            }
            // The LEFT OUTER JOIN keeps queued rows that have no matching user, and their user
            // columns come back null. The name column is built as last name, comma, first name.
            strQuery = "SELECT activity_queue.user_id as user_id, activity_queue.request, timestamp, enter_exit, activity_queue.badge_no," +
                    " message_content, activity_queue.search,users.created_locally, last_name, first_name, users.picture as picture, users.last_name, users.first_name," +
                    " users.gender, users.last_name || ',' || users.first_name as name, users.employee_no, users.company_id" +
                    " FROM activity_queue LEFT OUTER JOIN users on activity_queue.user_id = users.id" + strQuery + " ORDER BY timestamp DESC " + " LIMIT 30 OFFSET " + iOffset;

        } else if (logType == LogHistoryType.ACTIVITY_HISTORY) {
            // Only rows whose enter_exit is in the fixed list and whose deleted_at is NULL are
            // read. Grouping by enter_exit and timestamp folds rows sharing both values into one
            // row, and getUserInfo reads group_count from that row as the multi-user count.
            strQuery = "SELECT activity_log.user_id as user_id, activity_log.request, timestamp, enter_exit, activity_log.badge_no, message_content, " +
                    "activity_log.search, users.created_locally, last_name, first_name, users.picture as picture, users.last_name, users.first_name, " +
                    "users.gender, users.last_name || ', ' || users.first_name as name, users.employee_no, COUNT(*) as group_count, users.company_id" +
                    " FROM activity_log LEFT OUTER JOIN users on activity_log.user_id = users.id" +
                    " WHERE enter_exit IN (0,1,6,8,22,23,24,33,34)"
                    + strQuery
                    + " AND activity_log.deleted_at is NULL"
                    + " GROUP BY enter_exit, timestamp"
                    + " ORDER BY timestamp DESC "
                    + " LIMIT " + iLimit + " OFFSET " + iOffset;

        } else if (logType == LogHistoryType.EVENTS_HISTORY) {
            // Reads only the scans whose event_id equals XPressEntry.g_iEventID, which is
            // concatenated into the SQL. This query has no message_content or enter_exit columns,
            // so getUserInfo reads valid and invalid_reason for it instead.
            strQuery = "SELECT event_activities.event_id, event_activities.user_id, event_activities.user_name, event_activities.search, " +
                    "event_activities.timestamp, event_activities.valid, event_activities.invalid_reason, event_activities.badge_no, " +
                    "event_activities.search,users.created_locally, last_name, first_name, users.picture as picture, users.last_name, " +
                    "users.first_name, users.gender, users.last_name || ',' || users.first_name as name, users.employee_no, users.company_id" +
                    " FROM event_activities LEFT OUTER JOIN users on event_activities.user_id = users.id"
                    + " WHERE event_id = " + XPressEntry.g_iEventID + strQuery + " ORDER BY timestamp DESC"
                    + " LIMIT 30 OFFSET " + iOffset;
        } else {
            return usersList;
        }
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        try {
            // queryArgs is null unless the query contains a placeholder.
            cursor = db.rawQuery(strQuery, queryArgs);

            // moveToFirst returns false on an empty result, which leaves the list empty.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    usersList.add(getUserInfo(cursor, logType));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            // Closed in finally so the cursor is released on both success and failure.
            if (cursor != null)
                cursor.close();
        }
        return usersList;
    }

    /**
     * Reads the shared columns by name with getColumnIndexOrThrow, so every query above must
     * return user_id, name, first_name, last_name, badge_no, employee_no, picture, timestamp,
     * gender, company_id and created_locally. It then reads the columns for the log type and
     * reparses the message for the mode.
     */
    private UserInfo getUserInfo(Cursor cursor, LogHistoryType historyType) {
        Mode mode = Mode.MODE_NOTSET;
        String message = "";

        int id = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        String badgeNo = cursor.getString(cursor.getColumnIndexOrThrow("badge_no"));
        String employeeNo = cursor.getString(cursor.getColumnIndexOrThrow("employee_no"));
        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("picture"));
        String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
        int companyId = cursor.getInt(cursor.getColumnIndexOrThrow("company_id"));

        UserInfo userInfo = new UserInfo();
        if (historyType == LogHistoryType.EVENTS_HISTORY) {
            mode = Mode.MODE_EVENTS;
            int valid = cursor.getInt(cursor.getColumnIndexOrThrow("valid"));
            // A nonzero valid column means the scan was allowed; otherwise the raw reason is kept
            // through setEventMessage and then reduced to Deny or Unknown.
            if (valid != 0) {
                message = "Allow";
            } else {
                message = cursor.getString(cursor.getColumnIndexOrThrow("invalid_reason"));
                userInfo.setEventMessage(message);
                String messageIgnoreCase = message.toLowerCase();
                int messageCode;
                switch (messageIgnoreCase) {
                    case "prior entry recorded":
                        messageCode = 0;
                        break;
                    case "not on event list":
                        messageCode = 1;
                        break;
                    case "maximum users entered":
                        messageCode = 2;
                        break;
                    case "deny":
                        messageCode = 3;
                        break;
                    case "not found":
                        messageCode = 4;
                        break;
                    default:
                        messageCode = -1;
                        break;
                }

                // For example, "Not On Event List" for user 15 maps to code 1 and shows Deny. "Not
                // Found" maps to code 4 and shows Unknown, and any reason with user id -1 also
                // shows Unknown.
                if ((messageCode == 0 || messageCode == 1 || messageCode == 2 || messageCode == 3) && id != -1)
                    message = "Deny";
                else
                    message = "Unknown";
            }
        } else if (historyType == LogHistoryType.ACTIVITY_HISTORY || historyType == LogHistoryType.ACTIVITY_QUEUED) {
            // Only the history query returns group_count, so queued rows skip the multi-user
            // count.
            message = cursor.getString(cursor.getColumnIndexOrThrow("message_content"));
            mode = Mode.integerToMode(cursor.getInt(cursor.getColumnIndexOrThrow("enter_exit")));
            if (historyType == LogHistoryType.ACTIVITY_HISTORY)
                userInfo.setMultiUserCount(cursor.getInt(cursor.getColumnIndexOrThrow("group_count")));
        }

        userInfo.setiID(id);
        userInfo.setsName(name);
        userInfo.setsFirstName(firstName);
        userInfo.setsLastName(lastName);
        userInfo.setsBadgeNo(badgeNo);
        userInfo.setsEmployeeNo(employeeNo);
        userInfo.setsImagePath(imagePath);
        userInfo.setMessageContent(message);
        userInfo.setTimestamp(timestamp, false);
        userInfo.setMode(mode);
        userInfo.setTime(timestamp);
        userInfo.setGender(gender);
        userInfo.setCompanyID(companyId);

        int iCreateLocally = cursor.getInt(cursor.getColumnIndexOrThrow("created_locally"));
        userInfo.setbCreatedLocally(iCreateLocally != 0);

        // Copies the string produced by the timestamp setters above, so it must run after them.
        userInfo.setTimestamp_history_log(userInfo.getTimestampString());

        // Activity messages hold '&'-separated parts, and the first part is the text to display;
        // enrollment and visitor messages also carry key=value fields that override the user
        // columns.
        switch (userInfo.getMode()) {
            case MODE_ENTRY:
                // An entry whose message mentions visit_user_id is shown as a visitor entry and
                // takes its details from the message.
                if (userInfo.getMessageContent().contains("visit_user_id")) {
                    userInfo.setMode(Mode.MODE_VISITOR_ENTRY);
                    setVisitorInfo(userInfo);
                    break;
                }
                // a plain entry falls through and keeps only the message part
            case MODE_MULTI_USER_ENTRY:
            case MODE_EXIT:
            case MODE_VEHICLE_ENTRY:
            case MODE_MULTI_USER_EXIT:
            case MODE_VEHICLE_EXIT:
            case MODE_VERIFICATION:
                // For example, a message "A&B" becomes "A".
                userInfo.setMessageContent(userInfo.getMessageContent().split("&")[0]);
                break;
            case MODE_ENROLLMENT:
                // Part 0 is used as the image path, and the text after the first '=' in parts 2
                // and 3 becomes the names; for example, "x=Ann" gives "Ann". Fewer than four parts
                // throws an index exception, which the caller's catch turns into the end of this
                // page's rows.
                String[] arrMessageInfo = userInfo.getMessageContent().split("&");
                userInfo.setsImagePath(arrMessageInfo[0]);
                String strFirstName = arrMessageInfo[2];
                strFirstName = strFirstName.substring(strFirstName.indexOf("=") + 1);
                String strLastName = arrMessageInfo[3];
                strLastName = strLastName.substring(strLastName.indexOf("=") + 1);
                userInfo.setsFirstName(strFirstName);
                userInfo.setsLastName(strLastName);
                message = "User Enrolled";
                userInfo.setMessageContent(message);
                break;
            case MODE_VISITOR_ENTRY:
                setVisitorInfo(userInfo);
                break;
            default:
                break;
        }
        // This runs after the switch, so the comparison sees the trimmed message. It ignores case
        // and moves only plain entry or exit rows into the multi-user modes.
        if (userInfo.getMessageContent().equalsIgnoreCase("Group Denied") || userInfo.getMessageContent().equalsIgnoreCase("Group Denied-Denied User")
                || userInfo.getMessageContent().equalsIgnoreCase("Group Denied-Verified User")) {
            if (userInfo.getMode() == Mode.MODE_ENTRY) {
                userInfo.setMode(Mode.MODE_MULTI_USER_ENTRY);
            } else if (userInfo.getMode() == Mode.MODE_EXIT) {
                userInfo.setMode(Mode.MODE_MULTI_USER_EXIT);
            }
        }
        // Both flags use case-insensitive substring checks, so a message can set both.
        if (userInfo.getMessageContent().toLowerCase().contains("door changed"))
            userInfo.bDoorChange = true;
        if (userInfo.getMessageContent().toLowerCase().contains("panic alert"))
            userInfo.bPanicAlert = true;
        return userInfo;
    }

    /**
     * Takes values from the key=value parts 2, 3 and 9, plus part 11, which gives an empty picture
     * when it has no '='. The message must have at least twelve parts. Each value is the text
     * between the first and second '=' of its part.
     */
    private void setVisitorInfo(UserInfo userInfo) {
        String[] arrMessageInfo = userInfo.getMessageContent().split("&");

        String strFirstName = arrMessageInfo[2].split("=")[1];
        String strLastName = arrMessageInfo[3].split("=")[1];
        String strBadgeNo = arrMessageInfo[9].split("=")[1];
        String strPictureFile = arrMessageInfo[11].split("=").length > 1 ? arrMessageInfo[11].split("=")[1] : "";

        userInfo.setsFirstName(strFirstName);
        userInfo.setsLastName(strLastName);
        userInfo.setsBadgeNo(strBadgeNo);
        userInfo.setsImagePath(strPictureFile);
        // The display message is cut down to part 0, in the same way as the trimmed entry modes.
        userInfo.setMessageContent(arrMessageInfo[0]);

    }


    /**
     * Uses the adapter, so it must be called after onViewCreated.
     */
    public int getListSize() {
        return mAdapter.getItemCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).showBackButton(isFromSliding);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reads the flag that onCreateView set and, when it is true, hides the back button that
        // onResume may have shown.
        if (prefs.getBoolean("bLog", false))
            ((BaseActivity) getActivity()).showBackButton(false);
    }
}
