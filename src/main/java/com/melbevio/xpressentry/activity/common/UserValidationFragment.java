/*
 * Shows the outcome of one badge or user validation as a colored result panel with name, number,
 * photo, status and reason, and repaints that panel when a secondary form returns. onCreateView
 * loads shared preferences and the fragment arguments. showSelectedUser then fills the views
 * either for a pending user, with a submit button that starts UserValidationAsyncTask, or for a
 * logged entry, which changeColor colors. openSecondaryValidation stacks a FormFieldFragment over
 * the fragment tagged TAG and makes that fragment its target; onActivityResult then reads the
 * returned UserActivityObject and picks status text, colors and sound from the global mode. Every
 * text-size helper reads the use_text_size and text_size preferences, so prefs must be loaded
 * before any of them runs.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.entryexitverify.FormFieldFragment;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorData;
import com.melbevio.xpressentry.util.companyvalidation.CompanyValidationColorHelper;

import java.text.MessageFormat;

public class UserValidationFragment extends Fragment {
    /**
     * Tag under which this fragment must be added; openSecondaryValidation finds the fragment by
     * it and also names a back stack entry with it.
     */
    public static final String TAG = "entry_validation_fragment";
    /**
     * Root view inflated in onCreateView; changeColor and onActivityResult look views up from it,
     * so it is null until the view has been created.
     */
    public View v = null;
    /**
     * Request code placed on the form fragment's target link; onActivityResult ignores results
     * carrying any other code.
     */
    public static final int REQUEST_FORM_FIELD_RESULT = 3453;
    TextView tvUserNumber;
    TextView tvUserName;
    ImageView imgUserImage;
    RelativeLayout accessGrantedLayout;
    TextView tvAccessStatus;
    TextView tvAccessReason;
    LinearLayout llAccessStatus;
    RelativeLayout rlUserImage;
    TextView accessGrantedPersonInfo2;
    LinearLayout llValidation;
    LinearLayout ll_details;
    boolean useOCRScan;
    boolean useBarcode;
    boolean useSearch;
    /**
     * Badge number to validate: taken from the badge_no argument, or from the selected user's
     * badge number when that argument is missing or empty.
     */
    private String sTagID;
    /**
     * Facility code copied from the global value when the view is created; the global is cleared
     * right after, so the code applies to this one validation only.
     */
    private String sFacilityCode;
    /**
     * Callback used by onButtonPressed; set to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Activity result returned by the secondary form; it keeps its earlier value when a result
     * arrives without the uaoResultBundle extra.
     */
    private UserActivityObject uao;
    private SharedPreferences prefs;
    /**
     * Found in showSelectedUser, so it stays null until then; changeColor checks for that before
     * coloring it.
     */
    TextView tvTimeStamp;

    public UserValidationFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        ((BaseActivity) getActivity()).showBackButton(true);
        // Preferences are loaded first because showSelectedUser and every text-size helper read
        // them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Take the facility code and reset the global, so a later validation does not pick it up
        // again.
        sFacilityCode = XPressEntry.g_FacilityCode;
        XPressEntry.g_FacilityCode = "";
        v = inflater.inflate(R.layout.fragment_user_validation_2, container, false);
        // These containers are found here, before showSelectedUser runs, because it resizes or
        // hides them.
        llAccessStatus = v.findViewById(R.id.llAccessStatus);
        rlUserImage = v.findViewById(R.id.rlUserImage);
        llValidation = v.findViewById(R.id.llValidation);
        ll_details = v.findViewById(R.id.ll_details);
        useBarcode = XPressEntry.getInstance().checkUseBarcode();
        useOCRScan = XPressEntry.getInstance().checkUseOcrScan();
        useSearch = XPressEntry.getInstance().checkSearchIsEnabled();
        if (getArguments() != null) {
            if (getArguments().containsKey("badge_no")) {
                sTagID = getArguments().getString("badge_no");
            }

            // user_details marks a user waiting for submission and userData a logged entry; with
            // neither key, the inflated layout is returned unfilled.
            if (getArguments().containsKey("user_details") || getArguments().containsKey("userData")) {
                showSelectedUser(v);
            }
        }


        return v;
    }

    /**
     * Replaces the click handler on the validation panel so that a tap stops the shared timer held
     * by XPETimerUtils; does nothing if the view has not been created yet.
     */
    public void changeOnClickSecondaryValidation() {
        if (llValidation != null) {
            llValidation.setOnClickListener(null);
            llValidation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    XPETimerUtils.get().disposeTimer();
                }
            });
        }
    }

    /**
     * Fills the result panel from the UserInfo in the arguments. View lookups come first because
     * setNonUserActivityDetails writes to those views and may end the method early for door and
     * panic events. The badge number and facility code are copied into final locals so the submit
     * handler uses the values held when the panel was shown.
     */
    private void showSelectedUser(View v) {
        Button btnSubmit = v.findViewById(R.id.btnSubmit);
        tvTimeStamp = v.findViewById(R.id.tvTimeStamp);
        accessGrantedLayout =
                v.findViewById(R.id.access_granted_layout);
        tvAccessStatus =
                v.findViewById(R.id.tvAccessStatus);
        tvAccessReason =
                v.findViewById(R.id.tvAccessReason);
        imgUserImage =
                v.findViewById(R.id.imgUserImage);
        accessGrantedPersonInfo2 =
                v.findViewById(R.id.access_granted_person_info_2);
        tvUserNumber =
                v.findViewById(R.id.tvUserNumber);
        tvUserName =
                v.findViewById(R.id.tvUserName);
        // Neutral background until changeColor or the door and panic branch applies a scheme.
        accessGrantedLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Gainsboro));
        UserInfo userInfo;
        // A pending user gets a submit button and no timestamp; a logged entry gets the timestamp
        // and no button.
        if(getArguments().containsKey("user_details")) {
            userInfo = getArguments().getParcelable("user_details");
            btnSubmit.setVisibility(View.VISIBLE);
            tvTimeStamp.setVisibility(View.GONE);
        }else{
            userInfo = getArguments().getParcelable("userData");
            btnSubmit.setVisibility(View.GONE);
            tvTimeStamp.setVisibility(View.VISIBLE);
        }

        // Door-change and panic events fill the panel themselves and skip all user details.
        if (setNonUserActivityDetails(userInfo)) {
            return;
        }
        if (TextUtils.isEmpty(sTagID)) {
            sTagID = userInfo.getsBadgeNo();
        }

        final String finalSTagID = sTagID;
        final String finalsfacilityCode = sFacilityCode;


        if (userInfo != null) {

            // Vehicles show a car icon tinted grey instead of a photo.
            if (userInfo.getIsVehicle()) {
                imgUserImage.setImageResource(R.drawable.ic_car);
                imgUserImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey), PorterDuff.Mode.SRC_IN);
            } else {
                // The test below groups as (content not null and equal to User Enrolled) or
                // visitor mode, so visitor entries always take the Base64 path whatever their
                // message.
                if (XPressEntry.getInstance().checkDisplayImages()) {
                    //Enrolled users and visitors carry the image as Base64 data
                    if (userInfo.getMessageContent() != null && userInfo.getMessageContent().equalsIgnoreCase("User Enrolled") || userInfo.getMode() == Mode.MODE_VISITOR_ENTRY) {
                        byte[] decodedString = Base64.decode(userInfo.getImagePath(), Base64.DEFAULT);
                        XPEUserImageDisplayHelper.getInstance(getActivity()).displayUserImageBytes(userInfo.getGender(), this.imgUserImage, decodedString);
                    } else {
                        //Load the image from its path
                        XPEUserImageDisplayHelper.getInstance(getActivity()).displayUserImage(userInfo.getGender(), userInfo.getImagePath(), this.imgUserImage);
                    }
                } else { //User images should not be displayed - adjust view proportions
                    rlUserImage.setVisibility(View.GONE);
                    // With the photo hidden, the details row takes weight 0.60 and the status row
                    // 0.20 of the parent's spare space, and the name loses its layout gravity.
                    ll_details.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.60));
                    tvUserName.setGravity(0);
                    llAccessStatus.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.20));
                }
            }

            // The number under the name is the employee number when display_employee_no_instead is
            // set; otherwise hide_badge_no blanks it. An empty result leaves the view as the
            // layout set it. For example, badge 1234 with neither flag shows the id string
            // followed by 1234.
            String number = userInfo.getsBadgeNo();
            boolean displayEmployeeNo = prefs.getBoolean("display_employee_no_instead", false);
            boolean hideBadgeNo = prefs.getBoolean("hide_badge_no", false);
            if (displayEmployeeNo) {
                number = userInfo.getEmployeeNo();
            } else if (hideBadgeNo) {
                number = "";
            }
            if (!TextUtils.isEmpty(number)) {
                tvUserNumber.setText(String.format("%s%s", getString(R.string.id), number));
                tvUserNumber.setVisibility(View.VISIBLE);
            }


            // The name takes two lines, last name first unless first_name_first is set, with User
            // and Unknown filling missing parts; with defaults and only the first name Ann, the
            // text is Unknown, a newline, then Ann.
            boolean showFirstNameFirst = prefs.getBoolean("first_name_first", false);
            String displayName;
            String firstName = "User";
            String lastName = "Unknown";
            if (showFirstNameFirst) {
                displayName = MessageFormat.format("{0}\n{1}", userInfo.getsFirstName() != null ? userInfo.getsFirstName() : firstName, userInfo.getsLastName() != null ? userInfo.getsLastName() : lastName);
            } else {
                displayName = MessageFormat.format("{0}\n{1}", userInfo.getsLastName() != null ? userInfo.getsLastName() : lastName, userInfo.getsFirstName() != null ? userInfo.getsFirstName() : firstName);
            }
            tvUserName.setText(displayName);

            tvUserName.setVisibility(View.VISIBLE);

            // Only logged entries get custom display text, colors and the timestamp; a pending
            // user keeps the neutral background.
            if (getArguments().containsKey("userData")) {
                boolean showCustomName = prefs.getBoolean("custom_display_sql1_enabled", false);
                boolean showCustomNumber = prefs.getBoolean("custom_display_sql2_enabled", false);
                String customName = "";
                String customNumber = "";
                if (showCustomName) {
                    // The stored query is Base64 text. After decoding, the character references
                    // for carriage return and line feed are dropped, those for comma and
                    // apostrophe are restored, and a filter on the user's id is appended, so the
                    // stored text must end where a WHERE clause can follow.
                    String customNameSQLCommand = prefs.getString("custom_display_sql1", "");
                    if (!customNameSQLCommand.isEmpty()) {
                        try {
                            byte[] data = Base64.decode(customNameSQLCommand, Base64.DEFAULT);
                            customNameSQLCommand = new String(data);
                            customNameSQLCommand = customNameSQLCommand.replace("&#13;", "");
                            customNameSQLCommand = customNameSQLCommand.replace("&#10;", "");
                            customNameSQLCommand = customNameSQLCommand.replace("&#44;", ",");
                            customNameSQLCommand = customNameSQLCommand.replace("&#39;", "'");
                            // Only the first column of the first row is used; an empty cursor
                            // leaves the name empty.
                            Cursor c = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(customNameSQLCommand + " WHERE users.id = " + userInfo.getiID());
                            if (c != null) {
                                try {
                                    if (c.getCount() > 0) {
                                        c.moveToFirst();
                                        customName = c.getString(0);
                                    }
                                } finally {
                                    c.close();
                                }
                            }
                        } catch (Exception e) {
                            // A decode or query failure is only logged, leaving customName empty
                            // so the standard name stays.
                            e.printStackTrace();
                        }
                    }
                }

                if (showCustomNumber) {
                    // Same decoding and lookup as the custom name, using the second stored query.
                    String customNumberSQLCommand = prefs.getString("custom_display_sql2", "");
                    if (!customNumberSQLCommand.isEmpty()) {
                        try {
                            byte[] data = Base64.decode(customNumberSQLCommand, Base64.DEFAULT);
                            customNumberSQLCommand = new String(data);
                            customNumberSQLCommand = customNumberSQLCommand.replace("&#13;", "");
                            customNumberSQLCommand = customNumberSQLCommand.replace("&#10;", "");
                            customNumberSQLCommand = customNumberSQLCommand.replace("&#44;", ",");
                            customNumberSQLCommand = customNumberSQLCommand.replace("&#39;", "'");
                            Cursor c = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(customNumberSQLCommand + " WHERE users.id = " + userInfo.getiID());
                            if (c != null) {
                                try {
                                    if (c.getCount() > 0) {
                                        c.moveToFirst();
                                        customNumber = c.getString(0);
                                    }
                                } finally {
                                    c.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                // A custom name replaces the two-line name and hides the number; a custom number,
                // checked next, shows the number view again, so with both set the custom number
                // stays visible.
                if (!TextUtils.isEmpty(customName)) {
                    tvUserName.setText(customName);
                    tvUserNumber.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(customNumber)) {
                    tvUserNumber.setText(customNumber);
                    tvUserNumber.setVisibility(View.VISIBLE);
                }

                // Colors are applied after the texts because changeColor also sets and sizes the
                // status and reason views.
                changeColor(userInfo);
                tvTimeStamp.setText(userInfo.getTimestamp_history_log());
            }


            // The submit button starts the validation task on the shared thread pool, passing the
            // badge number and facility code captured above along with this fragment's arguments.
            btnSubmit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new UserValidationAsyncTask(getActivity(), getArguments())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalSTagID, finalsfacilityCode);
                }
            });

            // Runs last, because the name-length check must see the final name text, custom name
            // included.
            updateUserDetailsTextSize();
        }
    }


    /**
     * Chooses the status text and color scheme from the entry's mode and message content, then
     * paints the panel. Muster mode always counts as success. Otherwise the message is matched
     * without regard to case against granted words, deny words, a WARN= marker, and everything
     * else, which means not found, enrolled, or a denial reason. Any case that sets no scheme
     * keeps the unknown color.
     */
    public void changeColor(UserInfo userInfo) {
        ColorPair colorScheme = CustomColorRetriever.GetUnknownColor(prefs);

        if (userInfo.getMode() == Mode.MODE_MUSTER) {
            colorScheme = CustomColorRetriever.GetValidColor(prefs);
            setStringSize(getResources().getString(R.string.muster_success));
            tvAccessStatus.setText(R.string.muster_success);
        } else {
        // Allow, Granted, Verified and Access Granted all give the valid color; the status text
        // then depends on the mode.
        if (userInfo.getMessageContent().equalsIgnoreCase("Allow")
                || userInfo.getMessageContent().equalsIgnoreCase("Granted")
                || userInfo.getMessageContent().equalsIgnoreCase("Verified")
                || userInfo.getMessageContent().equalsIgnoreCase("Access Granted")) {
            colorScheme = CustomColorRetriever.GetValidColor(prefs);

            // Entry, visitor entry and events share the entry-granted text; exit has its own, and
            // every other mode gets the general access-granted text.
            if (userInfo.getMode() == Mode.MODE_ENTRY ||
                    userInfo.getMode() == Mode.MODE_VISITOR_ENTRY ||
                    userInfo.getMode() == Mode.MODE_EVENTS)
            {
                setStringSize(getResources().getString(R.string.entry_granted_2));
                tvAccessStatus.setText(R.string.entry_granted_2);
            } else if (userInfo.getMode() == Mode.MODE_EXIT) {
                setStringSize(getResources().getString(R.string.exit_granted));
                tvAccessStatus.setText(R.string.exit_granted_2);
            } else {
                setStringSize(getResources().getString(R.string.access_granted));
                tvAccessStatus.setText(R.string.access_granted);
            }
        } else if (userInfo.getMessageContent().equalsIgnoreCase("DENY")
                || userInfo.getMessageContent().equalsIgnoreCase("Denied")) {
            // The invalid color is looked up with the message text itself passed along.
            colorScheme = CustomColorRetriever.GetInvalidColor(prefs, userInfo.getMessageContent());
            setAccessDeniedDisplay(userInfo);
        } else if (userInfo.getMessageContent().contains("WARN=")) {
            colorScheme = CustomColorRetriever.GetWarningColor(prefs);
            tvAccessReason.setText(String.format("Warning: %s", userInfo.getMessageContent().replaceAll("WARN=", "").trim()));
            tvAccessReason.setVisibility(View.VISIBLE);
            if (userInfo.getMode() == Mode.MODE_EXIT) {
                setStringSize(getResources().getString(R.string.exit_granted));
                tvAccessStatus.setText(R.string.exit_granted);
            } else {
                setStringSize(getResources().getString(R.string.entry_granted));
                tvAccessStatus.setText(R.string.entry_granted);
            }
            updateAccessStatusTextSize(tvAccessStatus.getText().toString());
            updateAccessReasonTextSize(tvAccessReason.getText().toString());
        } else {
            // The status size is chosen from the raw message before the branches below pick the
            // displayed text.
            setStringSize(userInfo.getMessageContent());
            // User Not Found and unknown keep the unknown color and show the user-not-found text.
            if (userInfo.getMessageContent().equalsIgnoreCase("User Not Found") || userInfo.getMessageContent().equalsIgnoreCase("unknown")) {
                tvAccessStatus.setText(getString(R.string.user_not_found_2));
            } else if (userInfo.getMessageContent().equalsIgnoreCase("User Enrolled")) {
                // Enrolment success uses a fixed color that is read without preferences.
                colorScheme = CustomColorRetriever.GetValidEnrollColor();
                tvAccessStatus.setText(userInfo.getMessageContent());
            } else {
                // For vehicle denials only the part after the last separator is kept, so Vehicle
                // Entry Denied - Badge Expired becomes Badge Expired; this shortened text is
                // written back into userInfo before it is shown as the reason.
                if (userInfo.getMessageContent().contains("Vehicle Entry Denied")) {
                    String[] split = userInfo.getMessageContent().split(" - ");
                    userInfo.setMessageContent(split[split.length - 1].trim());
                }
                colorScheme = CustomColorRetriever.GetInvalidColor(prefs, userInfo.getMessageContent());
                setAccessDeniedDisplay(userInfo);
            }
        }
    }


        // The chosen scheme is applied to the panel and its texts; the timestamp and number then
        // get the foreground color again.
        CustomColorRetriever.setValidationColorScheme(colorScheme, accessGrantedLayout, tvAccessStatus, tvUserName, tvUserNumber, tvAccessReason);

        if (tvTimeStamp != null ) tvTimeStamp.setTextColor(colorScheme.ForeColor());
        if (tvUserNumber != null ) tvUserNumber.setTextColor(colorScheme.ForeColor());
        // When company history is enabled and the user has a positive company id, the company's
        // name is shown in the custom message view in the foreground color; if no row matches,
        // that view stays as it was.
        if (XPressEntry.getInstance().showCompanyHistory()) {
            if (XPressEntry.getInstance().showCompanyHistory() && userInfo.getCompanyID() > 0) {
                Cursor cur = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL("select name from companies where id = " + userInfo.getCompanyID());
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    TextView tvCustomCompanyMessage = v.findViewById(R.id.tvCustomCompanyMessage);
                    tvCustomCompanyMessage.setTextColor(colorScheme.ForeColor());
                    tvCustomCompanyMessage.setVisibility(View.VISIBLE);
                    tvCustomCompanyMessage.setText(cur.getString(cur.getColumnIndex("name")));
                }
                // The cursor is closed whether or not a row was found.
                if (cur != null) {
                    cur.close();
                }
            }

        }
    }

    /**
     * Sets the denial status by mode, along with the reason text. The reason is the message in
     * title case with the access-denied string removed (used as a regex). Three exact results are
     * swapped for their localized strings, and any other text is shown as it is.
     */
    private void setAccessDeniedDisplay(UserInfo userInfo) {
        String reason = Utils.toTitleCase(userInfo.getMessageContent()).replaceAll(getString(R.string.access_Denied), "");
            switch (reason) {
                case "Badge Expired":
                    reason = getContext().getString(R.string.badge_expired);
                    break;
                case "Not At This Time":
                    reason = getContext().getString(R.string.not_at_this_time);
                    break;
                case "Access Denied To Reader":
                    reason = getContext().getString(R.string.access_denied_to_reader);
                    break;
            }
        // Entry and exit show their own denied status; events show the general status with the
        // event message as the reason; other modes use the general status with the derived reason.
        if (userInfo.getMode() == Mode.MODE_ENTRY) {
            setStringSize(getResources().getString(R.string.entry_Denied));
            tvAccessStatus.setText(R.string.entry_Denied);
            tvAccessReason.setText(reason);
        } else if (userInfo.getMode() == Mode.MODE_EXIT) {
            setStringSize(getResources().getString(R.string.exit_Denied));
            tvAccessStatus.setText(R.string.exit_Denied);
            tvAccessReason.setText(reason);
        } else if (userInfo.getMode() == Mode.MODE_EVENTS) {
            tvAccessStatus.setText(R.string.access_Denied);
            tvAccessReason.setText(userInfo.getEventMessage());
            setStringSize(getResources().getString(R.string.access_Denied));
        } else {
            setStringSize(getResources().getString(R.string.access_Denied));
            tvAccessStatus.setText(R.string.access_Denied);

            tvAccessReason.setText(reason);
        }
        // Sizes are updated from the final texts, after both views are set.
        tvAccessReason.setVisibility(View.VISIBLE);
        updateAccessStatusTextSize(tvAccessStatus.getText().toString());
        updateAccessReasonTextSize(tvAccessReason.getText().toString());
    }

    /**
     * Sizes the status view from a text's length. When use_text_size is on, the stored text_size
     * is used, or 0 if none is stored. Otherwise only texts longer than 18 characters shrink the
     * view to 40 in the default scaled unit, and shorter texts leave the size unchanged.
     */
    public void setStringSize(String resultText) {
        boolean enableTextSize = prefs.getBoolean("use_text_size", false);
        if (enableTextSize) {
            int textSize = prefs.getInt("text_size", 0);
            tvAccessStatus.setTextSize(textSize);
        } else {
            if (resultText.length() > 18) {
                tvAccessStatus.setTextSize(40);
            }
        }
    }

    /**
     * Sizes name and number together: the stored size (40 if unset) when use_text_size is on,
     * otherwise 32sp and 30sp once the name text passes 18 characters. The newline between the
     * name parts counts, so Unknown and User makes 12 characters and keeps the layout size.
     */
    private void updateUserDetailsTextSize() {
        boolean enableTextSize = prefs.getBoolean("use_text_size", false);
        if (enableTextSize) {
            int textSize = prefs.getInt("text_size",40);
            tvUserName.setTextSize(textSize);
            tvUserNumber.setTextSize(textSize);
        } else {
            if (tvUserName.getText().toString().length() > 18) {
                tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                tvUserNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            }
        }
    }

    /**
     * Overload for any view: it applies the stored size (18 if unset) only when use_text_size is
     * on, and otherwise leaves the view alone.
     */
    public void setStringSize(TextView textView) {
        boolean enableTextSize = prefs.getBoolean("use_text_size", false);
        if (enableTextSize) {
            int textSize = prefs.getInt("text_size", 18);
            textView.setTextSize(textSize);
        }
    }

    /**
     * Reason size is the stored size (34 if unset) when enabled. Otherwise more than 18 characters
     * gives 30sp, 15 to 18 gives 34sp, and 14 or fewer keeps the layout size.
     */
    private void updateAccessReasonTextSize(String reasonText) {
        boolean enableTextSize = prefs.getBoolean("use_text_size", false);
        if (enableTextSize) {
            int textSize = prefs.getInt("text_size", 34);
            tvAccessReason.setTextSize(textSize);
        } else {
            if (reasonText.length() > 18) {
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            } else if (reasonText.length() > 14) {
                tvAccessReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
            }
        }
    }

    /**
     * Status size follows the same steps as the reason: the stored size (40 if unset), or 36sp
     * above 18 characters, 40sp for 15 to 18, and no change for 14 or fewer. A 16-character status
     * therefore becomes 40sp.
     */
    private void updateAccessStatusTextSize(String statusText) {
        boolean enableTextSize = prefs.getBoolean("use_text_size", false);
        if (enableTextSize) {
            int textSize = prefs.getInt("text_size", 40);
            tvAccessStatus.setTextSize(textSize);
        } else {
            if (statusText.length() > 18) {
                tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            } else if (statusText.length() > 14) {
                tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            }
        }
    }

    /**
     * Forwards the uri only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Hides the back button shown in onCreateView, unless the arguments carry isBack set to true.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (getArguments() != null && getArguments().getBoolean("isBack", false)) {
            return;
        }
        ((BaseActivity) getActivity()).showBackButton(false);
    }

    /**
     * Places a FormFieldFragment, with the given arguments, over the fragment tagged TAG in the
     * EntryExitVerifyLayout container and hides that fragment. The target link with
     * REQUEST_FORM_FIELD_RESULT lets the form fragment reach the hidden fragment's
     * onActivityResult. If no fragment carries TAG, the transaction is never committed and nothing
     * changes.
     */
    public static void openSecondaryValidation(Activity activity, Bundle bundle) {
        FormFieldFragment formFieldFragment = new FormFieldFragment();

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (bundle != null) {
            formFieldFragment.setArguments(bundle);
        }
        transaction.addToBackStack(TAG);

        Fragment previousfragment = fm.findFragmentByTag(TAG);
        if (previousfragment != null) {
            formFieldFragment.setTargetFragment(previousfragment, REQUEST_FORM_FIELD_RESULT);
            transaction.add(R.id.EntryExitVerifyLayout, formFieldFragment, "secondaryValidationFrag");
            // Hiding rather than removing keeps the result fragment and its views in place to take
            // the result.
            transaction.hide(previousfragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Repaints the result panel after the secondary form finishes with RESULT_OK. The returned
     * UserActivityObject decides granted, warning, denied or not found, and together with the
     * global mode it sets the text, the color scheme and the sound. Company validation colors take
     * precedence over preference colors whenever company data exists. Any exception is written to
     * the crash report, and the remaining steps are skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FORM_FIELD_RESULT && resultCode == Activity.RESULT_OK) {
            // Entry and exit modes restore the entry/exit title; other modes keep the current
            // title.
            switch (XPressEntry.g_Mode) {
                case MODE_ENTRY:
                case MODE_EXIT:
                    getActivity().setTitle(R.string.entry_exit_label);
                    break;
            }

            try {
                if (intent.hasExtra("uaoResultBundle")) {
                    Bundle uaoBundle;
                    uaoBundle = intent.getBundleExtra("uaoResultBundle");
                    uao = (UserActivityObject) uaoBundle.getSerializable("uaoResult");
                }

                // Views are looked up again from the root view into locals.
                LinearLayout llValidation = v.findViewById(R.id.llValidation);
                TextView tvAccessStatus = v.findViewById(R.id.tvAccessStatus);
                TextView tvAccessGrantedPersonInfo = v.findViewById(R.id.access_granted_person_info);
                TextView tvAccessGrantedPersonInfo2 = v.findViewById(R.id.access_granted_person_info_2);
                TextView tvUserNumber = v.findViewById(R.id.tvUserNumber);
                TextView tvUserName = v.findViewById(R.id.tvUserName);
                ImageView accessGrantedImage = v.findViewById(R.id.access_granted_image);
                RelativeLayout accessGrantedLayout = v.findViewById(R.id.access_granted_layout);
                RelativeLayout rlImage = v.findViewById(R.id.rl_image);
                LinearLayout llDetails = v.findViewById(R.id.ll_details);
                TextView tvCustomCompanyMessage = v.findViewById(R.id.tvCustomCompanyMessage);

                // The unknown color is the default, kept for any mode not handled below.
                ColorPair colorScheme = CustomColorRetriever.GetUnknownColor(prefs);

                setStringSize(tvAccessStatus);
                setStringSize(tvAccessGrantedPersonInfo);
                setStringSize(tvAccessGrantedPersonInfo2);

                switch (XPressEntry.g_Mode) {
                    case MODE_AUTO_ENTRY_EXIT:
                    case MODE_ENTRY:
                    case MODE_EXIT:
                    case MODE_VERIFICATION:
                    case MODE_EVENTS:

                        if (uao.isAllowed()) {
                            // An allowed result that carries a warning uses fixed black on orange
                            // and shows the warning message.
                            if (uao.hasWarning()) {
                                @ColorInt int cForegroundColor = ContextCompat.getColor(XPressEntry.getInstance(), R.color.black);
                                @ColorInt int cBackgroundColor = ContextCompat.getColor(XPressEntry.getInstance(), R.color.Orange);

                                colorScheme = new ColorPair(cForegroundColor, cBackgroundColor);
                                tvAccessStatus.setText("Warning: " + uao.warningMessage());
                                XPressEntry.getInstance().playReaderValidationSound(3);
                            } else {
                                // Otherwise the user's company validation data, if any, supplies
                                // the color and a message; without it the preference valid color
                                // is used. The 42sp size is forced only when custom text size is
                                // off.
                                CompanyValidationColorData data = CompanyValidationColorHelper.getInstance().getCompanyValidations(prefs, uao.getUserID());
                                if (data != null) {
                                    colorScheme = CompanyValidationColorHelper.getInstance().getCompanyValidationColor(data, true);
                                    CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, uao.getUserID(), tvCustomCompanyMessage, true);
                                    if (!prefs.getBoolean("use_text_size", false)) {
                                        tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                                    }
                                } else {
                                    colorScheme = CustomColorRetriever.GetValidColor(prefs);
                                }
                                String reason;
                                // Entry and auto entry/exit use the entry text and exit uses the
                                // exit text; verification and events also fall back to the entry
                                // text.
                                if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT) {
                                    reason = getValidStatus(1);
                                } else if (XPressEntry.g_Mode == Mode.MODE_EXIT) {
                                    reason = getValidStatus(2);
                                } else {
                                    reason = getValidStatus(1);
                                }
                                tvAccessStatus.setText(reason);

                                if (XPressEntry.g_Mode == Mode.MODE_EXIT) {
                                    XPressEntry.getInstance().playReaderValidationSound(XPressEntry.EXIT_GRANTED);
                                } else {
                                    XPressEntry.getInstance().playReaderValidationSound(1);
                                }

                            }
                        } else {
                            // For denied results, an exact, case-sensitive User Not Found uses the
                            // not-found status and the unknown color; other texts use the denied
                            // status with company or preference colors. An empty status preference
                            // falls back to the result's own text.
                            String invalidStatus = "";
                            if (uao.getActivityResultText().equals("User Not Found")) {
                                invalidStatus = getValidStatus(4);
                                colorScheme = CustomColorRetriever.GetUnknownColor(prefs);
                                XPressEntry.getInstance().playReaderValidationSound(3);
                            } else {
                                invalidStatus = getValidStatus(3);
                                CompanyValidationColorData data = CompanyValidationColorHelper.getInstance().getCompanyValidations(prefs, uao.getUserID());
                                if (data != null) {
                                    colorScheme = CompanyValidationColorHelper.getInstance().getCompanyValidationColor(data, false);
                                    CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, uao.getUserID(), tvCustomCompanyMessage, false);
                                    if(!prefs.getBoolean("use_text_size", false)) {
                                        tvAccessStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                                    }
                                } else {
                                    colorScheme = CustomColorRetriever.GetInvalidColor(prefs, uao.getActivityResultText());
                                }
                                XPressEntry.getInstance().playReaderValidationSound(2);
                            }
                            tvAccessStatus.setText(invalidStatus.equals("") ? uao.getActivityResultText() : invalidStatus);
                        }

                        break;
                    case MODE_MUSTER:
                    {
                        // Muster always counts as success, colored by company data when present.
                        CompanyValidationColorData data = CompanyValidationColorHelper.getInstance().getCompanyValidations(prefs, uao.getUserID());
                        if (data != null) {
                            colorScheme = CompanyValidationColorHelper.getInstance().getCompanyValidationColor(data, true);
                            CompanyValidationColorHelper.getInstance().setCompanyValidationMessage(prefs, uao.getUserID(), tvCustomCompanyMessage, true);
                        } else {
                            colorScheme = CustomColorRetriever.GetValidColor(prefs);
                        }
                        String validStatus = getContext().getString(R.string.muster_success);
                        tvAccessStatus.setText(R.string.muster_success);
                        XPressEntry.getInstance().playReaderValidationSound(1);
                    }

                    break;
                }
                // The scheme is applied once here for every branch.
                CustomColorRetriever.setValidationColorScheme(colorScheme, accessGrantedLayout, tvAccessStatus, tvUserName, tvUserNumber, tvAccessReason);

                llValidation.setVisibility(View.VISIBLE);
                // On the entry/exit/verify screen, the activity's timer is set with 0 after the
                // result is shown.
                if(getActivity() instanceof EntryExitVerifyActivity) {
                    ((EntryExitVerifyActivity) getActivity()).setTimer(0);
                }
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the status text for a result code, read from preferences. For entry and exit, an
     * empty preference is replaced by built text: with the result text Allowed Without Form
     * Submission it is the granted string plus that text, otherwise a sentence ending in the form
     * title and Complete, such as Entry Granted Health Check Complete when the title is Health
     * Check. Codes 3 and 4 return the preference as stored, possibly empty.
     */
    private String getValidStatus(int entryType) { /*1 = entry, 2 = exit, 3 = access denied, 4 = user not found */

        String status = "";
        switch (entryType) {
            case 1:
                status = prefs.getString("status_access_granted_entry", "");
                if (status.equals("")) {
                    String addedText = uao.getActivityResultText().equals("Allowed Without Form Submission")
                            ? getContext().getString(R.string.entry_granted) + " " + uao.getActivityResultText()
                            : "Entry Granted " + XPressEntry.getInstance().getFormFieldTitle() + " Complete";
                    status = addedText;
                }
                break;
            case 2:
                status = prefs.getString("status_access_granted_exit", "");
                if (status.equals("")) {
                    String addedText = uao.getActivityResultText().equals("Allowed Without Form Submission")
                            ? getContext().getString(R.string.exit_granted) + " " + uao.getActivityResultText()
                            : getContext().getString(R.string.exit_granted) + " " + XPressEntry.getInstance().getFormFieldTitle() + " Complete";
                    status = addedText;
                }
                break;
            case 3:
                status = prefs.getString("status_access_denied", "");
                break;
            case 4:
                status = prefs.getString("status_user_not_found", "");
                break;
        }
        // The updateImage broadcast is sent on every call, including codes outside 1 to 4.
        getActivity().sendBroadcast(new Intent("updateImage"));
        return status;
    }

    /**
     * Handles door-change and panic-alert entries: shows the event label as the status and the
     * message as the reason on a white-on-orange-red panel, and hides the photo, name, number and
     * details. Returns true when it did so, so the caller stops; returns false for null or
     * ordinary entries and touches no views. Door change wins if both flags are set.
     */
    private boolean setNonUserActivityDetails(UserInfo userInfo) {
        if (userInfo != null && (userInfo.bDoorChange || userInfo.bPanicAlert)) {
            if (userInfo.bDoorChange) {
                tvAccessStatus.setText(getString(R.string.door_changed));
            } else {
                tvAccessStatus.setText(getString(R.string.panic_alert));
            }

            tvAccessReason.setText(userInfo.getMessageContent());
            tvTimeStamp.setText(userInfo.getTimestamp_history_log());
            updateAccessReasonTextSize(userInfo.getMessageContent());
            // The status size is picked from the message length, not from the event label.
            setStringSize(userInfo.getMessageContent());
            tvAccessReason.setVisibility(View.VISIBLE);
            tvUserNumber.setVisibility(View.GONE);
            tvUserName.setVisibility(View.GONE);
            tvTimeStamp.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvAccessStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            accessGrantedLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.OrangeRed));
            rlUserImage.setVisibility(View.GONE);
            ll_details.setVisibility(View.GONE);


            return true;
        }
        return false;
    }

    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
