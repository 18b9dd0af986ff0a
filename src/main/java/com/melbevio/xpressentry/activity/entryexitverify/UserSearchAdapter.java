/*
 * A RecyclerView adapter for user search results. Each row shows a name ordered by the
 * "first_name_first" setting, either the employee number or the badge number, and a car icon for
 * vehicles or the user's image otherwise. Tapping a row hides the keyboard and stores the user's
 * facility code in XPressEntry.g_FacilityCode. It then passes the user to the hosting activity,
 * whose type is chosen by the global XPressEntry.g_Mode. The Context given to the constructor is
 * cast to that activity type.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.List;

public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.Holder> {
    /**
     * Both fields refer to the same list object. Binding and getItemCount read
     * usersListFilteredInfo.
     */
    private List<UserInfo> usersListFilteredInfo, usersListInfo;
    private Context activity;
    private SharedPreferences prefs;
    /**
     * Each new Holder overwrites this field with its row view, so it holds the most recently
     * created row.
     */
    public View layout;

    public UserSearchAdapter(List<UserInfo> usersInfo, Context activity) {
        this.usersListInfo = usersInfo;
        this.usersListFilteredInfo = usersInfo;
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Both references are pointed at the given list, and notifyDataSetChanged then redraws every
     * visible row.
     */
    public void changeList(List<UserInfo> usersListFilteredInfo) {
        this.usersListInfo = usersListFilteredInfo;
        this.usersListFilteredInfo = usersListFilteredInfo;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_search_row, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {

        if (getItemCount() > 0) {
            final UserInfo userInfo = usersListFilteredInfo.get(position);
            String combinedName;
            if (prefs.getBoolean("first_name_first", false)) {
                combinedName = userInfo.getsFirstName() + " " + userInfo.getsLastName();
            } else {
                combinedName = userInfo.getsLastName() + ", " + userInfo.getsFirstName();
            }
            holder.tv_user.setText(combinedName);
            if (prefs.getBoolean("display_employee_no_instead", false)) {
                // combinedName is reused here for the employee label; the name text has already
                // been set on tv_user.
                combinedName = activity.getString(R.string.employee_no) + ": " + userInfo.getEmployeeNo();
                holder.tv_badge.setText(combinedName);
            } else {
                holder.tv_badge.setText(activity.getString(R.string.badge, userInfo.getsBadgeNo()));
            }

            // Vehicle rows get a car icon tinted grey. clearColorFilter is needed on user rows,
            // because a recycled holder may still carry that tint from an earlier vehicle row.
            if (userInfo.getIsVehicle()) {
                holder.iv_user.setImageResource(R.drawable.ic_car);
                holder.iv_user.setColorFilter(ContextCompat.getColor(activity, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                holder.iv_user.clearColorFilter();
                XPEUserImageDisplayHelper.getInstance(activity).displayUserImage(userInfo.getGender(), userInfo.getImagePath(), holder.iv_user);
            }

            // A new listener is attached on every bind and captures this row's userInfo, so a
            // recycled row submits the user it currently shows.
            holder.flParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        InputMethodManager in = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // A failure to hide the keyboard is only logged; the submission below
                        // still runs.
                        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception e) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    }

                    // The facility code is stored before the hand-off so the target activity can
                    // read it.
                    XPressEntry.g_FacilityCode = userInfo.getsFacilityCode();

                    // The freedom modes pass only the badge number. The multi-user, item and
                    // vehicle modes pass the whole UserInfo with true, and every other mode goes
                    // to EntryExitVerifyActivity.
                    if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT) {
                        ((FreedomActivity)activity).submitBadge(userInfo.getsBadgeNo());
                    } else if ((XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY) || (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT)) {
                        ((MultiUserEntryActivity) activity).submitBadgeOfSearchedUser(userInfo, true);
                    } else if ((XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM) || (XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM)) {
                        ((EntryExitItemActivity) activity).submitBadgeOfSearchedUser(userInfo, true);
                    } else if ((XPressEntry.g_Mode == Mode.MODE_VEHICLE_ENTRY) || (XPressEntry.g_Mode == Mode.MODE_VEHICLE_EXIT)) {
                        ((VehicleEntryActivity) activity).submitBadgeOfSearchedUser(userInfo, true);
                    } else {
                        ((EntryExitVerifyActivity) activity).submitBadge(userInfo, true);
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return usersListFilteredInfo.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView tv_user, tv_badge, tv_undo;
        ImageView iv_user;
        LinearLayout regularLayout;
        FrameLayout flParent;


        Holder(View itemView) {
            super(itemView);
            layout = itemView;
            tv_user = itemView.findViewById(R.id.tv_user);
            // The badge text is bound to the row layout's tv_timestamp view.
            tv_badge = itemView.findViewById(R.id.tv_timestamp);
            iv_user = itemView.findViewById(R.id.iv_userImage);
            regularLayout = itemView.findViewById(R.id.standard_list_item);
            tv_undo = itemView.findViewById(R.id.undo);
            flParent = itemView.findViewById(R.id.flParent);

        }
    }

}
