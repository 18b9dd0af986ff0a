/*
 * Shows the users still missing from a muster and lets staff mark them safe. Each row binds from
 * usersListInfo in one of two forms: a standard name, time and zone layout, or a custom display
 * text whose size and alignment come from preferences. Tapping a row hands the user to
 * MusterActivity.submitBadge. A swipe path through pendingRemoval drops the row at once, offers
 * UNDO in a snackbar, and only after a delay queues a MUSTER server request through MusterScan.
 * addAll merges new users newest-first with one entry per ID, and a loading footer is a blank
 * UserInfo at the end that isLoadingAdded marks.
 */
package com.melbevio.xpressentry.activity.muster;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.SwipeUtil;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusterMissingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied, so the caller sees every change. Each insertion
     * or removal that happens one item at a time is paired with a notify call so the RecyclerView
     * stays in step with it.
     */
    private List<UserInfo> usersListInfo;
    private boolean showLastReaderScan;
    /**
     * Any user in this list binds in the undo state instead of the normal row; undoOpt takes users
     * back out.
     */
    private List<UserInfo> userPendingMuster;
    private Context mContext;
    /**
     * These view type codes are returned by getItemViewType and switched on in onCreateViewHolder;
     * any other value yields a null holder.
     */
    private static final int ITEM = -11;
    private static final int LOADING = -22;
    /**
     * While true, the last list entry is treated as the progress footer rather than a user.
     */
    private boolean isLoadingAdded = false;
    private String image_path;
    private Fragment fragmentMissing;

    private SharedPreferences prefs;

    private Handler handler = new Handler();
    /**
     * Keys are UserInfo objects, so lookups in undoOpt and the fallback in remove depend on
     * UserInfo equality.
     */
    private HashMap<UserInfo, Runnable> pendingRunnables = new HashMap<>(); //Map of items to pending runnables, so we can cancel a removal if need be

    private final static int PENDING_MUSTER_TIMEOUT = 3000;

    /**
     * Preferences are fetched once here, and each bind reads the name order and custom-list
     * settings from this same object.
     */
    public MusterMissingAdapter(List<UserInfo> usersListInfo, boolean showLastReaderScan, Context context, Fragment fragment) {
        this.usersListInfo = usersListInfo;
        this.userPendingMuster = new ArrayList<>();
        this.mContext = context;
        this.showLastReaderScan = showLastReaderScan;
        this.fragmentMissing = fragment;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates layout_muster_row for user rows and item_progress for the footer.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_muster_row, parent, false);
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

    /**
     * Binding reads the user at the same position that getItemViewType checked, so the footer test
     * must come first.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);

        // The footer row has no user fields to fill, so binding stops here.
        if (viewType == LOADING)
            return;

        final Holder mHolder = (Holder) holder;
        final UserInfo mUser = usersListInfo.get(position);

        // Stripes alternate by position: positions 1, 3 and 5 get separation_color, while 0, 2 and
        // 4 get white.
        if (position % 2 != 0) {
            mHolder.regularLayout.setBackgroundColor(mContext.getResources().getColor(R.color.separation_color));
        } else {
            mHolder.regularLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        // A pending row shows the swipe layout with an undo action. The regular layout is made
        // INVISIBLE rather than GONE, so it still takes up its space in the row.
        if (userPendingMuster.contains(mUser)) {
            // we need to show the "undo" state of the row
            mHolder.regularLayout.setVisibility(View.INVISIBLE);
            mHolder.swipeLayout.setVisibility(View.VISIBLE);
            mHolder.tv_undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoOpt(mUser);
                }
            });

        } else {
            // Both layouts are set explicitly because holders are recycled and may have last been
            // bound in the undo state.
            mHolder.regularLayout.setVisibility(View.VISIBLE);
            mHolder.swipeLayout.setVisibility(View.GONE);

            // Users without a custom display get the standard block and the custom block is
            // hidden; the else branch reverses this.
            if (!mUser.hasCustomListDisplay()) {
                mHolder.ll_custom_list_item.setVisibility(View.GONE);
                mHolder.ll_muster_list_item.setVisibility(View.VISIBLE);
                String userName = "";
                // The name order follows first_name_first: true gives "First Last", otherwise
                // "Last, First".
                if (prefs.getBoolean("first_name_first", false)){
                    userName = mUser.getsFirstName() + " " + mUser.getsLastName();
                }
                else{
                    userName = mUser.getsLastName() + ", " + mUser.getsFirstName();
                }
                mHolder.tv_user.setText(userName);
                mHolder.tv_timestamp.setText(mUser.getTimestampString());
                mHolder.tv_last_zone.setText(mUser.getLastZone());
                // The last reader fields are hidden when not wanted, so a recycled row never shows
                // values left from another user.
                if (showLastReaderScan) {
                        mHolder.tv_last_reader.setVisibility(View.VISIBLE);
                        mHolder.tv_last_reader_timestamp.setVisibility(View.VISIBLE);
                        mHolder.tv_last_reader.setText(mUser.getLastSeenReader());
                        mHolder.tv_last_reader_timestamp.setText(mUser.getLastSeenTimestampString());
                }
                else {
                    mHolder.tv_last_reader.setVisibility(View.GONE);
                    mHolder.tv_last_reader_timestamp.setVisibility(View.GONE);
                }


            }
            else { //Custom list display
                mHolder.ll_custom_list_item.setVisibility(View.VISIBLE);
                mHolder.ll_muster_list_item.setVisibility(View.GONE);

                mHolder.tv_custom_display.setText(mUser.getCustomListDisplay());

                //Custom muster screen formatting
                String stCustomListSize = prefs.getString("muster_custom_list_size", "");
                String stCustomListAlignment = prefs.getString("muster_custom_list_alignment", "");

                // The size preference is stored as a string and parsed to an integer, and only
                // values above 1 are applied, in sp. For example, "18" gives 18sp, while "0" or
                // "1" leave the current size. A non-numeric string makes the parse throw
                // NumberFormatException.
                if (!TextUtils.isEmpty(stCustomListSize)) {
                    int iTextSizeSP = new Integer(stCustomListSize);
                    if (iTextSizeSP > 1)
                        mHolder.tv_custom_display.setTextSize(TypedValue.COMPLEX_UNIT_SP, iTextSizeSP);
                }
                   // Alignment words are matched as lowercase substrings and OR-ed into one
                   // gravity value; for example, "Top CenterH" gives TOP | CENTER_HORIZONTAL.
                   // Plain "center" adds CENTER only when neither "centerv" nor "centerh" appears,
                   // since both contain "center".
                   if (!TextUtils.isEmpty(stCustomListAlignment)) {
                        int iGravity = 0;
                        if (stCustomListAlignment.toLowerCase().contains("top"))
                            iGravity |= Gravity.TOP;
                        if (stCustomListAlignment.toLowerCase().contains("bottom"))
                            iGravity |= Gravity.BOTTOM;
                        if (stCustomListAlignment.toLowerCase().contains("left"))
                            iGravity |= Gravity.LEFT;
                        if (stCustomListAlignment.toLowerCase().contains("right"))
                            iGravity |= Gravity.RIGHT;
                        if (stCustomListAlignment.toLowerCase().contains("center")
                                && !stCustomListAlignment.toLowerCase().contains("centerv") && !stCustomListAlignment.toLowerCase().contains("centerh"))
                            iGravity |= Gravity.CENTER;
                        if (stCustomListAlignment.toLowerCase().contains("centerv"))
                            iGravity |= Gravity.CENTER_VERTICAL;
                        if (stCustomListAlignment.toLowerCase().contains("centerh"))
                            iGravity |= Gravity.CENTER_HORIZONTAL;
                       TableRow.LayoutParams lp;

                       // Width 0 with weight 4 lets the custom block take its width from its share
                       // of the row's weight. The same gravity is set on the container and on the
                       // text.
                       lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                       lp.gravity = iGravity;
                       lp.weight = 4;
                       mHolder.ll_custom_list_item.setGravity(iGravity);
                       mHolder.ll_custom_list_item.setLayoutParams(lp);
                       mHolder.tv_custom_display.setGravity(iGravity);
                    }
            }

            XPEUserImageDisplayHelper.getInstance(mContext).displayUserImage(mUser.getGender(), mUser.getImagePath(), mHolder.iv_user);

            // Normal rows pass false to submitBadge, while the scanned adapter passes true. The
            // context must be a MusterActivity, or the cast throws ClassCastException.
            mHolder.regularLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MusterActivity)mContext).submitBadge(mUser, false);
                }
            });
        }
    }

    /**
     * Cancels a queued removal for the user if pendingRunnables holds one, drops the user from the
     * pending set, and rebinds its row at its current index.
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
     * The row is removed and a sound plays at once, but the MUSTER request is only queued after
     * 2000 ms; that gap is the window in which UNDO can cancel it. The new Handler binds to the
     * calling thread's Looper, so this must run on a thread that has one.
     */
    public void pendingRemoval(final int position, final MyCounterUpdateListener counterUpdateListener) {
        // The name and user are read before the removal below, which shifts every later index.
        final String stName = usersListInfo.get(position).getUserName();
        final UserInfo deletedItem = usersListInfo.get(position);
        // The index is kept so UNDO puts the user back where it was; a user removed from index 3
        // returns at index 3.
        final int deletedIndex = position;
        usersListInfo.remove(position);
        notifyItemRemoved(position);

        //Play the reader validation sound
        XPressEntry.getInstance().playReaderValidationSound(1);

        final Handler mHandler = new Handler();
        // When the delay ends, this resets SwipeUtil.testDx, queues the muster request, and then
        // calls the listener so a counter can refresh.
        final Runnable runnable = new Runnable() {
            public void run() {
                SwipeUtil.testDx = 0;
                MusterScan(deletedItem);
                counterUpdateListener.callback();
            }
        };

        Snackbar snackbar = Snackbar
                .make(((MusterActivity) mContext).findViewById(android.R.id.content), stName + " " + mContext.getString(R.string.is_marked_safe), Snackbar.LENGTH_LONG);
        // UNDO removes the callback before re-inserting, so the request is not sent. An undo after
        // the 2000 ms have passed only re-inserts the row, because the request has already been
        // queued.
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // user wants to undo the removal, let's cancel the pending task
                mHandler.removeCallbacks(runnable);
                usersListInfo.add(deletedIndex, deletedItem);
                notifyItemInserted(deletedIndex);
            }
        });
        // This duration replaces the LENGTH_LONG given to make, so the snackbar shows for 1000 ms,
        // which is shorter than the 2000 ms delay.
        snackbar.setDuration(1000);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.YELLOW);

        //Delay the removal so we can undo
        mHandler.postDelayed(runnable, 2000);

        snackbar.show();
    }

    /**
     * Appends at the end with no duplicate check, unlike add in the scanned adapter.
     */
    public void add(UserInfo user) {
        usersListInfo.add(user);
        notifyItemInserted(usersListInfo.size() - 1);
    }

    /**
     * The muster request is queued before the row is removed, with no undo window.
     */
    public void removePosition(int pos) {
        MusterScan(usersListInfo.get(pos));
        usersListInfo.remove(pos);
        notifyItemRemoved(pos);
    }


    /**
     * Drops the row without sending any request. Matching uses UserInfo equality, and a user not
     * in the list (index -1) is ignored.
     */
    public void removeWithoutMuster(UserInfo user) {
        int position = usersListInfo.indexOf(user);
        if (position > -1) {
            usersListInfo.remove(user);
            notifyItemRemoved(position);
        }
    }

    /**
     * For each ID, only the first entry with a matching iID is removed. If nothing matches, the
     * loop ends with i equal to the size and nothing is removed. For example, IDs [5, 7, 9] with
     * iIDs [7, 8] removes index 1 and leaves [5, 9].
     */
    public void removeAll(List<Integer> iIDs) {
        int i;
        if (usersListInfo.size() > 0) {
            for (int iID : iIDs) {
                for (i = 0; i < usersListInfo.size(); i++) {
                    if (iID == usersListInfo.get(i).getiID())
                        break;
                }
                if (i < usersListInfo.size()) {
                    usersListInfo.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }

    /**
     * Sends one muster request for the user, then removes the entries whose iID matches, notifying
     * each removal at its index.
     */
    public void remove(UserInfo user) {
        try {
            MusterScan(user);
            for (int i=0; i<usersListInfo.size(); i++)
            {
                if (usersListInfo.get(i).getiID() == user.getiID()) {
                    usersListInfo.remove(i);
                    notifyItemRemoved(i);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // On this exception the stack trace is logged, and a muster request is sent for every
            // user held in pendingRunnables.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            for (Map.Entry<UserInfo, Runnable> entry : pendingRunnables.entrySet()) {
                MusterScan(entry.getKey());
            }
        }
    }

    /**
     * The count includes the footer entry while one is present.
     */
    @Override
    public int getItemCount() {
        return usersListInfo.size();
    }

    /**
     * Builds one MUSTER ServerRequest and queues it through ServerSync. The door ID is -1, the
     * reader ID comes from reader_id (-1 if unset), and the zone comes from XPressEntry's
     * muster-to zone.
     */
    private void MusterScan(UserInfo mUser) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String messageContent = "";
        int iDoorID = -1;
        int iMusterToZoneID = XPressEntry.getInstance().getMusterToZoneID();
        int iReaderID = prefs.getInt("reader_id",-1);

        int iID = -1;
        Boolean bCreatedLocally = false;
        String sBadgeNo = "";
        String sFirstName = "";
        String sLastName = "";
        String stHostName = "";
        if (mUser != null) {
            if (mUser.isbCreatedLocally())
                bCreatedLocally = true;
            iID = mUser.getiID();
            sFirstName = mUser.getsFirstName();
            sLastName = mUser.getsLastName();
            sBadgeNo = mUser.getsBadgeNo();
            stHostName = DatabaseSingleton.get().findHostName(mUser.getHostId());
        }
        else
            Log.d("MUSTERING","user id not found");
        // The message is a query-string fragment such as "&first_name=A&last_name=B&zone_id=4".
        // Locally created users also get "&use_badge_no_instead_of_user_id=1".
        messageContent = "&first_name=" + sFirstName + "&last_name=" + sLastName;
        messageContent = messageContent + "&zone_id=" + iMusterToZoneID;
        if (bCreatedLocally)
            messageContent = messageContent + "&use_badge_no_instead_of_user_id=1";
        // A null user leaves iID at -1, so nothing is queued; a user whose own iID is -1 is
        // skipped the same way.
        if (iID != -1) {
            ServerSync serverSync = new ServerSync(mContext);
            ServerRequest serverRequest = new ServerRequest();

            serverRequest.setRequestName("MUSTER");

            serverRequest.setUserId(iID);
            serverRequest.setDoorID(iDoorID);
            serverRequest.setReaderID(iReaderID);
            serverRequest.setBadgeNo(sBadgeNo);
            serverRequest.setMode(Mode.MODE_MUSTER);
            serverRequest.setMessageContent(messageContent);
            serverRequest.setSearch(true);
            serverRequest.setHostName(stHostName);

            serverSync.enqueueRequest(serverRequest);
        }
    }

    /**
     * Only the last position is the footer, and only while isLoadingAdded is set; with 5 entries
     * and the flag on, position 4 is LOADING.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == usersListInfo.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    /**
     * The footer occupies a real slot in usersListInfo as a blank UserInfo, so code that reads the
     * list must allow for it.
     */
    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new UserInfo());
    }

    /**
     * Removes whatever entry is last and treats it as the footer.
     */
    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // On an empty list this index is -1; the resulting exception is caught and logged.
        int position = usersListInfo.size() - 1;
        try {
            usersListInfo.remove(position);
            notifyItemRemoved(position);
        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

    }

    /**
     * Merges users in newest-first. Existing entries with the same ID are dropped first, so a user
     * appears once. The user then goes before the first entry with an older or null time, or is
     * appended if none is older or its own time is null. The time used is the last reader scan when
     * showLastReaderScan is set, otherwise the muster timestamp. Example: times [10:05, 09:50] and
     * a new 10:00 entry gives index 1.
     */
    public void addAll(List<UserInfo> usersList) {
        for (UserInfo user : usersList) {
            if (usersListInfo.size() > 0) {
                // Duplicates are gathered in a separate list and removed after the scan, so the
                // list is not changed while it is being iterated.
                ArrayList<UserInfo> duplicate = new ArrayList<UserInfo>();
                for (UserInfo u : usersListInfo) {
                    if (u.getiID() == user.getiID()){
                        duplicate.add(u);
                    }
                }
                usersListInfo.removeAll(duplicate);
                // Insert before the first older entry, otherwise append at the end
                boolean inserted = false;
                if (showLastReaderScan) {
                    if (user.getLastSeenTimestamp() != null) {
                        for (int i = 0; i < usersListInfo.size(); ++i) {
                            if (usersListInfo.get(i).getLastSeenTimestamp() == null
                                    || user.getLastSeenTimestamp().after(usersListInfo.get(i).getLastSeenTimestamp())) {
                                usersListInfo.add(i, user);
                                notifyItemInserted(i);
                                inserted = true;
                                break;
                            }
                        }
                    }
                }
                else {
                    if (user.getTimestamp() != null) {
                        for (int i = 0; i < usersListInfo.size(); ++i) {
                            if (usersListInfo.get(i).getTimestamp() == null
                                    || user.getTimestamp().after(usersListInfo.get(i).getTimestamp())) {
                                usersListInfo.add(i, user);
                                notifyItemInserted(i);
                                inserted = true;
                                break;
                            }
                        }
                    }
                }
                if (!inserted)
                    usersListInfo.add(user);
            } else
                usersListInfo.add(user);
        }
        // One full refresh covers the batch, including appends and duplicate removals that had no
        // notify of their own.
        notifyDataSetChanged();
    }

    /**
     * Clears the list and the footer flag but sends no notification, so the view updates only when
     * a later call notifies it.
     */
    public void clearList() {
        usersListInfo.clear();
        isLoadingAdded = false;
    }

    /**
     * pendingRemoval calls this after the delayed muster request has been queued.
     */
    public interface MyCounterUpdateListener {
        void callback();
    }

    /**
     * Views are looked up once per inflated row; ll_muster_list_item is bound to the layout id
     * ll_standard_list_item.
     */
    public class Holder extends RecyclerView.ViewHolder {
        TextView tv_user, tv_timestamp, tv_last_zone, tv_last_reader, tv_last_reader_timestamp, tv_custom_display;
        LinearLayout ll_custom_list_item, ll_muster_list_item;
        ImageView iv_user;
        LinearLayout regularLayout, swipeLayout;

        TextView tv_undo;

        public Holder(View itemView) {
            super(itemView);
            tv_user = itemView.findViewById(R.id.tv_user);
            tv_timestamp = itemView.findViewById(R.id.tv_timestamp);
            tv_last_zone = itemView.findViewById(R.id.tv_last_zone);
            tv_last_reader = itemView.findViewById(R.id.tv_last_reader);
            tv_last_reader_timestamp = itemView.findViewById(R.id.tv_last_reader_timestamp);
            ll_custom_list_item = itemView.findViewById(R.id.ll_custom_list_item);
            tv_custom_display = itemView.findViewById(R.id.tv_custom_display);
            ll_muster_list_item = itemView.findViewById(R.id.ll_standard_list_item);
            iv_user = itemView.findViewById(R.id.iv_userImage);

            regularLayout = itemView.findViewById(R.id.standard_list_item);
            swipeLayout = itemView.findViewById(R.id.muster_list_swipe_item);

            tv_undo = itemView.findViewById(R.id.undo);
        }
    }

    /**
     * Holds the progress footer row, which has nothing to bind.
     */
    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }
}
