/*
 * Shows the people in a multi-user entry session as RecyclerView rows, one per MultiUserItem, and
 * keeps the caller's list and the rows in step. The constructor reads every company id and name
 * into a map once, so vehicle-mode rows can show a company name without querying per row. Each
 * bind works out a display name from preferences or optional stored queries, a localized status
 * text from the item's numeric status, a colour scheme, and a secondary line holding either a form
 * prompt or the company name. The add, removeAt and highlightItem methods change the shared list
 * or row_index and notify the adapter, and onBindViewHolder then reads those changes back.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.ColorPair;
import com.melbevio.xpressentry.activity.common.CustomColorRetriever;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.Hashtable;
import java.util.List;

public class MultiUsersListAdapter extends RecyclerView.Adapter<MultiUsersListAdapter.MyViewHolder> {

    Context context;
    List<MultiUserItem> multiUserItemList;
    /**
     * Position of the row to blink on its next bind; -1 means no row is pending.
     */
    int row_index = -1;
    ItemClickListener itemClickListener;
    private SharedPreferences prefs;
    /**
     * Company id to company name, filled only in the constructor and read for vehicle-mode rows.
     */
    private Hashtable<Integer, String> htCompanies;

    /**
     * Builds the company map from sourceTable before any row is bound. Any exception stops the
     * loading and is ignored, so rows whose company is not found simply hide the company line.
     */
    public MultiUsersListAdapter(List<MultiUserItem> multiUserItemList, Context context, CoreDatabase sourceTable) {
        this.multiUserItemList = multiUserItemList;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String tempSQL = "select id, name from companies";
            Cursor cur = sourceTable.GetDataRowsBySQL(tempSQL);
            htCompanies = new Hashtable();
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                // Walks every row from the first to past the last, so a repeated id keeps the name
                // read last.
                while (cur.isAfterLast() == false) {
                    int id = cur.getInt(cur.getColumnIndex("id"));
                    String name = cur.getString(cur.getColumnIndex("name"));
                    htCompanies.put(id, name);
                    cur.moveToNext();
                }
            }
            // The cursor is closed whether or not it held rows, but only when no exception was
            // thrown first.
            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multi_user_entry, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Rebuilds every part of the row on each call, because holders are reused and would otherwise
     * show the previous item's text, visibility, colours or click handler.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (multiUserItemList != null) {
            MultiUserItem multiUserItem = multiUserItemList.get(position);
            String nameToDisplay = getNameToDisplay(multiUserItem.getUserActivityObject());
            if (multiUserItem.isDriver()) {
                // The driver prefix is added before the empty check, so a driver without a name
                // shows the prefix followed by an empty name rather than the unknown-user text.
                nameToDisplay = context.getString(R.string.driver) + " : " + nameToDisplay;
            }
            if (TextUtils.isEmpty(nameToDisplay)) {
                holder.tvUserName.setText(context.getString(R.string.unknown_user));
            } else {
                holder.tvUserName.setText(nameToDisplay);
            }

            // Lets the name shrink from 20 down to 1 dip in steps of 1 so a long name fits its
            // box.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.tvUserName,
                    1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            // Stores the computed name on the item, including any driver prefix. When no name was
            // found it stores the empty string, not the unknown-user text.
            multiUserItem.setName(nameToDisplay);
            setBadgeNumber(multiUserItem.getUserActivityObject(), holder.tvBadgeNumber);
            XPEUserImageDisplayHelper.getInstance(context).displayUserImage(
                    multiUserItem.getUserActivityObject().getGender(),
                    multiUserItem.getImage(), holder.ivUserImageRight);

            // setStatus always makes tvStatus visible and applies colours, so the branches below
            // only hide views or change text after it.
            setStatus(holder.tvUserName, holder.tvBadgeNumber, holder.tvStatus, holder.tvSecondaryValidation,
                    holder.llItemParent, multiUserItem);

            // Status 1 takes the granted path in getValidStatus, and only such rows get a click
            // handler.
            if (multiUserItem.getStatus() == 1) {
                if (multiUserItem.getMode() == Mode.MODE_VEHICLE_ENTRY || multiUserItem.getMode() == Mode.MODE_VEHICLE_EXIT) {
                    holder.tvStatus.setVisibility(View.GONE);
                }
                // The secondary line shows the "complete <form title>" prompt only when no
                // temperature denial is recorded, a health check is needed and no temperature is
                // still awaited. Any one of those conditions hides it.
                if (!TextUtils.isEmpty(multiUserItem.getTemperature()) && !TextUtils.isEmpty(multiUserItem.getTemperatureStatus()) && multiUserItem.getTemperatureStatus().equalsIgnoreCase("Deny")) {
                    holder.tvSecondaryValidation.setVisibility(View.GONE);
                } else if (!multiUserItem.isHealthCheckNeeded()) {
                    holder.tvSecondaryValidation.setVisibility(View.GONE);
                } else if (multiUserItem.isTemperatureNeeded()) {
                    holder.tvSecondaryValidation.setVisibility(View.GONE);
                } else {
                    holder.tvSecondaryValidation.setText(context.getString(R.string.complete) + " " + XPressEntry.getInstance().getFormFieldTitle());
                    holder.tvSecondaryValidation.setVisibility(View.VISIBLE);

                }
                // The position is read from the holder when the click happens, not captured from
                // position, so it stays right after rows above are inserted or removed.
                holder.viewForeground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition(), multiUserItem);
                        }
                    }
                });
            } else {
                // Clears any handler left by an earlier status-1 item that used this recycled
                // holder.
                holder.viewForeground.setOnClickListener(null);
                // Vehicle-mode rows keep the secondary line here, because the company block below
                // decides whether it shows.
                if (multiUserItem.getMode() != Mode.MODE_VEHICLE_ENTRY && multiUserItem.getMode() != Mode.MODE_VEHICLE_EXIT) {
                    holder.tvSecondaryValidation.setVisibility(View.GONE);
                }
                if (multiUserItem.isShowingHistory && multiUserItem.isDriver()) {
                    String activityResultMessage = multiUserItem.getUserActivityObject().getMessageContent();
                    // For a message such as "Vehicle Entry Denied - Badge Expired", splitting on "
                    // - " and taking the last piece gives "Badge Expired", which the switch maps
                    // to the localized text.
                    if (activityResultMessage.contains("Vehicle Entry Denied - ")) {
                        String[] tempStr = activityResultMessage.split(" - ");
                        String msg = tempStr[tempStr.length - 1];
                        switch (msg) {
                            case "Badge Not Activated":
                                msg = context.getString(R.string.badge_not_activated);
                                break;
                            case "Badge Expired":
                                msg = context.getString(R.string.badge_expired);
                                break;
                            case "NOT AT THIS TIME":
                                msg = context.getString(R.string.not_at_this_time);
                                break;
                            case "User Not Found":
                                msg = context.getString(R.string.user_Not_Found);
                                break;
                            case "Verified User":
                                msg = context.getString(R.string.verified);
                                break;
                            case "ACCESS DENIED TO ZONE":
                                msg = context.getString(R.string.access_denied_to_zone);
                                break;
                            case "Invalid Vehicle":
                                msg = context.getString(R.string.invalid_vehicle);
                                break;
                            case "NO VEHICLE PERMISSION":
                                msg = context.getString(R.string.no_vehicle_permission);
                                break;
                            case "ACCESS DENIED TO READER":
                                msg = context.getString(R.string.access_denied_to_reader);
                                break;
                        }
                        holder.tvStatus.setText(msg);
                        holder.tvStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    String activityResultMessage = multiUserItem.getUserActivityObject().getMessageContent();
                    // Same parsing as the driver branch: only messages containing the
                    // vehicle-denied prefix replace the status set by setStatus.
                    if (activityResultMessage.contains("Vehicle Entry Denied - ")) {
                        String[] tempStr = activityResultMessage.split(" - ");
                        String msg = tempStr[tempStr.length - 1];
                        switch (msg) {
                            case "Badge Not Activated":
                                msg = context.getString(R.string.badge_not_activated);
                                break;
                            case "Badge Expired":
                                msg = context.getString(R.string.badge_expired);
                                break;
                            case "NOT AT THIS TIME":
                                msg = context.getString(R.string.not_at_this_time);
                                break;
                            case "User Not Found":
                                msg = context.getString(R.string.user_Not_Found);
                                break;
                            case "Verified User":
                                msg = context.getString(R.string.verified);
                                break;
                            case "ACCESS DENIED TO ZONE":
                                msg = context.getString(R.string.access_denied_to_zone);
                                break;
                            case "Invalid Vehicle":
                                msg = context.getString(R.string.invalid_vehicle);
                                break;
                            case "NO VEHICLE PERMISSION":
                                msg = context.getString(R.string.no_vehicle_permission);
                                break;
                            case "ACCESS DENIED TO READER":
                                msg = context.getString(R.string.access_denied_to_reader);
                                break;
                        }
                        holder.tvStatus.setText(msg);
                        holder.tvStatus.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Runs after the status branches, so for vehicle modes with a company id above 0 it
            // replaces any text on the secondary line. Company 7 mapped to name N, for example,
            // shows the localized "Company" prefix, ": ", then N.
            if ((multiUserItem.getMode() == Mode.MODE_VEHICLE_ENTRY || multiUserItem.getMode() == Mode.MODE_VEHICLE_EXIT) && multiUserItem.getUserActivityObject().getCompanyID() > 0) {
                holder.tvSecondaryValidation.setVisibility(View.VISIBLE);
                String companyName = htCompanies.get(multiUserItem.getUserActivityObject().getCompanyID());
                if (companyName != null) {
                    String companyPrefix = context.getString(R.string.company);
                    String companyDisplay = companyPrefix + ": " + companyName;
                    holder.tvSecondaryValidation.setText(companyDisplay);
                } else {
                    //company not found, hide
                    holder.tvSecondaryValidation.setVisibility(View.GONE);
                }
            }

            // Resetting to -1 after the blink keeps later binds of the same position from blinking
            // again.
            if (row_index == position) {
                animateView(holder.llItemParent);
                row_index = -1;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every item in the list, including rows whose status is denied.
        return multiUserItemList.size();
    }

    /**
     * Items count as duplicates when their badge numbers match ignoring case. A duplicate blinks
     * the existing row instead of being inserted, so each badge appears at most once. An existing
     * item with a null badge never matches. Returns the list size after the call either way.
     */
    public int add(MultiUserItem currentModel, int position) {
        boolean found = false;
        for (int i = 0; i < multiUserItemList.size(); i++) {
            MultiUserItem multiUserItem = multiUserItemList.get(i);
            String badgeNumberExisting = multiUserItem.getUserActivityObject().getBadgeNo();
            if (badgeNumberExisting != null && badgeNumberExisting.equalsIgnoreCase(currentModel.getUserActivityObject().getBadgeNo())) {
                highlightItem(i);
                found = true;
                break;
            }
        }

        if (!found) {
            // The position must lie between 0 and the list size, or List.add throws
            // IndexOutOfBoundsException.
            multiUserItemList.add(position, currentModel);
            notifyItemInserted(position);
        }
        return getActiveListSize();
    }

    /**
     * Takes the row's position and stores it in row_index. It then triggers a full rebind, and
     * onBindViewHolder starts the blink when it reaches that row.
     */
    public void highlightItem(int row_index) {
        this.row_index = row_index;
        notifyDataSetChanged();

    }

    private void animateView(LinearLayout llItemParent) {
        // Fades from invisible to opaque in 50 ms after a 20 ms offset. Five reverse repeats make
        // six passes that alternate fade-in and fade-out, which reads as a blink ending fully
        // opaque.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(50);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(5);
        llItemParent.startAnimation(anim);
    }

    /**
     * Removes from the shared list and notifies with the same index. An index outside the list
     * throws IndexOutOfBoundsException before any notification.
     */
    public int removeAt(int position) {
        multiUserItemList.remove(position);
        notifyItemRemoved(position);
        return getActiveListSize();
    }

    /**
     * Only notifies. The object passed becomes the change payload, so the list must already hold
     * the updated item at that position.
     */
    public void updateItem(MultiUserItem multiUserItem, int position) {
        notifyItemChanged(position, multiUserItem);
    }

    /**
     * Looks each row view up once per inflated row so binds do not search the layout again. The
     * public fields can be read by code outside the adapter.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvUserName, tvBadgeNumber, tvStatus, tvSecondaryValidation;
        ImageView ivUserImageLeft, ivUserImageRight;
        LinearLayout llItemParent;
        public RelativeLayout viewBackground, viewForeground;
        public ImageView ivDeleteLeft;
        public ImageView ivDeleteRight;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvBadgeNumber = itemView.findViewById(R.id.tvBadgeNumber);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            ivUserImageLeft = itemView.findViewById(R.id.ivUserImageLeft);
            ivUserImageRight = itemView.findViewById(R.id.ivUserImageRight);
            llItemParent = itemView.findViewById(R.id.llItemParent);
            viewBackground = itemView.findViewById(R.id.viewBackground);
            viewForeground = itemView.findViewById(R.id.viewForeground);
            ivDeleteLeft = itemView.findViewById(R.id.ivDeleteLeft);
            ivDeleteRight = itemView.findViewById(R.id.ivDeleteRight);
            tvSecondaryValidation = itemView.findViewById(R.id.tvSecondaryValidation);
        }
    }

    /**
     * Gives 0 rather than throwing when the list is null.
     */
    private int getActiveListSize() {
        if (multiUserItemList != null) {
            return multiUserItemList.size();
        }
        return 0;
    }

    /**
     * Turns known English denial reasons into localized strings and leaves any other text,
     * including already-localized granted texts, as it is. It then auto-sizes the status text like
     * the name and applies the row colours.
     */
    private void setStatus(TextView tvUserName, TextView tvBadgeNumber, TextView tvStatus, TextView tvSecondaryValidation,
                           LinearLayout llItemParent, MultiUserItem multiUserItem) {
        String status = getValidStatus(multiUserItem);
        switch (status) {
            case "Badge Expired":
                status = context.getString(R.string.badge_expired);
                break;
            case "Badge Not Activated":
                status = context.getString(R.string.badge_not_activated);
                break;
            case "ACCESS DENIED TO ZONE":
                status = context.getString(R.string.access_denied_to_zone);
                break;
            case "User Not Found":
                status = context.getString(R.string.user_Not_Found);
                break;
            case "ACCESS DENIED TO READER":
                status = context.getString(R.string.access_denied_to_reader);
                break;
            case "NOT AT THIS TIME":
                status = context.getString(R.string.not_at_this_time);
                break;
            case "NO VEHICLE PERMISSION":
                status = context.getString(R.string.no_vehicle_permission);
                break;
            default:
                break;
        }
        tvStatus.setText(status);
        tvStatus.setVisibility(View.VISIBLE);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvStatus,
                1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        changeColor(tvUserName, tvBadgeNumber, tvStatus, tvSecondaryValidation, llItemParent, multiUserItem);
    }

    /**
     * Status 1 uses the granted wording. Statuses 2 and 3 show the temperature when one exists,
     * else the result text or plain "denied" when that text is empty. Status 5 shows "denied" even
     * when the result text says "Allow", and status 6 shows granted wording only for "Allow". Any
     * other status gives the empty string. For example, status 2 with temperature "38.2" and unit
     * "C" gives "<denied> - 38.2 C".
     */
    private String getValidStatus(MultiUserItem multiUserItem) {
        String status = "";
        switch (multiUserItem.getStatus()) {
            case 1:
                status = getAccessGrantedStatus(multiUserItem);
                break;
            case 2:
            case 3: {
                if (!TextUtils.isEmpty(multiUserItem.getTemperature())) {
                    status = context.getString(R.string.denied) + " - " + getTemperatureFormatted(multiUserItem);
                } else {
                    if (multiUserItem.getUserActivityObject().getActivityResultText().isEmpty()) {
                        status = context.getString(R.string.denied);
                    } else {
                        status = multiUserItem.getUserActivityObject().getActivityResultText();
                    }
                }
                break;
            }
            case 5: {
                if (!TextUtils.isEmpty(multiUserItem.getTemperature())) {
                    status = context.getString(R.string.denied) + " - " + getTemperatureFormatted(multiUserItem);
                } else {
                    if (multiUserItem.getUserActivityObject().getActivityResultText().equalsIgnoreCase("Allow")) {
                        status = context.getString(R.string.denied);
                    } else {
                        status = multiUserItem.getUserActivityObject().getActivityResultText();
                    }
                }
                break;
            }
            case 6: {
                if (multiUserItem.getUserActivityObject().getActivityResultText().equalsIgnoreCase("Allow")) {
                    status = getAccessGrantedStatus(multiUserItem);
                } else {
                    status = multiUserItem.getUserActivityObject().getActivityResultText();
                }
                break;
            }
        }

        return status;
    }

    /**
     * A pending temperature takes priority and shows the waiting text. Otherwise, with temperature
     * scanning on and a temperature status set, the outcome is "Deny" for denied plus temperature,
     * the without-form wording for that exact status, or granted plus temperature for any other
     * status. With no temperature status, or with scanning off, the result is "granted", followed
     * by ": " and the warning message when the activity has a warning.
     */
    private String getAccessGrantedStatus(MultiUserItem multiUserItem) {
        String status;
        if (multiUserItem.isTemperatureNeeded()) {
            status = context.getString(R.string.waiting_for_temperature);
        } else {
            if (XPressEntry.getInstance().scanMultiUserTemperature()) {
                if (!TextUtils.isEmpty(multiUserItem.getTemperatureStatus())) {
                    if (multiUserItem.getTemperatureStatus().equalsIgnoreCase("Deny")) {
                        status = context.getString(R.string.denied) + " - " + getTemperatureFormatted(multiUserItem);
                    } else if (multiUserItem.getTemperatureStatus().equalsIgnoreCase("Allowed Without Form Submission")) {
                        status = context.getString(R.string.granted_without_form_submission);
                    } else {
                        status = context.getString(R.string.granted) + " - " + getTemperatureFormatted(multiUserItem);
                    }
                } else {
                    status = context.getString(R.string.granted);
                    if (multiUserItem.getUserActivityObject().hasWarning())
                        status = status + ": " + multiUserItem.getUserActivityObject().warningMessage();
                }
            } else {
                status = context.getString(R.string.granted);
                if (multiUserItem.getUserActivityObject().hasWarning())
                    status = status + ": " + multiUserItem.getUserActivityObject().warningMessage();
            }
        }

        return status;
    }

    /**
     * Joins temperature and unit with a space only when both are non-null. Otherwise it returns
     * the temperature alone, which may be null.
     */
    private String getTemperatureFormatted(MultiUserItem multiUserItem) {
        if (multiUserItem.getTemperatureUnit() != null && multiUserItem.getTemperature() != null) {
            return multiUserItem.getTemperature() + " " + multiUserItem.getTemperatureUnit();
        } else {
            return multiUserItem.getTemperature();
        }
    }

    /**
     * A granted row still waiting for a temperature uses the temperature scheme and then overrides
     * the status text colour. Other rows pick a colour from the message content, then apply it
     * with the background alpha set to 160 of 255, about 63% opaque, so the row is partly
     * see-through.
     */
    public void changeColor(TextView tvUserName, TextView tvBadgeNumber, TextView tvStatus, TextView tvSecondaryValidation,
                            LinearLayout llItemParent, MultiUserItem multiUserItem) {
        if (multiUserItem.getStatus() == 1 && multiUserItem.isTemperatureNeeded()) {
            CustomColorRetriever.setValidationColorScheme(CustomColorRetriever.getMultiUserTemperatureColor(), llItemParent,
                    tvStatus, tvUserName, tvBadgeNumber, tvSecondaryValidation);
            tvStatus.setTextColor(context.getColor(R.color.bg_row_multi_user_temp_text));
        } else {
            UserActivityObject userActivityObject = multiUserItem.getUserActivityObject();
            ColorPair color;
            if (userActivityObject.getMessageContent().equalsIgnoreCase("Allow") ||
                    userActivityObject.getMessageContent().equalsIgnoreCase("ACCESS GRANTED") ||
                    userActivityObject.getMessageContent().equalsIgnoreCase("Granted") ||
                    userActivityObject.getMessageContent().equalsIgnoreCase("Verified")) {

                // A granted message with a warning uses the warning colour rather than the valid
                // colour.
                if (multiUserItem.getUserActivityObject().hasWarning()) {
                    color = CustomColorRetriever.GetWarningColor(prefs);
                } else {
                    color = CustomColorRetriever.GetValidColor(prefs);
                }

                // A denied temperature turns even a granted message red, but only when scanning is
                // on and a temperature was recorded.
                if (XPressEntry.getInstance().scanMultiUserTemperature() && !TextUtils.isEmpty(multiUserItem.getTemperature())) {
                    if (multiUserItem.getTemperatureStatus().equalsIgnoreCase("Deny")) {
                        color = CustomColorRetriever.GetInvalidColor(prefs, userActivityObject.getMessageContent());
                    }
                }
            } else if (userActivityObject.getMessageContent().equalsIgnoreCase("Group Denied - Verified User")
                    || userActivityObject.getMessageContent().equalsIgnoreCase("Vehicle Entry Denied - Verified User")) {
                color = CustomColorRetriever.GetValidColor(prefs);
            } else {
                color = CustomColorRetriever.GetInvalidColor(prefs, userActivityObject.getMessageContent());
            }
            int transparentColor = ColorUtils.setAlphaComponent(color.BackColor(), 160);
            CustomColorRetriever.setValidationColorScheme(new ColorPair(color.ForeColor(), transparentColor), llItemParent,
                    tvStatus, tvUserName, tvBadgeNumber, tvSecondaryValidation);
        }
    }

    /**
     * The custom display query is stored Base64-encoded with line breaks, commas and apostrophes
     * as HTML entities, which are undone before use. " WHERE users.id = <id>" is appended, so the
     * stored query must reference users and have no WHERE of its own. Column 0 of the first row
     * replaces the name (the second query's only while the first is off). With no row or on error
     * the plain full name is kept.
     */
    private String getNameToDisplay(UserActivityObject userActivityObject) {
        String fullName = getFullName(userActivityObject);
        String customDisplayText;
        Cursor cursor;
        // Both custom queries are off unless the preferences enable them, and then the name comes
        // only from getFullName.
        boolean sql1Enabled = prefs.getBoolean("custom_display_sql1_enabled", false);
        boolean sql2Enabled = prefs.getBoolean("custom_display_sql2_enabled", false);
        if (sql1Enabled) {
            String sql1 = prefs.getString("custom_display_sql1", "");
            if (!sql1.isEmpty()) {
                try {
                    byte[] data = Base64.decode(sql1, Base64.DEFAULT);
                    sql1 = new String(data).replace("&#13;", "").replace("&#10;", "")
                            .replace("&#44;", ",")
                            .replace("&#39;", "'");
                    cursor = DatabaseSingleton.get().getCoreDB()
                            .GetDataRowsBySQL(sql1 + " WHERE users.id = " + userActivityObject.getUserID());
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        customDisplayText = cursor.getString(0);
                        fullName = customDisplayText;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reverts to the plain name when decoding, the query or reading the row fails.
                    fullName = getFullName(userActivityObject);
                }
            } else {
                // An enabled but empty first query leaves the plain name.
                fullName = getFullName(userActivityObject);
            }
        }
        if (sql2Enabled) {
            String sql2 = prefs.getString("custom_display_sql2", "");
            if (!sql2.isEmpty()) {
                try {
                    byte[] data = Base64.decode(sql2, Base64.DEFAULT);
                    sql2 = new String(data).replace("&#13;", "").replace("&#10;", "")
                            .replace("&#44;", ",")
                            .replace("&#39;", "'");
                    cursor = DatabaseSingleton.get().getCoreDB()
                            .GetDataRowsBySQL(sql2 + " WHERE users.id = " + userActivityObject.getUserID());
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        customDisplayText = cursor.getString(0);
                        // The second query still runs when the first is enabled, but its result is
                        // then discarded.
                        if (!sql1Enabled)
                            fullName = customDisplayText;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return fullName;
    }

    /**
     * Gives the empty string when either name part is null, which makes onBindViewHolder show the
     * unknown-user text. The first_name_first preference chooses between the two orderings the
     * activity object provides.
     */
    private String getFullName(UserActivityObject userActivityObject) {
        if (userActivityObject.getFirstName() == null || userActivityObject.getLastName() == null) {
            return "";
        }
        boolean firstNameFirst = prefs.getBoolean("first_name_first", false);
        if (firstNameFirst) {
            return userActivityObject.getFirstNameFirst();
        } else {
            return userActivityObject.getFullName();
        }
    }

    private void setBadgeNumber(UserActivityObject userActivityObject, TextView tvBadgeNumber) {
        // Shows the employee number instead of the badge when that flag is set. The badge line
        // uses the badge string resource as a format with the badge number as its argument.
        if (XPressEntry.getInstance().isDisplayEmployeeNo()) {
            tvBadgeNumber.setText(context.getString(R.string.employee_no) + ": " + userActivityObject.getEmployeeNo());
        } else {
            tvBadgeNumber.setText(context.getString(R.string.badge, userActivityObject.getBadgeNo()));
        }
        // Visibility is set separately from the text, so the text is filled in even when the line
        // is hidden.
        if (XPressEntry.getInstance().isHideBadgeNumber()) {
            tvBadgeNumber.setVisibility(View.GONE);
        } else {
            tvBadgeNumber.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter type is MultiUserEntryFragment, so only that fragment can register. The
     * listener is read when a row is clicked, so registering after rows are bound still works.
     */
    public void setItemClickListener(MultiUserEntryFragment fragment) {
        this.itemClickListener = fragment;
    }

    /**
     * Receives the adapter position at the time of the click together with the clicked status-1
     * item.
     */
    public interface ItemClickListener {

        void onItemClick(int pos, MultiUserItem multiUserItem);
    }
}
