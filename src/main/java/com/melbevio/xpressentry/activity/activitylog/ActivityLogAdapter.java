/*
 * RecyclerView adapter that shows activity log entries (UserInfo records) as rows, with an
 * optional loading footer as the last item for paging. Binding a row fills in the name, image,
 * mode label, badge text and timestamp, and sets a background colour taken from the record's mode
 * and message. Tapping a row either hands the record to the hosting activity or, for multi-user
 * and vehicle rows, queries the core database for every record with the same mode and timestamp
 * and opens MultiUserLogActivity with them. The adapter keeps the caller's list object and changes
 * it in place. setLogTypes must be called before a multi-user row is tapped, or no query is built.
 */
package com.melbevio.xpressentry.activity.activitylog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.multiuserentry.log.MultiUserLogActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each ViewHolder constructor assigns this, so it holds only the most recently created row
     * view, not the view of any particular position.
     */
    public View layout;
    /**
     * View type for a normal log row, returned by getItemViewType for every position except a
     * footer.
     */
    public static final int ITEM = 0;
    /**
     * View type for the progress footer, used only for the last position while isLoadingAdded is
     * true.
     */
    public static final int LOADING = 1;
    /**
     * Set by addLoadingFooter and cleared by removeLoadingFooter and clear; it is what makes the
     * last list element render as a spinner and not as a log row.
     */
    private boolean isLoadingAdded = false;
    /**
     * Null until setLogTypes is called; getUsersBasedOnTime reads it to choose between the
     * activity_log and activity_queue tables.
     */
    private LogHistoryType logType;
    /**
     * The same list object passed to the constructor, not a copy; add, remove and the footer
     * methods change it directly, so the caller sees those changes too.
     */
    private ArrayList<UserInfo> userInfoListFiltered;
    private Activity activity;
    /**
     * Application context, used only to inflate row layouts.
     */
    private Context context;
    /**
     * Read again on every bind in doMainTasks; the click listener reads this field when the click
     * happens.
     */
    private SharedPreferences prefs;

    public ActivityLogAdapter(ArrayList<UserInfo> userInfoList, Activity activity) {
        this.userInfoListFiltered = userInfoList;
        this.activity = activity;
        context = activity.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null if viewType is neither ITEM nor LOADING.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case LOADING:
                View loadingView = inflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingVH(loadingView);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        // Inflates with the parent for layout parameters but attachToRoot false, because
        // RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_user_log_row, parent, false);
        viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading footers need no binding; their progress layout is static.
        switch (getItemViewType(position)) {
            case ITEM:
                doMainTasks(holder, position);
                break;
            case LOADING:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero when the list is null; getItemViewType and the mutators do not have this
        // guard.
        return userInfoListFiltered == null ? 0 : userInfoListFiltered.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 20 records and a footer added the list holds 21 elements, so position 20
        // gets LOADING and positions 0 to 19 get ITEM.
        return (position == userInfoListFiltered.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    /**
     * Binds one log row and sets its click action; the cast to ViewHolder holds because
     * onBindViewHolder calls this only for ITEM positions.
     */
    public void doMainTasks(RecyclerView.ViewHolder holder, final int position) {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ViewHolder viewHolder = (ViewHolder) holder;
        // An empty or null list leaves the row unbound.
        if (userInfoListFiltered != null && !userInfoListFiltered.isEmpty()) {
            final UserInfo userInfo = userInfoListFiltered.get(position);
            setUserName(userInfo, viewHolder.tvUserName);
            setImage(userInfo, viewHolder.ivUserImage);
            setMode(userInfo, viewHolder.tvMode, viewHolder.tvBadge);
            viewHolder.tvTimestamp.setText(userInfo.getTimestamp_history_log());
            // The mode is passed separately, but it is the same value as userInfo.getMode().
            setStatusColor(userInfo, userInfo.getMode(), viewHolder.tlParent);

            // A new listener is set on every bind, so a recycled row always acts on the record it
            // now shows; the final userInfo is captured for that purpose.
            viewHolder.tlParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the "bLog" preference before any navigation happens.
                    prefs.edit().putBoolean("bLog", false).apply();
                    // When the host has fragments on its back stack, one entry is popped and the
                    // back button is shown; the cast requires the host to extend BaseActivity.
                    if (activity.getFragmentManager().getBackStackEntryCount() > 0) {
                        activity.getFragmentManager().popBackStack();
                        ((BaseActivity) activity).showBackButton(true);
                    }
                    // Each host type follows the same pattern: multi-user and vehicle rows open
                    // the grouped view, and single rows go to that host's own handler. A host of
                    // any other type gets only the preference and back-stack steps.
                    if (activity instanceof EventActivity) {
                        if (isMultiUsersData(userInfo)) {
                            getUsersBasedOnTime(userInfo.getMode(), userInfo.getTime());
                        } else {
                            ((EventActivity)activity).submitBadge(userInfo, false);
                        }
                    } else if (activity instanceof EntryExitVerifyActivity) {
                        if (isMultiUsersData(userInfo)) {
                            getUsersBasedOnTime(userInfo.getMode(), userInfo.getTime());
                        } else {
                            ((EntryExitVerifyActivity) activity).submitBadge(userInfo, false);
                        }
                    } else if (activity instanceof MultiUserEntryActivity) {
                        if (isMultiUsersData(userInfo)) {
                            getUsersBasedOnTime(userInfo.getMode(), userInfo.getTime());
                        } else {
                            ((MultiUserEntryActivity) activity).openUserValidationForUserData(userInfo);
                        }
                    } else if (activity instanceof UserLogActivity) {
                        if (isMultiUsersData(userInfo)) {
                            getUsersBasedOnTime(userInfo.getMode(), userInfo.getTime());
                        } else {
                            ((UserLogActivity) activity).showUserDetails(userInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * True for the four modes whose rows stand for a group of people at one timestamp: multi-user
     * entry and exit, and vehicle entry and exit.
     */
    private boolean isMultiUsersData(UserInfo userInfo) {
        return isMultiEntryExit(userInfo.getMode()) || isVehicleEntryExit(userInfo.getMode());
    }

    private void setUserName(UserInfo userInfo, TextView tvUserName) {
        // Door-change and panic-alert records show a fixed label instead of a person's name, with
        // door change taking precedence.
        if (userInfo.bDoorChange) {
            tvUserName.setText(activity.getString(R.string.door_changed));
        } else if (userInfo.bPanicAlert) {
            tvUserName.setText(activity.getString(R.string.panic_alert));
        } else {
            String name;
            // A blank name is used only when both parts are null; it then falls through to the
            // unknown-user label.
            if (userInfo.getsFirstName() == null && userInfo.getsLastName() == null) {
                name = "";
            } else {
                // Example: first "Ann", last "Lee" gives "Ann Lee" when first_name_first is set,
                // and "Lee, Ann" otherwise, which is the default.
                if (prefs.getBoolean("first_name_first", false)) {
                    name = userInfo.getsFirstName() + " " + userInfo.getsLastName();
                } else {
                    name = userInfo.getsLastName() + ", " + userInfo.getsFirstName();
                }
            }

            if (TextUtils.isEmpty(name)) {
                tvUserName.setText(activity.getString(R.string.unknown_user));
            } else {
                tvUserName.setText(name);
            }

            tvUserName.setVisibility(View.VISIBLE);
        }
    }

    private void setImage(UserInfo userInfo, ImageView ivUserImage) {

        // Door-change and panic-alert rows have no person, so the image is hidden.
        if (isDoorChangedOrPanicAlertActivity(userInfo)) {
            ivUserImage.setVisibility(View.GONE);
        } else {
            ivUserImage.setVisibility(View.VISIBLE);
            // For enrollment and visitor entry, sImagePath is decoded as Base64 image bytes. Every
            // other mode passes getImagePath to the helper to display.
            if (userInfo.getMode() == Mode.MODE_ENROLLMENT ||
                    userInfo.getMode() == Mode.MODE_VISITOR_ENTRY) {
                byte[] imageBytes = Base64.decode(userInfo.getsImagePath(), Base64.DEFAULT);
                XPEUserImageDisplayHelper.getInstance(activity).displayUserImageBytes(userInfo.getGender(), ivUserImage, imageBytes);
            } else {
                XPEUserImageDisplayHelper.getInstance(activity).displayUserImage(userInfo.getGender(), userInfo.getImagePath(), ivUserImage);
            }
        }
    }

    private void setMode(UserInfo userInfo, TextView tvMode, TextView tvBadge) {
        // Sets the mode label and badge line. Modes without a case leave both views unchanged, and
        // MODE_LOGIN sets only the label and leaves tvBadge as it was.
        switch (userInfo.getMode()) {
            case MODE_EXIT:
                tvMode.setText(activity.getString(R.string.exit));
                setBadgeNumber(userInfo, R.string.exit_by_search, tvBadge);
                break;
            case MODE_ENTRY:
                tvMode.setText(activity.getString(R.string.entry));
                setBadgeNumber(userInfo, R.string.entry_by_search, tvBadge);
                break;
            case MODE_MUSTER:
                tvMode.setText(activity.getString(R.string.muster));
                setBadgeNumber(userInfo, R.string.muster_by_search, tvBadge);
                break;
            case MODE_VERIFICATION:
                tvMode.setText(activity.getString(R.string.verify_label));
                setBadgeNumber(userInfo, R.string.verify_by_search, tvBadge);
                break;
            case MODE_LOGIN:
                tvMode.setText(activity.getString(R.string.logged_in));
                break;
            case MODE_EVENTS:
                tvMode.setText(activity.getString(R.string.event));
                setBadgeNumber(userInfo, R.string.event_by_search, tvBadge);
                break;
            case MODE_MULTI_USER_ENTRY:
                tvMode.setText(activity.getString(R.string.multi_user_entry));
                showBadgeNumber(userInfo, tvBadge);
                break;
            case MODE_MULTI_USER_EXIT:
                tvMode.setText(activity.getString(R.string.multi_user_exit));
                showBadgeNumber(userInfo, tvBadge);
                break;
            case MODE_ENROLLMENT:
                tvMode.setText(activity.getString(R.string.enroll));
                showBadgeNumber(userInfo, tvBadge);
                break;
            case MODE_VISITOR_ENTRY:
                tvMode.setText(activity.getString(R.string.visitor_entry));
                showBadgeNumber(userInfo, tvBadge);
                break;
            case MODE_VEHICLE_ENTRY:
                tvMode.setText(activity.getString(R.string.vehicle_entry));
                showBadgeNumber(userInfo, tvBadge);
                break;
            case MODE_VEHICLE_EXIT:
                tvMode.setText(activity.getString(R.string.vehicle_exit));
                showBadgeNumber(userInfo, tvBadge);
                break;
        }
    }

    /**
     * The int parameter is the string resource shown in place of the badge when the record came
     * from a search; for example, an entry found by search shows entry_by_search.
     */
    private void setBadgeNumber(UserInfo userInfo, int exit_by_search, TextView tvBadge) {
        if (isDoorChangedOrPanicAlertActivity(userInfo)) {
            tvBadge.setVisibility(View.GONE);
        } else {
            if (userInfo.isSearch()) {
                tvBadge.setText(exit_by_search);
            } else {
                showBadgeNumber(userInfo, tvBadge);
            }
            tvBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a grouped row with a count above one, shows how many people came with the first.
     * Example: count 3 in vehicle mode gives " + 2 passengers", and count 2 in multi-user mode
     * gives " + 1 user". Otherwise it shows the badge or employee number.
     */
    private void showBadgeNumber(UserInfo userInfo, TextView tvBadge) {
        if (isDoorChangedOrPanicAlertActivity(userInfo)) {
            tvBadge.setVisibility(View.GONE);
        } else {
            tvBadge.setVisibility(View.VISIBLE);
            if (isMultiEntryExit(userInfo.getMode()) || isVehicleEntryExit(userInfo.getMode())) {
                if (userInfo.getMultiUserCount() > 1) {
                    int count = userInfo.getMultiUserCount() - 1;
                    // The count leaves out the person named on the row, hence the minus one.
                    String extraCount = " + " + count;

                    if (count > 1) {
                        tvBadge.setText(MessageFormat.format("{0} {1}", extraCount,
                                userInfo.getMode() == Mode.MODE_VEHICLE_ENTRY
                                        || userInfo.getMode() == Mode.MODE_VEHICLE_EXIT ?  activity.getString(R.string.passengers)
                                        :  activity.getString(R.string.users)));
                    } else {
                        tvBadge.setText(MessageFormat.format("{0} {1}", extraCount,
                                userInfo.getMode() == Mode.MODE_VEHICLE_ENTRY
                                        || userInfo.getMode() == Mode.MODE_VEHICLE_EXIT ?  activity.getString(R.string.passenger)
                                        :  activity.getString(R.string.user)));
                    }
                } else {
                    displayBadge(userInfo, tvBadge);
                }
            } else {
                displayBadge(userInfo, tvBadge);
            }
        }
    }

    /**
     * A global XPressEntry setting decides whether rows show the employee number or the badge
     * number. The badge number is inserted as an argument into the badge string resource.
     */
    private void displayBadge(UserInfo userInfo, TextView tvBadge) {
        if (XPressEntry.getInstance().isDisplayEmployeeNo()) {
            tvBadge.setText(activity.getString(R.string.employee_no) + ": " + userInfo.getEmployeeNo());
        } else {
            tvBadge.setText(activity.getString(R.string.badge, userInfo.getsBadgeNo()));
        }
    }

    /**
     * Chooses the row colour. Door-change and panic rows are translucent orange-red. Muster and
     * visitor entry are always green, and enrollment is always blue. Multi-user and vehicle rows
     * are translucent green for "Allow" and translucent red for anything else. Other modes are
     * coloured by matching their message text.
     */
    private void setStatusColor(UserInfo userInfo, Mode mode, TableLayout tlParent) {
        if (isDoorChangedOrPanicAlertActivity(userInfo)) {
            tlParent.setBackgroundColor(getColorForMultiUser(ContextCompat.getColor(activity, R.color.OrangeRed)));
        } else {
            String message = userInfo.getMessageContent();
            if ((mode == Mode.MODE_MUSTER) || (mode == Mode.MODE_VISITOR_ENTRY)){
                tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.Green));
            } else if (mode == Mode.MODE_ENROLLMENT) {
                tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.DeepSkyBlue));
            } else if ((mode == Mode.MODE_MULTI_USER_ENTRY) || (mode == Mode.MODE_MULTI_USER_EXIT)) {
                if (message.equalsIgnoreCase("Allow")) {
                    tlParent.setBackgroundColor(getColorForMultiUser(ContextCompat.getColor(activity, R.color.Green)));
                } else {
                    tlParent.setBackgroundColor(getColorForMultiUser(ContextCompat.getColor(activity, R.color.Red)));
                }
            } else if ((mode == Mode.MODE_VEHICLE_ENTRY) || (mode == Mode.MODE_VEHICLE_EXIT)) {
                if (message.equalsIgnoreCase("Allow")) {
                    tlParent.setBackgroundColor(getColorForMultiUser(ContextCompat.getColor(activity, R.color.Green)));
                } else {
                    tlParent.setBackgroundColor(getColorForMultiUser(ContextCompat.getColor(activity, R.color.Red)));
                }
            } else {
                // The checks run in this order, so a message that contains "Verified" is green
                // even if it also contains "WARN=". The contains checks are case-sensitive, while
                // the equalsIgnoreCase checks are not.
                if (message.equalsIgnoreCase("Allow") || message.contains("Verified") || message.equalsIgnoreCase("granted") || message.equalsIgnoreCase("Access Granted")) {
                    tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.Green));
                } else if (message.equalsIgnoreCase("User Not Found") || message.equalsIgnoreCase("Unknown")) {
                    tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.ExitYellow));
                } else if (message.contains("WARN=")) {
                    tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.Orange));
                } else {
                    tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.Red));
                }
            }
        }
    }

    private int getColorForMultiUser(int color){
        // An alpha of 160 out of 255 makes the colour about 63 percent opaque, which tells grouped
        // and alert rows apart from the solid single-record colours.
        return ColorUtils.setAlphaComponent(color, 160);
    }

    private boolean isMultiEntryExit(Mode mode) {
        return mode == Mode.MODE_MULTI_USER_ENTRY || mode == Mode.MODE_MULTI_USER_EXIT;
    }

    private boolean isVehicleEntryExit(Mode mode) {
        return mode == Mode.MODE_VEHICLE_ENTRY || mode == Mode.MODE_VEHICLE_EXIT;
    }

    private boolean isDoorChangedOrPanicAlertActivity(UserInfo userInfo) {
        return userInfo.bDoorChange || userInfo.bPanicAlert;
    }

    /**
     * The argument s is the row's time value. It is bound as the only query parameter and matched
     * exactly against timestamp, so the query returns every record logged at that instant with the
     * matching mode. The mode's integer value is concatenated into the SQL.
     */
    public void getUsersBasedOnTime(Mode mode, String s) {
        Mode executionMode = mode;
        ArrayList<UserInfo> userInfoList = new ArrayList<>();
        String sql = "";
        // The history query reads activity_log with its stored mode, so executionMode stays the
        // same as the mode passed in.
        if (logType == LogHistoryType.ACTIVITY_HISTORY) {
            // select log activity_log
            sql = "SELECT " +
                    "activity_log.id, " +
                    "activity_log.user_id as user_id, " +
                    "activity_log.request, " +
                    "timestamp, " +
                    "enter_exit, " +
                    "activity_log.badge_no, " +
                    "message_content, " +
                    "activity_log.search, " +
                    "users.created_locally, " +
                    "last_name, " +
                    "first_name, " +
                    "users.picture as picture, " +
                    "users.last_name, " +
                    "users.first_name, " +
                    "users.last_name || ', ' || users.first_name as name, " +
                    "users.employee_no, " +
                    "users.company_id as company_id from activity_log LEFT OUTER JOIN users on activity_log.user_id = users.id " +
                    "where " +
                    "enter_exit = " + mode.getValue() + " AND " +
                    "timestamp = ? ORDER BY timestamp DESC";
        } else if (logType == LogHistoryType.ACTIVITY_QUEUED) {
            // The queue query filters on plain entry and exit values: multi-user and vehicle entry
            // map to MODE_ENTRY, and their exits map to MODE_EXIT. That mapped mode is also what
            // gets sent to MultiUserLogActivity.
            if (mode == Mode.MODE_MULTI_USER_ENTRY || mode == Mode.MODE_VEHICLE_ENTRY) {
                executionMode = Mode.MODE_ENTRY;
            } else if (mode == Mode.MODE_MULTI_USER_EXIT || mode == Mode.MODE_VEHICLE_EXIT) {
                executionMode = Mode.MODE_EXIT;
            }
            // select log from activity queue
            sql = "SELECT " +
                    "activity_queue.id, " +
                    "activity_queue.user_id as user_id, " +
                    "activity_queue.request, " +
                    "timestamp, " +
                    "enter_exit, " +
                    "activity_queue.badge_no, " +
                    "message_content, " +
                    "activity_queue.search, " +
                    "last_name, " +
                    "first_name, " +
                    "users.picture as picture, " +
                    "users.last_name, " +
                    "users.first_name, " +
                    "users.last_name || ', ' || users.first_name as name, " +
                    "users.employee_no, " +
                    "users.company_id as company_id, " +
                    "users.created_locally " +
                    " from activity_queue LEFT OUTER JOIN users on activity_queue.user_id = users.id " +
                    "where " +
                    "enter_exit = " + executionMode.getValue() + " AND " +
                    "timestamp = ? ORDER BY timestamp DESC";
        }

        // If logType is null or any other value, sql stays empty and the tap does nothing.
        if (!sql.isEmpty()) {
            try {
                // Reads the core database through DatabaseSingleton. The LEFT OUTER JOIN keeps log
                // rows whose user_id has no matching user, and their name fields come back null.
                Cursor allUserCursor = DatabaseSingleton.get().getCoreDB().rawQuery(sql, new String[]{String.valueOf(s)});
                if (allUserCursor.moveToFirst()) {
                    while (!allUserCursor.isAfterLast()) {
                        int iID = allUserCursor.getInt(allUserCursor.getColumnIndex("user_id"));
                        String sUserName = allUserCursor.getString(allUserCursor.getColumnIndex("name"));
                        String sImagePath = allUserCursor.getString(allUserCursor.getColumnIndex("picture"));
                        String sFirstName = allUserCursor.getString(allUserCursor.getColumnIndex("first_name"));
                        String sLastName = allUserCursor.getString(allUserCursor.getColumnIndex("last_name"));
                        String sBadgeNo = allUserCursor.getString(allUserCursor.getColumnIndex("badge_no"));
                        String sEmployeeNo = allUserCursor.getString(allUserCursor.getColumnIndex("employee_no"));
                        String sMessage = allUserCursor.getString(allUserCursor.getColumnIndex("message_content"));
                        // Boolean.parseBoolean gives true only for the text "true", ignoring case;
                        // any other value, or null, gives false.
                        boolean isSearch = Boolean.parseBoolean(allUserCursor.getString(allUserCursor.getColumnIndex("search")));
                        Mode mMode = Mode.integerToMode(allUserCursor.getInt(allUserCursor.getColumnIndex("enter_exit")));
                        String sTimeStamp = allUserCursor.getString(allUserCursor.getColumnIndex("timestamp"));
                        int iCompanyID = allUserCursor.getInt(allUserCursor.getColumnIndex("company_id"));

                        UserInfo userInfo = new UserInfo();
                        userInfo.setiID(iID);
                        userInfo.setsName(sUserName);
                        userInfo.setsImagePath(sImagePath);
                        userInfo.setsFirstName(sFirstName);
                        userInfo.setsLastName(sLastName);
                        userInfo.setsBadgeNo(sBadgeNo);
                        userInfo.setsEmployeeNo(sEmployeeNo);
                        userInfo.setSearch(isSearch);
                        userInfo.setMessageContent(sMessage);
                        // The timestamp has to be set first, because the history display string is
                        // derived from getTimestampString.
                        userInfo.setTimestamp(sTimeStamp, false);
                        userInfo.setTimestamp_history_log(userInfo.getTimestampString());
                        userInfo.setMode(mMode);
                        userInfo.setCompanyID(iCompanyID);
                        // Any nonzero created_locally value counts as true.
                        userInfo.setbCreatedLocally(allUserCursor.getInt(allUserCursor.getColumnIndex("created_locally")) != 0);
                        userInfoList.add(userInfo);
                        allUserCursor.moveToNext();
                    }
                }
                allUserCursor.close();
                // The grouped screen opens only when at least one record matched; it receives the
                // list and the mode value used by the query.
                if (!userInfoList.isEmpty()) {
                    Intent intent = new Intent(activity, MultiUserLogActivity.class);
                    intent.putParcelableArrayListExtra("multi_users_list", userInfoList);
                    intent.putExtra("mode", executionMode.getValue());
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure in the query or the launch is written to the crash report file, and
                // nothing is shown to the user.
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }
    }

    /**
     * Returns the live backing list, not a copy, so changes to it bypass the adapter's notify
     * calls.
     */
    public ArrayList<UserInfo> getAllItems() {
        return userInfoListFiltered;
    }

    public void setLogTypes(LogHistoryType logType) {
        this.logType = logType;
    }

    /**
     * Appends to the end and notifies that single inserted position.
     */
    public void add(UserInfo r) {
        userInfoListFiltered.add(r);
        notifyItemInserted(userInfoListFiltered.size() - 1);
    }

    public void addAll(List<UserInfo> moveResults) {
        for (UserInfo result : moveResults) {
            add(result);
        }
    }

    /**
     * indexOf finds the first element equal to r, so if the same record appears twice only the
     * first copy is removed.
     */
    private void remove(UserInfo r) {
        int position = userInfoListFiltered.indexOf(r);
        if (position > -1) {
            userInfoListFiltered.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * The footer flag is reset first, so no remaining element is treated as a footer while
     * elements are removed one at a time from the front. Each removal sends notifyItemRemoved(0).
     */
    public void clear() {
        isLoadingAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * The flag is set before the empty placeholder is appended, so when RecyclerView asks for the
     * new last position's type it gets LOADING.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new UserInfo());
    }

    /**
     * Removes whatever element is last. That element is the placeholder only if addLoadingFooter
     * was the most recent append.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = userInfoListFiltered.size() - 1;
        if (getItem(position) != null) {
            userInfoListFiltered.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Plain index lookup into the backing list, with no bounds check.
     */
    private UserInfo getItem(int position) {
        return userInfoListFiltered.get(position);
    }

    /**
     * Returns the timestamp string of the last element, or an empty string when the list is null
     * or empty. Call it after removeLoadingFooter, because while a footer is present the last
     * element is the empty placeholder UserInfo.
     */
    public String getLastTimestamp() {
        String sLastTimestamp = "";
        if (userInfoListFiltered != null && !userInfoListFiltered.isEmpty()) {
            sLastTimestamp = userInfoListFiltered.get(userInfoListFiltered.size() - 1).getTimestampString();
        }

        return sLastTimestamp;
    }

    /**
     * Holds the item_progress view; onBindViewHolder binds nothing to it.
     */
    protected class LoadingVH extends RecyclerView.ViewHolder {
        LoadingVH(View itemView) {
            super(itemView);
        }
    }


    /**
     * Looks up the row's child views once per inflated view, so doMainTasks can reuse them on
     * every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvUserName;
        TextView tvTimestamp;
        TextView tvBadge;
        TextView tvMode;
        ImageView ivUserImage;
        TableLayout tlParent;

        ViewHolder(View itemView) {
            super(itemView);
            // Writes the outer adapter's public layout field, so that field ends up holding the
            // row view created last.
            layout = itemView;
            tvUserName = (TextView) itemView.findViewById(R.id.tvUser);
            tvBadge = (TextView) itemView.findViewById(R.id.tvBadgeNo);
            tvTimestamp = (TextView) itemView.findViewById(R.id.tvTimeStamp);
            tvMode = (TextView) itemView.findViewById(R.id.tvEntryExit);
            ivUserImage = (ImageView) itemView.findViewById(R.id.iv_userImage);
            tlParent = (TableLayout) itemView.findViewById(R.id.tlParent);
        }
    }

}
