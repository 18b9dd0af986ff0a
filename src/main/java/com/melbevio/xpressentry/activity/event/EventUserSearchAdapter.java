/*
 * Lists the users that match a search for the current event, using the layout_search_row row
 * layout. Each row shows the name (in the order the first_name_first preference picks), a badge or
 * employee number, and the user's photo. Tapping a row hides the soft keyboard and passes the user
 * to EventActivity.submitBadge with true. Both list fields point to the same list, and rows are
 * read from usersListFilteredInfo.
 */
package com.melbevio.xpressentry.activity.event;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.io.File;
import java.util.List;

public class EventUserSearchAdapter extends RecyclerView.Adapter<EventUserSearchAdapter.Holder> {

    private List<UserInfo> usersListInfo;
    /**
     * Source of getItemCount and of every bound row.
     */
    private List<UserInfo> usersListFilteredInfo;
    private final boolean searchByBadgeNoOnly;
    private Activity activity;
    public View layout;
    private SharedPreferences prefs;

    /**
     * Replaces both usersListInfo and usersListFilteredInfo; the rows shown come from usersListFilteredInfo.
     */
    public void changeList(List<UserInfo> usersListInfoNew) {
        usersListInfo = usersListInfoNew;
        usersListFilteredInfo = usersListInfoNew;
        // Redraws all rows, because no per-item changes are computed.
        notifyDataSetChanged();
    }

    EventUserSearchAdapter(List<UserInfo> usersListInfo, Activity activity, boolean searchByBadgeNoOnly) {
        this.usersListInfo = usersListInfo;
        this.usersListFilteredInfo = usersListInfo;
        this.searchByBadgeNoOnly = searchByBadgeNoOnly;
        this.activity = activity;
        // Preferences are read again on every bind, so a changed setting shows as rows are
        // rebound.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.layout_search_row, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final UserInfo userInfo = usersListFilteredInfo.get(position);

        final String rootFile = activity.getFilesDir() + File.separator;

        String presentaionName;
        // Default false gives "Last, First": Ann Lee becomes "Lee, Ann"; true gives "Ann Lee".
        boolean firstNameFirst = prefs.getBoolean("first_name_first", false);
        if (firstNameFirst) {
            presentaionName = userInfo.getsFirstName() + ' ' + userInfo.getsLastName();
        } else {
            presentaionName = userInfo.getsLastName() + ", " + userInfo.getsFirstName();
        }
        holder.tv_user.setText(presentaionName);

        // When on, the badge line shows the employee_no label, ": " and the number, and the badge
        // number is not shown.
        boolean displayEmployeeNoInstead = prefs.getBoolean("display_employee_no_instead", false);
        if(displayEmployeeNoInstead){
            String empNo = activity.getString(R.string.employee_no) + ": " + userInfo.getEmployeeNo();
            holder.tv_badge.setText(empNo);
        }else{
            holder.tv_badge.setText(activity.getString(R.string.badge, userInfo.getsBadgeNo()));
        }

        XPEUserImageDisplayHelper.getInstance(activity).displayUserImage(userInfo.getGender(),userInfo.getImagePath(),holder.iv_user);

        holder.flParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If hiding the keyboard fails, the error is written to the crash report file and
                // the badge is still submitted.
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                }

                ((EventActivity) activity).submitBadge(userInfo, true);
            }
        });

    }

    @Override
    public int getItemCount() {
        return usersListFilteredInfo.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView tv_user;
        TextView tv_badge;
        ImageView iv_user;
        TextView tv_undo;
        LinearLayout regularLayout;
        FrameLayout flParent;

        Holder(View layout) {
            super(layout);
            // Each new holder overwrites the adapter's layout field, so it holds the most recently
            // created row view.
            EventUserSearchAdapter.this.layout = layout;
            tv_user = layout.findViewById(R.id.tv_user);
            // The badge text goes into the view whose id is tv_timestamp.
            tv_badge = layout.findViewById(R.id.tv_timestamp);
            iv_user = layout.findViewById(R.id.iv_userImage);
            regularLayout = layout.findViewById(R.id.standard_list_item);
            tv_undo = layout.findViewById(R.id.undo);
            flParent = layout.findViewById(R.id.flParent);
        }
    }

}
