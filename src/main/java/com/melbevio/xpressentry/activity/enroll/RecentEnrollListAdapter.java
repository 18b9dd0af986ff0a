/*
 * RecyclerView adapter listing recently enrolled users, newest first, showing at most three rows
 * until showAll(true) expands it. add puts a user at the front of the list and, when the collapsed
 * list grows past three inside EnrollActivity, asks that activity to show its show-all toggle.
 * Each bound row gets a labelled name line, a labelled badge line and a photo loaded through
 * XPEUserImageDisplayHelper based on gender and image path.
 */
package com.melbevio.xpressentry.activity.enroll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

public class RecentEnrollListAdapter extends RecyclerView.Adapter<RecentEnrollListAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, so add also changes that list.
     */
    private ArrayList<UserInfo> listUserInfo;
    private Context mContext;
    /**
     * Starts false, so the list opens collapsed.
     */
    private boolean showingAllItems;

    public RecentEnrollListAdapter(Context context, ArrayList<UserInfo> lstUserInfo) {
        mContext = context;
        listUserInfo = lstUserInfo;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recent_enroll_row, parent, false);
        return new ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserInfo userInfo = listUserInfo.get(position);
        // With a label of "User" and names "Ann" and "Lee", this yields "User: Ann Lee".
        holder.tvUserName.setText(MessageFormat.format("{0}: {1} {2}", mContext.getString(R.string.user), userInfo.getsFirstName(), userInfo.getsLastName()));
        holder.tvBadgeNo.setText(MessageFormat.format("{0}: {1}", mContext.getString(R.string.badge_), userInfo.getsBadgeNo()));
        XPEUserImageDisplayHelper.getInstance(mContext).displayUserImage(userInfo.getGender(), userInfo.getImagePath(), holder.ivUserImage);
    }

    @Override
    public int getItemCount() {

        // Five users while collapsed give 3 rows; after showAll(true) they give 5. With three or
        // fewer users the full size is returned either way.
        if (listUserInfo.size() > 3 && !showingAllItems)
            return 3;
        else
            return listUserInfo.size();
    }

    public void add(UserInfo userInfo) {
        // Index 0 keeps the newest user on top; every existing position shifts down by one, so the
        // whole list is refreshed rather than a single insert.
        listUserInfo.add(0, userInfo);
        RecentEnrollListAdapter.this.notifyDataSetChanged();
        // Runs only while collapsed, so once all rows are shown the toggle is not requested again.
        if (listUserInfo.size() > 3 && !showingAllItems && mContext instanceof EnrollActivity) {
            ((EnrollActivity) mContext).toggleShowAllButton(true);
        }
    }

    /**
     * Refreshes at once so getItemCount switches between the cap of three and the full size.
     */
    public void showAll(boolean value) {
        showingAllItems = value;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivUserImage;
        TextView tvUserName, tvBadgeNo, tvTimeStamp;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivUserImage = itemView.findViewById(R.id.ivUserImage);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvBadgeNo = itemView.findViewById(R.id.tvBadgeNo);
            tvTimeStamp = itemView.findViewById(R.id.tvTimeStamp);
        }
    }


}
