/*
 * Lists the users already scanned in a muster, newest first. Each row shows the name in preference
 * order, the timestamp, the last zone and an image on alternating stripes, and a tap passes the
 * user to MusterActivity.submitBadge with true. add and addAll skip users already present by
 * equality, addAll inserts by timestamp, and a loading footer is a blank UserInfo at the end
 * marked by isLoadingAdded. Removing a user here sends no server request.
 */
package com.melbevio.xpressentry.activity.muster;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusterScannedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The reference is final and shared with the caller, but its contents change through the
     * methods below.
     */
    private final List<UserInfo> usersListInfo;
    private List<UserInfo> userPendingMuster;
    private Context mContext;
    /**
     * These view type codes link getItemViewType to onCreateViewHolder.
     */
    private static final int ITEM = 0;
    private static final int LOADING = 1;
    private boolean isLoadingAdded = false;
    private String image_path;
    private SharedPreferences prefs;
    private Handler handler = new Handler();
    private HashMap<UserInfo, Runnable> pendingRunnables = new HashMap<>(); //Map of items to pending runnables, so we can cancel a removal if need be
    private final static int PENDING_MUSTER_TIMEOUT = 3000;
    /**
     * Each new Holder overwrites this with its row view, so it points at the most recently
     * inflated row.
     */
    public View layout;

    /**
     * Preferences are fetched once here and read again on every bind.
     */
    public MusterScannedAdapter(List<UserInfo> usersList, Context context, Fragment fragment) {
        this.usersListInfo = usersList;
        this.userPendingMuster = new ArrayList<>();

        this.mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_standard_list_item, parent, false);
                vh = new Holder(v);
                break;
            case LOADING:
                v = inflater.inflate(R.layout.item_progress, parent, false);
                vh = new LoadingVH(v);
                break;
            default:
                vh = null;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == LOADING)
            return;

        final Holder mHolder = (Holder) holder;
        final UserInfo mUser = usersListInfo.get(position);

        // Null entries are left unbound.
        if (mUser != null) {
            //Always show the list object
            mHolder.regularLayout.setVisibility(View.VISIBLE);

            String userName = "";
            // First_name_first true gives "First Last", otherwise "Last, First".
            if (prefs.getBoolean("first_name_first", false)){
                userName = mUser.getsFirstName() + " " + mUser.getsLastName();
            }
            else{
                userName = mUser.getsLastName() + ", " + mUser.getsFirstName();
            }

            mHolder.tv_user.setText(userName);
            mHolder.tv_timestamp.setText(mUser.getTimestampString());

            String lastZone = mUser.getLastZone();

            mHolder.tv_last_zone.setText(lastZone);

            // Odd positions use separation_color and even positions white.
            if (position % 2 != 0) {
                mHolder.regularLayout.setBackgroundColor(mContext.getResources().getColor(R.color.separation_color));
            } else {
                mHolder.regularLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }

            XPEUserImageDisplayHelper.getInstance(mContext).displayUserImage(mUser.getGender(), mUser.getImagePath(), mHolder.iv_user);

            // The true argument tells submitBadge the user comes from the scanned list. The
            // context must be a MusterActivity for the cast to succeed.
            mHolder.regularLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MusterActivity)mContext).submitBadge(mUser, true);
                }
            });

        }
    }

    /**
     * Cancels a queued runnable for the user if one is held, drops it from the pending set, and
     * rebinds its row.
     */
    private void undoOpt(UserInfo mUser) {
        Runnable pendingRemovalRunnable = pendingRunnables.get(mUser);
        pendingRunnables.remove(mUser);
        if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
        userPendingMuster.remove(mUser);
        // this will rebind the row in "normal" state
        int pos = usersListInfo.indexOf(mUser);
        notifyItemChanged(pos);
    }


    /**
     * Matches by UserInfo equality; an absent user (index -1) is ignored.
     */
    public void remove(UserInfo user) {
        int position = usersListInfo.indexOf(user);
        if (position > -1) {
            usersListInfo.remove(user);
            notifyItemRemoved(position);
        }
    }

    /**
     * Users already present by equality are not added again.
     */
    public void add(UserInfo user) {
        if (!usersListInfo.contains(user)) {
            usersListInfo.add(user);
            notifyItemInserted(usersListInfo.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return usersListInfo.size();
    }

    /**
     * The last position is the footer only while isLoadingAdded is set.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == usersListInfo.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    /**
     * The footer goes through add, so it is subject to the same equality check as any user.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new UserInfo());
    }

    /**
     * Removes the last entry as the footer; on an empty list the -1 index throws and is caught and
     * logged.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        int position = usersListInfo.size() - 1;
        try {
            usersListInfo.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Each new user goes before the first non-null entry with an earlier timestamp, otherwise at
     * the end; for example, [10:05, 09:50] plus 10:00 gives index 1.
     */
    public void addAll(List<UserInfo> usersList) {
        boolean added = false;
        for (UserInfo user : usersList) {
            if (usersListInfo != null && !usersListInfo.contains(user)) {
                if (usersListInfo.size() > 0) {
                    boolean inserted = false;
                    for (int i = 0; i < usersListInfo.size(); ++i) {
                        // Both timestamps must be set, since after is called on the new user's
                        // time with the entry's time as argument.
                        if (usersListInfo.get(i) != null && user.getTimestamp().after(usersListInfo.get(i).getTimestamp())) {
                            usersListInfo.add(i, user);
                            added = true;
                            inserted = true;
                            break;
                        }
                    }
                    if (inserted == false)
                        usersListInfo.add(user);
                } else {
                    usersListInfo.add(user);
                }
                added = true;
            }

        }
        // The full refresh runs only when at least one user was added.
        if (added)
            notifyDataSetChanged();
    }

    /**
     * No notification is sent; the view updates on the next notifying call.
     */
    public void clearList() {
        usersListInfo.clear();
        isLoadingAdded = false;
    }

    /**
     * The count includes the footer while one is present.
     */
    public int getUsersListInfoCount() {
        return this.usersListInfo.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView tv_user, tv_timestamp, tv_last_zone;
        ImageView iv_user;
        LinearLayout regularLayout;

        public Holder(View view) {
            super(view);
            layout = view;

            tv_user = view.findViewById(R.id.tv_user);
            tv_timestamp = view.findViewById(R.id.tv_timestamp);
            tv_last_zone = view.findViewById(R.id.tv_last_zone);
            iv_user = view.findViewById(R.id.iv_userImage);

            regularLayout = view.findViewById(R.id.standard_list_item);
        }
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }
}
