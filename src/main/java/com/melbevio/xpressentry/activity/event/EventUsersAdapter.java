/*
 * Lists the users scanned at an event, with a loading footer for paged loading. Each row shows the
 * name, the scan timestamp, the badge number (or "Event By Search") and the photo. The row's
 * background is green, yellow or red depending on the message content, and tapping it opens
 * UserDetailActivity with the user serialized to JSON. The footer is an empty UserInfo added to
 * the list while isLoadingAdded is true. getItemViewType treats only the last position as the
 * footer, so removeLoadingFooter should run before addAll appends the next page.
 */
package com.melbevio.xpressentry.activity.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.entryexitverify.UserDetailActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class EventUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Both view-type codes are negative, so they never clash with row positions;
     * onCreateViewHolder returns a holder for these two only.
     */
    private static final int ITEM = -11;
    private static final int LOADING = -22;
    public View layout;
    private ArrayList<UserInfo> eventUserScannedList;
    private Activity activity;
    private Context context;
    /**
     * True while the empty placeholder is the last list element.
     */
    private boolean isLoadingAdded = false;

    private SharedPreferences prefs;

    EventUsersAdapter(ArrayList<UserInfo> eventUserScannedList, Activity activity) {
        this.eventUserScannedList = eventUserScannedList;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v1;
        switch (viewType) {
            case ITEM:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View view = layoutInflater.inflate(R.layout.layout_user_log_row, parent, false);
                return new Holder(view);
            case LOADING:
                v1 = inflater.inflate(R.layout.item_progress, parent, false);
                return new LoadingVH(v1);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The footer row has nothing to bind.
        if (getItemViewType(position) == LOADING) {
            return;
        }
        final Holder holderContact = (Holder) holder;
        final UserInfo eventUserScannedModel = eventUserScannedList.get(position);

        // The constructor does not set prefs, so it is fetched on the first bind.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }
        boolean firstNameFirst = prefs.getBoolean("first_name_first", false);
        String user;
        if (firstNameFirst) {
            user = eventUserScannedModel.getsFirstName() + " " + eventUserScannedModel.getsLastName();
        } else {
            user = eventUserScannedModel.getsLastName() + ", " + eventUserScannedModel.getsFirstName();
        }

        holderContact.tv_user.setText(user);
        holderContact.tv_timestamp.setText(eventUserScannedModel.getTimestamp_history_log());
        // Users found by search show the fixed text "Event By Search" instead of a badge number.
        if (eventUserScannedList.get(position).isSearch())
            holderContact.tv_badge.setText("Event By Search");
        else
            holderContact.tv_badge.setText(eventUserScannedModel.getsBadgeNo());


        XPEUserImageDisplayHelper.getInstance(activity).displayUserImage(eventUserScannedModel.getGender(),eventUserScannedModel.getsImagePath(),holderContact.iv_user);

        // The match ignores case: "Allow" is green, "unknown" is yellow, anything else is red.
        // getMessageContent() must not be null here.
        if (eventUserScannedModel.getMessageContent().equalsIgnoreCase("Allow")) {
            holderContact.tlParent.setBackgroundColor(
                    ContextCompat.getColor(activity, R.color.Green));
        } else if (eventUserScannedModel.getMessageContent().equalsIgnoreCase("unknown")) {
            holderContact.tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.Yellow));
        } else {
            holderContact.tlParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.Red));
        }
        holderContact.tlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserDetailActivity.class);
                Gson gson = new Gson();
                // Gson serializes the whole UserInfo into the "userData" extra.
                String myJson = gson.toJson(eventUserScannedModel);
                intent.putExtra("userData", myJson);
                // A shared-element transition moves the photo into the detail screen, using the
                // photo view's transition name.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holderContact.iv_user, ViewCompat.getTransitionName(holderContact.iv_user));
                activity.startActivity(intent, options.toBundle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventUserScannedList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 21 entries and the footer added, position 20 is LOADING and positions
        // 0 to 19 are ITEM.
        return (position == eventUserScannedList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // add() notifies the insertion at the new last index, so the spinner appears straight
        // away.
        add(new UserInfo());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // On an empty list the position is -1; remove then throws, and the error is caught and
        // logged after the flag has already been cleared.
        int position = eventUserScannedList.size() - 1;
        try {
            eventUserScannedList.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
    }

    public void addAll(List<UserInfo> contacts) {
        // Makes no notify call, so the caller must notify the adapter for the new rows to appear.
        eventUserScannedList.addAll(contacts);
    }

    public void clearList() {
        // Also makes no notify call; it resets the footer flag so getItemViewType stops reporting
        // a footer.
        eventUserScannedList.clear();
        isLoadingAdded = false;
    }

    public void add(UserInfo contact) {
        eventUserScannedList.add(contact);
        notifyItemInserted(eventUserScannedList.size() - 1);
    }

    protected class Holder extends RecyclerView.ViewHolder {
        TextView tv_user;
        TextView tv_badge;
        TextView tv_timestamp;
        TextView tv_entryexit;
        ImageView iv_user;
        TableLayout tlParent;


        Holder(View layout) {
            super(layout);
            // Each new holder overwrites the adapter's layout field with its row view.
            EventUsersAdapter.this.layout = layout;
            tv_user = layout.findViewById(R.id.tvUser);
            tv_badge = layout.findViewById(R.id.tvBadgeNo);
            tv_timestamp = layout.findViewById(R.id.tvTimeStamp);
            tv_entryexit = layout.findViewById(R.id.tvEntryExit);
            iv_user = layout.findViewById(R.id.iv_userImage);
            tlParent = layout.findViewById(R.id.tlParent);
        }
    }

    /**
     * Holds only the inflated progress view; it has no bound data.
     */
    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }
}
